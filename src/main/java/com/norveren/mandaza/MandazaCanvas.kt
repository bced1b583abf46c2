package com.norveren.mandaza

import androidx.compose.foundation.Canvas
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.unit.dp
import com.norveren.mandaza.core.EngineConfig
import com.norveren.mandaza.core.GeneratedMandaza
import com.norveren.mandaza.core.MandazaEngine
import com.norveren.mandaza.core.MandazaPalettes
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.isActive
import kotlinx.coroutines.withContext
import kotlin.math.sin

/**
 * Composable wrapper for the engine. Recomputes the pattern only when its identity
 * (seed / config / size) changes; each frame draws only the revealed prefix of the
 * curves, which gives the animated hand-drawn reveal.
 *
 * [tilt] shifts each color layer by its own depth to give the subtle 3-D
 * parallax/shadow; [audioLevel], scaled by [reactivity], speeds up the drawing and
 * slightly zooms the canvas.
 */
@Composable
fun MandazaCanvas(
    seed: String,
    paletteId: String,
    config: EngineConfig,
    canvasWidth: Float,
    canvasHeight: Float,
    tilt: Offset,
    parallaxAmount: Float,
    audioLevel: Float,
    reactivity: Float,
    paperTheme: Boolean,
    modifier: Modifier = Modifier,
) {
    val art = produceState<GeneratedMandaza?>(initialValue = null, seed, config, canvasWidth, canvasHeight) {
        // A zero or tiny canvas skips generation and leaves the previous value, so nothing new is
        // drawn until a real size arrives.
        if (canvasWidth > 1f && canvasHeight > 1f) {
            value = withContext(Dispatchers.Default) { MandazaEngine(config).generate(canvasWidth.toDouble(), canvasHeight.toDouble(), seed) }
        }
    }

    // Keyed on the art, so a newly generated pattern restarts its reveal from nothing.
    val elapsed = remember(art.value) { mutableFloatStateOf(0f) }
    // Restarted only when the art or the draw speed changes; each frame reads the latest audio
    // level and reactivity.
    val audioBoost by rememberUpdatedState(audioLevel * reactivity)
    LaunchedEffect(art.value, config.drawSpeed) {
        // Zero marks no frame seen yet, so the first frame only records its time and adds nothing.
        var lastFrame = 0L
        while (isActive) {
            withFrameNanos { time ->
                if (lastFrame != 0L) {
                    // Seconds times speed: at drawSpeed 1 with no audio, elapsed grows 2.25 per
                    // second, so a full reveal takes under two seconds.
                    elapsed.floatValue += (time - lastFrame) / 1e9f *
                        (0.35f + 1.9f * config.drawSpeed.toFloat()) * (1f + audioBoost * 1.5f)
                }
                lastFrame = time
            }
        }
    }
    // Slight overall zoom driven by the audio level.
    val zoom = 1f + audioBoost * 0.22f

    val bg = if (paperTheme) Color(0xFFF1E6CF) else Color(0xFF05060A)

    val palette = remember(paletteId) { MandazaPalettes.byId(paletteId) }

    Canvas(modifier.graphicsLayer { scaleX = zoom; scaleY = zoom }) {
        drawRect(bg)
        val art = art.value ?: return@Canvas
        val total = art.loops.sumOf { it.curves.size }.coerceAtLeast(1)
        // The budget grows by a quarter of all curves per unit of elapsed, so the full pattern is
        // revealed once elapsed reaches 4; e.g. 200 curves at elapsed 1.0 show 50.
        val revealBudget = (elapsed.floatValue * total / 4f).toInt().coerceAtMost(total)
        // Stroke width follows the pattern radius; e.g. radius 300 with lineWidth 1 gives 10,
        // never below 1 pixel.
        val base = (art.radius / 30 * config.lineWidth).toFloat().coerceAtLeast(1f)
        var consumed = 0
        for (loop in art.loops) {
            // Loops share one budget in list order: a loop gets what earlier loops left, clamped
            // to its own size, so later loops start only after earlier ones are complete.
            val n = (revealBudget - consumed).coerceIn(0, loop.curves.size)
            consumed += loop.curves.size
            if (n <= 0) continue
            // Ribbon color, with a gentle color-breathing pulse when idle pulse is on.
            var t = if (loop.colorTotal > 1) loop.colorIndex.toDouble() / (loop.colorTotal - 1) else 0.5
            if (config.idlePulse) t += 0.18 * sin(elapsed.floatValue / 2.5 + loop.colorIndex * 0.6)
            // Folds the pulsed position back into 0..1 by mirroring, e.g. -0.1 becomes 0.1 and 1.1
            // becomes 0.9, as long as the pulse stays under 1.
            if (t < 0) t = -t
            if (t > 1) t = 2 - t
            val argb = palette.colorAt(t).toInt()
            val depth = if (loop.colorTotal > 1) loop.colorIndex.toFloat() / (loop.colorTotal - 1) else 0.5f
            var color = Color(argb)

            // Parallax: offset each ribbon by its depth so the stack separates and shifts.
            val maxShift = 180.dp.toPx() * parallaxAmount * (0.25f + 0.75f * depth)
            val dx = tilt.x * maxShift
            val dy = tilt.y * maxShift

            val path = Path()
            var first = true
            for (idx in 0 until n) {
                val c = loop.curves[idx]
                if (first) {
                    path.moveTo(c.start.x.toFloat() + dx, c.start.y.toFloat() + dy)
                    first = false
                }
                path.cubicTo(
                    c.control1.x.toFloat() + dx, c.control1.y.toFloat() + dy,
                    c.control2.x.toFloat() + dx, c.control2.y.toFloat() + dy,
                    c.end.x.toFloat() + dx, c.end.y.toFloat() + dy,
                )
            }
            if (config.glow) {
                // The wide translucent stroke goes first so the sharp line is painted over it.
                drawPath(
                    path,
                    color.copy(alpha = 0.16f + 0.22f * config.glowStrength.toFloat()),
                    style = Stroke(width = base * (3f + 3f * config.glowStrength.toFloat()), cap = StrokeCap.Round, join = StrokeJoin.Round),
                )
            }
            if (paperTheme) color = color.copy(alpha = 0.86f)
            drawPath(path, color, style = Stroke(width = base, cap = StrokeCap.Round, join = StrokeJoin.Round))
        }
    }
}
