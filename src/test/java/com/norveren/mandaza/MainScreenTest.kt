/*
 * Robolectric tests of the main screen's controls, driven by tapping visible text and reading the
 * shown texts back. Each test gets a fresh activity from the controller. State is looked up
 * through the current activity every time, so it still points at the right object after
 * recreate(). press() taps and then renders two frames, so the tap's recomposition is visible
 * before asserting.
 */
package com.norveren.mandaza

import androidx.activity.compose.pointer
import androidx.activity.compose.tap
import androidx.activity.compose.tapText
import androidx.activity.compose.texts
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.input.pointer.PointerEventType
import com.norveren.mandaza.core.MandazaPalettes
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import java.text.SimpleDateFormat
import java.util.Date

@RunWith(RobolectricTestRunner::class)
class MainScreenTest {
    private val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
    private val activity get() = controller.get()
    private val state get() = activity.stateForTest()
    private fun shown() = activity.texts().map { it.first }

    private fun press(text: String) {
        activity.tapText(text)
        activity.run(2)
    }

    @Test
    fun favoriteTogglesOnAndOff() {
        activity.run(2)
        // Favoriting stores exactly one snapshot with the current seed; pressing the flipped label
        // removes it, and the button reads Favorite again.
        press("Favorite")
        assertTrue(state.isFavorite())
        assertEquals(state.seed, state.favorites.single().seed)
        press("Unfavorite")
        assertFalse(state.isFavorite())
        assertTrue("Favorite" in shown())
    }

    @Test
    fun choosingAHistoryEntryLoadsIt() {
        activity.run(2)
        val old = state.seed
        val palette = MandazaPalettes.byId(state.paletteId).name
        press("New")
        press("History")
        // The entry is found by the same label Snapshots builds: the palette name, a dot and the
        // first eight characters of the old seed.
        press("$palette · ${old.take(8)}")
        assertEquals(old, state.seed)
        // Choosing an entry closes the sheet, so its Close button is no longer shown.
        assertFalse("the panel closes", "Close" in shown())
    }

    @Test
    fun aSettingsChangeSurvivesARestart() {
        activity.run(2)
        press("Settings")
        press("Paper theme")
        assertTrue(state.paperTheme)
        // recreate() rebuilds the activity, so the setting must come back from what persist()
        // stored.
        controller.recreate()
        activity.run(2)
        assertTrue(state.paperTheme)
    }

    @Test
    fun zenModeHidesTheControlsAndALongPressBringsThemBack() {
        activity.run(2)
        press("Settings")
        press("Zen mode")
        assertFalse("New" in shown())
        // A point low on the screen lands on the canvas, away from the top buttons; holding it for
        // eight 100 ms frames is long enough to count as a long press rather than a tap.
        val point = Offset(30f, 1200f)
        activity.pointer(PointerEventType.Press, point)
        activity.run(frames = 8)
        activity.pointer(PointerEventType.Release, point)
        activity.run(2)
        assertFalse(state.zenMode)
        assertTrue("New" in shown())
    }

    @Test
    fun theClockShowsTheTimeInTheChosenForm() {
        /** The clock's text, which must read the time as it was just before or just after the frame. */
        fun clock(pattern: String): String {
            // The time is read both before and after the frames, so the check passes even if a
            // second or minute rolls over meanwhile; single() also requires exactly one matching
            // text.
            val before = SimpleDateFormat(pattern).format(Date())
            activity.run(2)
            val after = SimpleDateFormat(pattern).format(Date())
            return shown().single { it == before || it == after }
        }
        state.showSeconds = false
        clock("HH:mm")
        // In analog form, the time appears only as the face's content description, which is what
        // matches "HH:mm:ss" here.
        state.clockForm = "analog"
        state.showSeconds = true
        clock("HH:mm:ss")
        // No five-character text with a colon at index 2, such as a digital "12:34", may remain.
        assertFalse("the digital text is gone", shown().any { it.length == 5 && it[2] == ':' })
    }
}
