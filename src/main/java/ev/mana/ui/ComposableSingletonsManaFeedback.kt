/*
 * Wraps the dialog's two button labels, cancel and close, once each as keyed composable lambda
 * instances that all compositions share.
 */
package ev.mana.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.internal.composableLambdaInstance
import kotlin.jvm.functions.Function3

/**
 * Label content for the text buttons of the ManaFeedback dialog.
 */
object ComposableSingletonsManaFeedback {
  /**
   * Keys here differ from each other and from the profile sheet's keys.
   */
  internal val lambda_1: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(
    key = -397279497,
    tracked = false,
    block = CancelLabel,
  ) as Function3<RowScope, Composer, Int, Unit>

  internal val lambda_2: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(
    key = 1704830278,
    tracked = false,
    block = CloseLabel,
  ) as Function3<RowScope, Composer, Int, Unit>
}

/**
 * German text for cancelling; the RowScope receiver fits a text button's content slot.
 */
internal val CancelLabel: @Composable RowScope.() -> Unit = {
  Text(text = "Abbrechen")
}

/**
 * German text for closing the dialog.
 */
internal val CloseLabel: @Composable RowScope.() -> Unit = {
  Text(text = "Schließen")
}
