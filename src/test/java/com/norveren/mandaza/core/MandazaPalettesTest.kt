/*
 * Checks that MandazaPalettes.byId resolves aliases and sends unknown ids to aurora, and that
 * colorAt blends colour stops channel by channel and clamps positions outside 0 to 1.
 */
package com.norveren.mandaza.core

import org.junit.Assert.assertEquals
import org.junit.Test

class MandazaPalettesTest {
    @Test
    fun byIdResolvesAliasesAndFallsBackToTheFirst() {
        assertEquals("ember", MandazaPalettes.byId("ember").id)
        assertEquals("risograph", MandazaPalettes.byId("riso").id)
        assertEquals("canopy", MandazaPalettes.byId("arctic").id)
        assertEquals("aurora", MandazaPalettes.byId("no-such-palette").id)
    }

    @Test
    fun colorAtInterpolatesBetweenStopsAndClamps() {
        val palette = MandazaPalette("p", "P", listOf(0xFF000000L, 0xFF0080FFL, 0xFFFFFFFFL))
        assertEquals(0xFF000000L, palette.colorAt(-1.0))
        // 0.25 lies halfway between the first two stops, so each channel halves: 0x80 becomes
        // 0x40, and 0xFF (255) becomes 127.5, truncated to 0x7F.
        assertEquals(0xFF00407FL, palette.colorAt(0.25))
        assertEquals(0xFF0080FFL, palette.colorAt(0.5))
        assertEquals(0xFFFEFEFFL, palette.colorAt(2.0))
    }
}
