/*
 * Holds the saved settings and state as one serializable record, with a default for every field,
 * so decoding data that lacks a field still yields a complete value.
 */
package com.norveren.mandaza

import com.norveren.mandaza.core.EngineConfig
import com.norveren.mandaza.core.MandazaSnapshot
import kotlinx.serialization.Serializable

/**
 * A seed left unset gets a new random UUID on each construction, so two records built from
 * defaults get different seeds.
 */
@Serializable
internal data class PersistedMandaza(
    val seed: String = java.util.UUID.randomUUID().toString(),
    val paletteId: String = "aurora",
    val config: EngineConfig = EngineConfig(),
    val history: List<MandazaSnapshot> = emptyList(),
    val favorites: List<MandazaSnapshot> = emptyList(),
    val zenMode: Boolean = false,
    val showClock: Boolean = true,
    val showSeconds: Boolean = false,
    val showDate: Boolean = true,
    val clockForm: String = "digital",
    val musicResponsive: Boolean = true,
    val reactivity: Float = 0.35f,
    val parallaxEnabled: Boolean = true,
    val parallaxAmount: Float = 0.32f,
    val paperTheme: Boolean = false,
    val randomPalette: Boolean = true,
)
