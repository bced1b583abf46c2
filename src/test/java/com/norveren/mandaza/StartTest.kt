/*
 * Checks the first start: a pattern is drawn, and a tap on the canvas replaces it.
 */
package com.norveren.mandaza

import androidx.activity.compose.tap
import androidx.compose.ui.geometry.Offset
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class StartTest {
    @Test
    fun startsWithADrawnPatternAndATapMakesANewOne() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val state = activity.stateForTest()
        // More than 20 distinct colours on the 7-pixel sampling grid means more than a blank
        // background was drawn.
        assertTrue("the pattern is drawn", activity.run().colorCount() > 20)

        val old = state.seed
        activity.tap(Offset(20f, 300f))
        activity.run(2)
        assertNotEquals(old, state.seed)
        // The replaced seed becomes the newest history entry.
        assertEquals(old, state.history.first().seed)
    }
}
