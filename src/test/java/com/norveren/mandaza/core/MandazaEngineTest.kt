/*
 * Unit tests of MandazaEngine: output is fixed by seed and config, and bad sizes, NaN settings and
 * configs outside the external-rendering limits are refused or flagged.
 */
package com.norveren.mandaza.core

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test

class MandazaEngineTest {
    @Test
    fun sameSeedAndConfigGiveTheSameFingerprint() {
        val config = EngineConfig(randomPattern = false, geometry = 4, concentric = false)
        val first = MandazaEngine(config).generate(360.0, 640.0, "seed-a")
        assertTrue(first.loops.isNotEmpty())
        // Two separate engines with the same config and seed must give equal fingerprints, and a
        // different seed must change the fingerprint.
        assertEquals(first.fingerprint(), MandazaEngine(config).generate(360.0, 640.0, "seed-a").fingerprint())
        assertNotEquals(first.fingerprint(), MandazaEngine(config).generate(360.0, 640.0, "seed-b").fingerprint())
    }

    @Test
    fun badSizesAndConfigsAreRefused() {
        // A width of 1 px or a height of 0.5 px throws IllegalArgumentException, and so does a NaN
        // density.
        assertThrows(IllegalArgumentException::class.java) { MandazaEngine().generate(1.0, 640.0, "s") }
        assertThrows(IllegalArgumentException::class.java) { MandazaEngine().generate(360.0, 0.5, "s") }
        assertThrows(IllegalArgumentException::class.java) {
            MandazaEngine(EngineConfig(density = Double.NaN)).generate(360.0, 640.0, "s")
        }
        // isValidForExternalRendering rejects glow strength 0.1 and geometry 7, but accepts the
        // slider maxima of regularity 100 and line width 10.
        assertFalse(EngineConfig(glowStrength = 0.1).isValidForExternalRendering)
        assertFalse(EngineConfig(geometry = 7).isValidForExternalRendering)
        assertTrue(EngineConfig(regularity = 100.0, lineWidth = 10.0).isValidForExternalRendering)
    }
}
