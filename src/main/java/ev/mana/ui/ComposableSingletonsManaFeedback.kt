package ev.mana.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.internal.composableLambdaInstance
import kotlin.jvm.functions.Function3

/**
 * Label content for the text buttons of the ManaFeedback dialog.
 */
object ComposableSingletonsManaFeedback {
  /**
   * Keys must stay unique and stable. tracked = false holds only because both labels are constant
   * text.
   */
  internal val lambda_1: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(
    key = -397279497,
    tracked = false,
    block = ComposableSingletonsManaFeedback1,
  ) as Function3<RowScope, Composer, Int, Unit>

  /**
   * Shared instance; the cast exposes the Composer and changed-flags parameters.
   */
  internal val lambda_2: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(
    key = 1704830278,
    tracked = false,
    block = ComposableSingletonsManaFeedback2,
  ) as Function3<RowScope, Composer, Int, Unit>
}
