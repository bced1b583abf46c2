package com.norveren.mandaza

import androidx.activity.compose.renderFrame
import android.os.Looper
import java.time.Duration
import org.jetbrains.skia.Bitmap
import org.jetbrains.skia.Image
import org.robolectric.Shadows.shadowOf

/** Lets the main looper and the frames run [frames] times, [stepMillis] apart, and returns the last frame. */
fun MainActivity.run(frames: Int = 20, stepMillis: Long = 100): Image {
    // The first frame renders with no time passed. Each later step idles the looper, then renders
    // stepMillis further on.
    var image = renderFrame(0)
    repeat(frames) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(stepMillis))
        image = renderFrame(stepMillis)
    }
    return image
}

/** Runs one frame at a time, waiting 50 ms between them, until [done] holds or about a minute has passed (a cold machine is slow to show a first toast). */
fun MainActivity.runUntil(done: () -> Boolean) {
    // 1200 rounds of 50 ms is about a minute. Once done holds, the remaining rounds do nothing.
    repeat(1_200) { if (!done()) { Thread.sleep(50); run(1) } }
}

/** How many distinct colours a frame holds, sampled on a grid. */
fun Image.colorCount(): Int {
    val bitmap = Bitmap.makeFromImage(this)
    // Every 7th pixel is read on both axes.
    return (0 until width step 7).flatMap { x -> (0 until height step 7).map { y -> bitmap.getColor(x, y) } }.toSet().size
}

/**
 * Reads MainActivity's private field "state", so renaming that field breaks every test.
 */
fun MainActivity.stateForTest(): MandazaAppState =
    MainActivity::class.java.getDeclaredField("state").apply { isAccessible = true }.get(this) as MandazaAppState
