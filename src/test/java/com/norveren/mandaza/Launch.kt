package com.norveren.mandaza

import androidx.activity.compose.savePng
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import updates.UpdateServer
import java.io.File

/**
 * The start: MainActivity under Robolectric, its screen written to target/mandaza.png once the pattern is drawn.
 * With -Dmandaza.updates=FOLDER the stand-in update server serves that folder (FOLDER/downloads/catalog.json).
 */
@RunWith(RobolectricTestRunner::class)
class Launch {
    @Test
    fun start() {
        // The server runs only when the property is set, and it is closed once the screen is
        // written.
        val server = System.getProperty("mandaza.updates")?.let { UpdateServer(File(it)) }
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // The 40 frames at 100 ms give the pattern four seconds of drawing before the capture.
        activity.run(frames = 40)
        activity.savePng(File("target/mandaza.png").absoluteFile)
        server?.close()
        println("Screen written to target/mandaza.png")
    }
}
