/*
 * Builds the profile sheet's button label contents once as keyed composable lambda instances, so
 * every composition reuses the same objects instead of allocating new lambdas. Four of the wrapped
 * blocks are the top-level labels below, with German text for picking a photo, picking another
 * photo, retrying and opening the builder in a browser.
 */
package ev.mana.launcher.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.internal.composableLambdaInstance
import kotlin.jvm.functions.Function3

object ComposableSingletonsProfileSheet {
  internal val lambda_1: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(
    key = 2057885848,
    tracked = false,
    block = ComposableSingletonsProfileSheet1,
  ) as Function3<RowScope, Composer, Int, Unit>

  internal val lambda_2: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(
    key = 373471851,
    tracked = false,
    block = PickPhotoLabel,
  ) as Function3<RowScope, Composer, Int, Unit>

  internal val lambda_3: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(
    key = 1531276038,
    tracked = false,
    block = OtherPhotoLabel,
  ) as Function3<RowScope, Composer, Int, Unit>

  internal val lambda_4: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(
    key = -604144026,
    tracked = false,
    block = RetryLabel,
  ) as Function3<RowScope, Composer, Int, Unit>

  internal val lambda_5: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(
    key = 272681681,
    tracked = false,
    block = OpenBuilderLabel,
  ) as Function3<RowScope, Composer, Int, Unit>
}

/**
 * The RowScope receiver matches the content slot of a Material3 button.
 */
internal val PickPhotoLabel: @Composable RowScope.() -> Unit = {
  Text(text = "Foto auswählen")
}

internal val OtherPhotoLabel: @Composable RowScope.() -> Unit = {
  Text(text = "Anderes Foto")
}

internal val RetryLabel: @Composable RowScope.() -> Unit = {
  Text(text = "Nochmal")
}

internal val OpenBuilderLabel: @Composable RowScope.() -> Unit = {
  Text(text = "Baukasten im Browser öffnen")
}
