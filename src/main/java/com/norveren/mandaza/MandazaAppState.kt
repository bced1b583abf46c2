/*
 * Keeps the pattern and display settings as Compose state. They load at construction from one JSON
 * string in shared preferences, and persist writes them back whole. Missing or unreadable stored
 * JSON falls back to the PersistedMandaza defaults. newPattern, toggleFavorite, load and
 * handleDeepLink each change state and then persist. Settings set through their public setters are
 * saved only at the next persist call.
 */
package com.norveren.mandaza

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.net.Uri
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.norveren.mandaza.core.EngineConfig
import com.norveren.mandaza.core.MandazaPalettes
import com.norveren.mandaza.core.MandazaSnapshot
import kotlinx.serialization.json.Json
import java.util.UUID

class MandazaAppState(context: Context) {
    private val preferences = context.getSharedPreferences("mandaza", Context.MODE_PRIVATE)
    /**
     * ignoreUnknownKeys lets stored JSON that has fields PersistedMandaza lacks still decode,
     * instead of falling back to defaults.
     */
    private val json = Json { ignoreUnknownKeys = true; encodeDefaults = true }
    private val initial = preferences.getString("state", null)
        ?.let { raw -> runCatching { json.decodeFromString(PersistedMandaza.serializer(), raw) }.getOrNull() }
        ?: PersistedMandaza()

    var seed by mutableStateOf(initial.seed)
        private set
    var paletteId by mutableStateOf(initial.paletteId)
    var config: EngineConfig by mutableStateOf(initial.config)
    var history by mutableStateOf(initial.history)
        private set
    var favorites by mutableStateOf(initial.favorites)
        private set
    var zenMode by mutableStateOf(initial.zenMode)
    var showClock by mutableStateOf(initial.showClock)
    var showSeconds by mutableStateOf(initial.showSeconds)
    var showDate by mutableStateOf(initial.showDate)
    var clockForm by mutableStateOf(initial.clockForm)
    var musicResponsive by mutableStateOf(initial.musicResponsive)
    var reactivity by mutableStateOf(initial.reactivity)
    var parallaxEnabled by mutableStateOf(initial.parallaxEnabled)
    var parallaxAmount by mutableStateOf(initial.parallaxAmount)
    var paperTheme by mutableStateOf(initial.paperTheme)
    var randomPalette by mutableStateOf(initial.randomPalette)
    /** Not persisted: read from the system at start and after each permission answer. */
    var micGranted by mutableStateOf(context.checkSelfPermission(Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED)

    /**
     * The time is stamped on each read, so two reads give different timestamps.
     */
    val currentSnapshot: MandazaSnapshot
        get() = MandazaSnapshot(seed, paletteId, config, System.currentTimeMillis())

    fun newPattern() {
        // The pattern being left goes to the front, any older entry with its seed is dropped, and
        // at most 8 are kept. For example, 8 entries with no match become the current one plus the
        // 7 newest.
        history = (listOf(currentSnapshot) + history.filterNot { it.seed == seed }).take(8)
        seed = UUID.randomUUID().toString()
        if (randomPalette) paletteId = MandazaPalettes.all.random().id
        persist()
    }

    fun toggleFavorite(): Boolean {
        val index = favorites.indexOfFirst { it.seed == seed }
        // Returns true when the current seed was added and false when it was removed.
        val added = index < 0
        favorites = if (added) listOf(currentSnapshot) + favorites else favorites.toMutableList().apply { removeAt(index) }
        persist()
        return added
    }

    fun isFavorite(): Boolean = favorites.any { it.seed == seed }

    fun load(snapshot: MandazaSnapshot) {
        seed = snapshot.seed
        paletteId = snapshot.paletteId
        config = snapshot.config
        persist()
    }

    fun handleDeepLink(uri: Uri?) {
        if (uri?.scheme != "mandaza") return
        val incomingSeed = uri.pathSegments.lastOrNull()?.takeIf { it.isNotBlank() } ?: uri.host?.takeIf { it != "seed" } ?: return
        seed = incomingSeed
        // The stored id is the one on the palette that byId returns, not the raw query text.
        uri.getQueryParameter("palette")?.let { paletteId = MandazaPalettes.byId(it).id }
        persist()
    }

    /**
     * The arguments are positional, so their order must match PersistedMandaza's constructor.
     * micGranted is not written.
     */
    fun persist() {
        preferences.edit()
            .putString("state", json.encodeToString(PersistedMandaza.serializer(), PersistedMandaza(seed, paletteId, config, history, favorites, zenMode, showClock, showSeconds, showDate, clockForm, musicResponsive, reactivity, parallaxEnabled, parallaxAmount, paperTheme, randomPalette)))
            .apply()
    }
}
