/*
 * Holds serializable rendering settings with defaults, and reports whether every numeric setting
 * is finite and within its accepted range.
 */
package com.norveren.mandaza.core

import kotlinx.serialization.Serializable

/**
 * Any field left out falls back to its default, both in constructor calls and during
 * kotlinx.serialization decoding.
 */
@Serializable
data class EngineConfig(
    val cellSizeRandom: Boolean = false,
    val density: Double = 0.5,
    val randomPattern: Boolean = true,
    val geometry: Int = 6,
    val withMargin: Boolean = true,
    val concentric: Boolean = true,
    val centered: Boolean = true,
    val regularity: Double = 5.0, // 0-100
    val drawSpeed: Double = 0.707, // 0-1
    val glow: Boolean = false,
    val glowStrength: Double = 1.0, // 0.18-1.0
    val idlePulse: Boolean = true,
    val lineWidth: Double = 1.2
) {
    /**
     * Recomputed on each read. NaN or infinity fails the isFinite guard before the range check,
     * and boolean flags are not checked. Both ends of each range are inclusive, so glowStrength
     * 0.18 passes while geometry 7 fails.
     */
    val isValidForExternalRendering: Boolean
        get() = density.isFinite() && density in 0.0..1.0 &&
                geometry >= 0 && geometry <= 6 &&
                regularity.isFinite() && regularity in 0.0..100.0 &&
                drawSpeed.isFinite() && drawSpeed in 0.0..1.0 &&
                lineWidth.isFinite() && lineWidth in 0.1..10.0 &&
                glowStrength.isFinite() && glowStrength in 0.18..1.0
}
