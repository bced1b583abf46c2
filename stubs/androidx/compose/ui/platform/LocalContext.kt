// Stand-in for Compose Android's LocalContext, which Compose desktop lacks: the Context that
// androidx.activity.compose.setContent (stubs/) provides to the composition.
package androidx.compose.ui.platform

import android.content.Context
import androidx.compose.runtime.staticCompositionLocalOf

val LocalContext = staticCompositionLocalOf<Context> { error("CompositionLocal LocalContext not present") }
