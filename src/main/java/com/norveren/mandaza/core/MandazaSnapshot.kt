package com.norveren.mandaza.core

import kotlinx.serialization.Serializable

/** A saved pattern: its seed, palette and config, and when it was taken. */
@Serializable
data class MandazaSnapshot(
    val seed: String,
    val paletteId: String,
    val config: EngineConfig,
    val timestamp: Long,
)
