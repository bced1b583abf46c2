/*
 * Keeps two in-memory snapshot lists, history and favorites, with newest entries at index 0 and
 * entries matched by seed; the getters return copies, so changes go only through remember and
 * toggleFavorite.
 */
package com.norveren.mandaza.core

/** In-memory store of recent and favorite snapshots. */
class MandazaCollectionStore(
    private val historyLimit: Int = 8,
    history: List<MandazaSnapshot> = emptyList(),
    favorites: List<MandazaSnapshot> = emptyList(),
) {
    /**
     * Constructor lists are copied as given, and are not deduplicated or trimmed to historyLimit
     * until remember runs.
     */
    private val mutableHistory = history.toMutableList()
    private val mutableFavorites = favorites.toMutableList()

    val history: List<MandazaSnapshot> get() = mutableHistory.toList()
    val favorites: List<MandazaSnapshot> get() = mutableFavorites.toList()

    fun remember(snapshot: MandazaSnapshot) {
        // Dropping any same-seed entry first keeps history seeds unique, so remembering a seed
        // again moves it to the front.
        mutableHistory.removeAll { it.seed == snapshot.seed }
        mutableHistory.add(0, snapshot)
        // With the default limit of 8, a ninth distinct seed pushes the oldest one off the end.
        while (mutableHistory.size > historyLimit) mutableHistory.removeLast()
    }

    fun isFavorite(seed: String): Boolean = mutableFavorites.any { it.seed == seed }

    /**
     * Returns the new favorite state: true when added at the front, false when removed.
     */
    fun toggleFavorite(snapshot: MandazaSnapshot): Boolean {
        val index = mutableFavorites.indexOfFirst { it.seed == snapshot.seed }
        return if (index >= 0) {
            mutableFavorites.removeAt(index)
            false
        } else {
            mutableFavorites.add(0, snapshot)
            true
        }
    }
}
