package ev.mana.launcher.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.internal.composableLambdaInstance
import kotlin.jvm.functions.Function3

/**
 * One object holds a single instance of each label lambda, so every recomposition reuses it
 * instead of allocating a new one.
 */
object ComposableSingletonsProfileSheet {
  /**
   * Each key identifies its lambda's group in the composition and must stay unique and unchanged.
   * The cast exposes the Composer and changed-flags Int parameters.
   */
  internal val lambda_1: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(
    key = 2057885848,
    tracked = false,
    block = ComposableSingletonsProfileSheet1,
  ) as Function3<RowScope, Composer, Int, Unit>

  /**
   * tracked = false is sound only while the block reads no changing state.
   */
  internal val lambda_2: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(
    key = 373471851,
    tracked = false,
    block = ComposableSingletonsProfileSheet2,
  ) as Function3<RowScope, Composer, Int, Unit>

  internal val lambda_3: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(
    key = 1531276038,
    tracked = false,
    block = ComposableSingletonsProfileSheet3,
  ) as Function3<RowScope, Composer, Int, Unit>

  internal val lambda_4: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(
    key = -604144026,
    tracked = false,
    block = ComposableSingletonsProfileSheet4,
  ) as Function3<RowScope, Composer, Int, Unit>

  internal val lambda_5: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(
    key = 272681681,
    tracked = false,
    block = ComposableSingletonsProfileSheet5,
  ) as Function3<RowScope, Composer, Int, Unit>
}
