/*
 * Holds a named list of ARGB colors and maps a fraction onto it by blending neighboring stops.
 */
package com.norveren.mandaza.core

data class MandazaPalette(
    val id: String,
    val name: String,
    val colors: List<Long>,
) {
    /** Map [value] in [0,1) to a color, interpolating between palette stops. */
    fun colorAt(value: Double): Long {
        // The clamp below 1 keeps lo + 1 in range and needs at least two colors; with 5 colors,
        // 0.6 gives pos 2.4, which blends colors 2 and 3 at 0.4.
        val c = value.coerceIn(0.0, 0.99999)
        val pos = c * (colors.size - 1)
        val lo = pos.toInt()
        return lerp(colors[lo], colors[lo + 1], pos - lo)
    }

    private fun lerp(a: Long, b: Long, f: Double): Long {
        fun ch(x: Long, shift: Int): Double = ((x shr shift) and 0xFF).toDouble()
        fun mix(shift: Int): Long {
            val va = ch(a, shift)
            val vb = ch(b, shift)
            return (va + (vb - va) * f).toLong().coerceIn(0L, 255L)
        }
        val red = mix(16)
        val green = mix(8)
        val blue = mix(0)
        // Alpha is always 0xFF, and channels are truncated rather than rounded.
        return (red shl 16) or 0xFF000000L or (green shl 8) or blue
    }
}
