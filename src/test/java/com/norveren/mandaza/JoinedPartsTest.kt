/*
 * Robolectric tests that drive MainActivity end to end through platform services. They cover the
 * gravity sensor feeding the canvas, the RECORD_AUDIO permission deciding recorder starts, the
 * Save button producing a MediaStore insert and a toast, and VIEW intents setting the pattern
 * state. Frames come from run() and runUntil(), and the app state is reached through
 * stateForTest(). A MediaRecorder shadow counts starts in a shared counter, which each test that
 * reads it resets first.
 */
package com.norveren.mandaza

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.BitmapFactory
import android.hardware.Sensor
import android.hardware.SensorManager
import android.media.MediaRecorder
import android.net.Uri
import android.provider.MediaStore
import androidx.activity.compose.tapText
import org.robolectric.RuntimeEnvironment
import com.norveren.mandaza.core.MandazaPalettes
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.SensorEventBuilder
import org.robolectric.shadows.ShadowMediaRecorder
import org.robolectric.shadows.ShadowSensor
import org.robolectric.shadows.ShadowToast
import java.io.ByteArrayOutputStream
import java.io.IOException

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [JoinedPartsTest.CountingRecorder::class])
class JoinedPartsTest {
    /** Counts the recordings that are started. */
    @Implements(MediaRecorder::class)
    class CountingRecorder : ShadowMediaRecorder() {
        @Implementation
        override fun start() {
            // The shadow's own start handling runs before the count goes up.
            super.start()
            started++
        }

        /**
         * Static, so it is shared by every shadow instance and readable from the tests; nothing
         * resets it between tests.
         */
        companion object {
            var started = 0
        }
    }

    private val app = RuntimeEnvironment.getApplication()

    /**
     * Builds and sets up MainActivity with a VIEW intent; without a link, the intent carries no
     * data.
     */
    private fun launch(link: String? = null) =
        Robolectric.buildActivity(MainActivity::class.java, Intent(Intent.ACTION_VIEW, link?.let(Uri::parse))).setup()

    @Test
    fun tiltMovesTheCanvasOnlyWhileParallaxIsOn() {
        // The gravity sensor is registered before launch, so it exists by the time the tilt
        // monitor starts.
        val sensors = app.getSystemService(SensorManager::class.java)
        val gravity = ShadowSensor.newInstance(Sensor.TYPE_GRAVITY)
        shadowOf(sensors).addSensor(gravity)
        val activity = launch().get()
        // The clock and idle pulse are turned off so nothing but the tilt can change the frame
        // between the two captures.
        activity.stateForTest().apply { showClock = false; config = config.copy(idlePulse = false) }
        fun frameAfterTilt(): Pair<ByteArray, ByteArray> {
            // Forty frames of 100 ms let the pattern settle; then ten identical gravity readings
            // tilted along x are sent, and two more frames are rendered and compared as encoded
            // bytes.
            val before = activity.run(40).encodeToData()!!.bytes
            repeat(10) { shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(gravity, floatArrayOf(9.8f, 4f, 0f)).build()) }
            return before to activity.run(2).encodeToData()!!.bytes
        }
        val (still, tilted) = frameAfterTilt()
        assertFalse("the tilt moves the pattern", still.contentEquals(tilted))
        // With parallax off, the same tilt must leave the frame byte for byte unchanged.
        activity.stateForTest().parallaxEnabled = false
        val (off, offTilted) = frameAfterTilt()
        assertArrayEquals(off, offTilted)
    }

    @Test
    fun theMicStartsOnlyWithTheSettingOnAndThePermissionGranted() {
        // The counter is shared across tests, so it starts from zero here.
        CountingRecorder.started = 0
        val activity = launch().get()
        activity.run(2)
        // Right after launch, the screen has asked for RECORD_AUDIO as its only permission, and no
        // recording has started without the grant.
        assertEquals(Manifest.permission.RECORD_AUDIO, shadowOf(activity).lastRequestedPermission.requestedPermissions.single())
        assertEquals(0, CountingRecorder.started)
        val state = activity.stateForTest()
        state.musicResponsive = false
        activity.run(2)
        // The grant arrives with request code 1, the code the screen asks with, while the setting
        // is off, so still nothing may start.
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        activity.onRequestPermissionsResult(1, arrayOf(Manifest.permission.RECORD_AUDIO), intArrayOf(PackageManager.PERMISSION_GRANTED))
        activity.run(2)
        assertEquals(0, CountingRecorder.started)
        // Turning the setting back on with the grant held starts exactly one recording.
        state.musicResponsive = true
        activity.run(2)
        assertEquals(1, CountingRecorder.started)
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun saveWritesThePatternAsPngAndShowsItsNameOrTheFailure() {
        val activity = launch().get()
        activity.run(2)
        // Each insert takes the next id, so the image uri ends in /1 and the registered stream
        // catches the PNG bytes.
        val resolver = shadowOf(app.contentResolver)
        resolver.setNextDatabaseIdForInserts(1)
        val png = ByteArrayOutputStream()
        resolver.registerOutputStream(Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "1"), png)
        // Clears the last toast, taps Save and waits until a new toast appears, because saving
        // runs in a coroutine and can finish several frames later.
        fun save(): String {
            ShadowToast.reset()
            activity.tapText("Save")
            activity.runUntil { ShadowToast.getTextOfLatestToast() != null }
            return ShadowToast.getTextOfLatestToast()
        }
        val name = save()
        // The toast must name the file by the display name used for the insert.
        val inserted = resolver.insertStatements.last().contentValues.getAsString(MediaStore.Images.Media.DISPLAY_NAME)
        assertEquals("Saved $inserted", name)
        val bitmap = BitmapFactory.decodeByteArray(png.toByteArray(), 0, png.size())
        assertEquals(1440, bitmap.width)
        val palette = MandazaPalettes.byId(activity.stateForTest().paletteId)
        val gradient = (0..1000).map { palette.colorAt(it / 1000.0).toInt() }.toSet()
        // Every third pixel of a 1440 by 2560 grid is matched against 1001 colours sampled along
        // the palette's gradient; more than 500 hits means the pattern's lines were drawn, not
        // just a background.
        val lines = (0 until 1440 step 3).flatMap { x -> (0 until 2560 step 3).map { y -> bitmap.getPixel(x, y) } }.filter { it in gradient }
        assertTrue("the pattern's colours are drawn", lines.size > 500)

        resolver.setNextDatabaseIdForInserts(2)
        // The second insert's stream throws, and the Save handler turns that into the failure
        // toast with the exception's message.
        resolver.registerOutputStreamSupplier(Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "2")) { throw IOException("disk full") }
        assertEquals("Save failed: disk full", save())
    }

    @Test
    fun deepLinksOpenTheirPatternAtStartAndWhileRunning() {
        // The manifest must route mandaza links to MainActivity.
        val resolved = app.packageManager.queryIntentActivities(Intent(Intent.ACTION_VIEW, Uri.parse("mandaza://abc")), 0)
        assertEquals(MainActivity::class.java.name, resolved.single().activityInfo.name)
        // Two link forms are checked: a seed in the path after a "seed" host, and a seed as the
        // host itself; the short palette name "riso" is expected to become the id "risograph".
        val controller = launch("mandaza://seed/first-seed?palette=ember")
        val state = controller.get().stateForTest()
        assertEquals("first-seed" to "ember", state.seed to state.paletteId)
        controller.newIntent(Intent(Intent.ACTION_VIEW, Uri.parse("mandaza://second-seed?palette=riso")))
        assertEquals("second-seed" to "risograph", state.seed to state.paletteId)
        // A link that is not a mandaza link leaves the pattern unchanged.
        controller.newIntent(Intent(Intent.ACTION_VIEW, Uri.parse("https://example.org/seed/other")))
        assertEquals("second-seed", state.seed)
        state.newPattern()
        val generated = state.seed
        // After a new pattern, the recreated activity must keep that pattern rather than apply the
        // launch link again.
        controller.recreate()
        assertEquals("a rotation keeps the pattern made after the link", generated, controller.get().stateForTest().seed)
    }
}
