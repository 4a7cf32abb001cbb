package ev.mana.launcher

import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import androidx.test.core.app.ActivityScenario
import java.io.File
import java.time.Duration
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * The start, not a test (surefire's name patterns leave it out of `mvn test`): the host's part only. Starts the
 * stand-in server, installs the Mana capture apps and one other app, has Robolectric create LauncherApp and
 * MainActivity from the manifest, lets the home screen settle and writes a screenshot of it.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
class StartLauncher {
    @Test fun start() {
        val server = startStubs()
        (manaApps + OTHER_APP).forEach(::installApp)
        ActivityScenario.launch(MainActivity::class.java).use { scenario ->
            repeat(40) {
                Thread.sleep(50)
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            }
            val png = File("target/launcher-home.png").absoluteFile
            scenario.onActivity { activity ->
                val root = activity.window.decorView
                val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
                root.draw(Canvas(bitmap))
                png.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
            }
            println("Screenshot: $png")
        }
        server.stop()
    }
}
