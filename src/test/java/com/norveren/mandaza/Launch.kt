package com.norveren.mandaza

import androidx.activity.compose.savePng
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import java.io.File

/** The start: MainActivity under Robolectric, its screen written to target/mandaza.png once the pattern is drawn. */
@RunWith(RobolectricTestRunner::class)
class Launch {
    @Test
    fun start() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        activity.run(frames = 40)
        activity.savePng(File("target/mandaza.png").absoluteFile)
        println("Screen written to target/mandaza.png")
    }
}
