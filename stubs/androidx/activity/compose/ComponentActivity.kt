// Stand-in for androidx.activity.compose.setContent (Google's Maven can't be reached here): it hosts
// the composition headlessly in Compose desktop's ImageComposeScene, sized from the display metrics,
// on Dispatchers.Main, with LocalContext provided. The start and the tests see the screen through
// renderFrame/savePng and use it through texts, tap and tapText.
package androidx.activity.compose

import androidx.activity.ComponentActivity
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.ImageComposeScene
import androidx.compose.ui.InternalComposeUiApi
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerEventType
import androidx.compose.ui.input.pointer.PointerType
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getAllSemanticsNodes
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.unit.Density
import kotlinx.coroutines.Dispatchers
import org.jetbrains.skia.EncodedImageFormat
import org.jetbrains.skia.Image
import java.io.File

/**
 * Unlike androidx.activity.compose, this setContent takes no parent CompositionContext, and a
 * second call closes the previous scene.
 */
fun ComponentActivity.setContent(content: @Composable () -> Unit) {
    composeScene?.close()
    val metrics = resources.displayMetrics
    // Nothing draws into a window, unlike the real setContent: a frame exists only when
    // renderFrame is called.
    composeScene = ImageComposeScene(metrics.widthPixels, metrics.heightPixels, Density(metrics.density), Dispatchers.Main) {
        CompositionLocalProvider(LocalContext provides this) { content() }
    }
}

private val ComponentActivity.scene get() = checkNotNull(composeScene) { "setContent was not called" }

/** Renders the next frame, [stepMillis] after the previous one. */
fun ComponentActivity.renderFrame(stepMillis: Long = 16): Image {
    frameNanos += stepMillis * 1_000_000
    return scene.render(frameNanos)
}

fun ComponentActivity.savePng(file: File) {
    file.parentFile?.mkdirs()
    file.writeBytes(checkNotNull(renderFrame().encodeToData(EncodedImageFormat.PNG)).bytes)
}

/** Each text (or content description) on screen with the centre of its bounds. */
@OptIn(InternalComposeUiApi::class, ExperimentalComposeUiApi::class)
fun ComponentActivity.texts(): List<Pair<String, Offset>> = scene.semanticsOwners.flatMap { owner ->
    owner.getAllSemanticsNodes(mergingEnabled = false).mapNotNull { node ->
        (node.config.getOrNull(SemanticsProperties.Text) ?: node.config.getOrNull(SemanticsProperties.ContentDescription))
            ?.let { text -> text.joinToString("") to node.boundsInRoot.center }
    }
}

fun ComponentActivity.pointer(type: PointerEventType, position: Offset) {
    scene.sendPointerEvent(type, position, type = PointerType.Touch, timeMillis = frameNanos / 1_000_000)
}

fun ComponentActivity.tap(position: Offset) {
    pointer(PointerEventType.Press, position)
    pointer(PointerEventType.Release, position)
}

fun ComponentActivity.tapText(text: String) {
    tap(checkNotNull(texts().firstOrNull { it.first == text }) { "no text $text on screen" }.second)
}
