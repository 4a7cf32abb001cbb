package ev.mana.launcher

import android.content.Intent
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.compose.runtime.mutableIntStateOf
import ev.mana.launcher.ui.HomeScreen
import ev.mana.launcher.ui.theme.LauncherTheme

class MainActivity : ComponentActivity() {

    /**
     * Bumped each time a new intent reaches the launcher while it is already running.
     * The home screen receives the count so it can react to repeated Home presses.
     */
    private val homePresses = mutableIntStateOf(0)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        setContent {
            LauncherTheme(true) {
                // Reading intValue here makes every bump recompose HomeScreen with the new count.
                HomeScreen(homePressSignal = homePresses.intValue)
            }
        }
    }

    /** Widget hosts listen for updates only while the activity is started. */
    override fun onStart() {
        super.onStart()
        // Any exception from the widget host is swallowed so that onStart still completes.
        runCatching { (application as LauncherApp).container.widgets.startListening() }
    }

    override fun onStop() {
        // Stops listening before super.onStop, the reverse of the order in onStart.
        runCatching { (application as LauncherApp).container.widgets.stopListening() }
        super.onStop()
    }

    // A re-launch while the activity is already running arrives here instead of recreating
    // it. Count it in [homePresses] so the home screen can react.
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        setIntent(intent)  // refresh getIntent() for any later reads
        homePresses.intValue += 1
    }
}
