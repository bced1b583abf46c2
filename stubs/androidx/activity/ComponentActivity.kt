// Stand-in for androidx.activity's ComponentActivity (Google's Maven can't be reached here): a plain
// android.app.Activity that holds the headless Compose scene of androidx.activity.compose.setContent
// (stubs/) with its frame time, and closes the scene when the activity is destroyed.
package androidx.activity

import android.app.Activity
import androidx.compose.ui.ImageComposeScene

open class ComponentActivity : Activity() {
    var composeScene: ImageComposeScene? = null
    var frameNanos = 0L

    override fun onDestroy() {
        composeScene?.close()
        composeScene = null
        super.onDestroy()
    }
}
