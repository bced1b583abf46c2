/*
 * Holds one generated mandaza's canvas size, radius, seed and loops of cubic curves, and reduces
 * the seed, radius and curve points to a comparable text key.
 */
package com.norveren.mandaza.core

data class GeneratedMandaza(
    val width: Double,
    val height: Double,
    val radius: Double,
    val seed: String,
    val loops: List<MandazaLoop>,
) {
    /**
     * Width, height and loop color fields are left out, so results differing only there give equal
     * strings; a '/' closes each loop.
     */
    fun fingerprint(): String {
        val sb = StringBuilder()
        sb.append(seed).append('|')
        sb.append("%.4f".format(radius)).append('|')
        for (loop in loops) {
            for (c in loop.curves) {
                sb.append(
                    "%.3f,%.3f,%.3f,%.3f,%.3f,%.3f,%.3f,%.3f;".format(
                        c.start.x, c.start.y,
                        c.control1.x, c.control1.y,
                        c.control2.x, c.control2.y,
                        c.end.x, c.end.y,
                    ),
                )
            }
            sb.append('/')
        }
        return sb.toString()
    }
}
