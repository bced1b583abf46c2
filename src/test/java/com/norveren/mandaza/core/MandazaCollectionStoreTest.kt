/*
 * Unit tests of MandazaCollectionStore: history order and limit, and favorite toggling.
 */
package com.norveren.mandaza.core

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class MandazaCollectionStoreTest {
    private fun snapshot(seed: String, paletteId: String = "aurora") = MandazaSnapshot(seed, paletteId, EngineConfig(), 0L)

    @Test
    fun historyMovesARepeatedSeedToTheFrontAndKeepsTheLimit() {
        val store = MandazaCollectionStore(historyLimit = 3)
        listOf("a", "b", "c", "a", "d").forEach { store.remember(snapshot(it)) }
        // Traced with a limit of 3: a, b, c gives [c, b, a]; the repeated a moves to the front as
        // [a, c, b]; then d pushes out b, leaving [d, a, c].
        assertEquals(listOf("d", "a", "c"), store.history.map { it.seed })
    }

    @Test
    fun toggleFavoriteMatchesBySeed() {
        val store = MandazaCollectionStore()
        assertTrue(store.toggleFavorite(snapshot("a")))
        assertTrue(store.isFavorite("a"))
        // The toggle returns true when it adds and false when it removes; this call removes "a"
        // despite its different palette, because favorites match by seed alone.
        assertFalse(store.toggleFavorite(snapshot("a", "ember")))
        assertFalse(store.isFavorite("a"))
    }
}
