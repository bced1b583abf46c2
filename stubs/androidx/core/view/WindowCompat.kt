// Stand-in for androidx.core's WindowCompat (Google's Maven can't be reached here): only the call
// MainActivity makes, handed on to the framework's Window method (API 30+).
package androidx.core.view

import android.view.Window

object WindowCompat {
    @JvmStatic
    fun setDecorFitsSystemWindows(window: Window, decorFitsSystemWindows: Boolean) {
        window.setDecorFitsSystemWindows(decorFitsSystemWindows)
    }
}
