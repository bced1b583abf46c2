package com.norveren.mandaza.core

/**
 * One dot of the line field, located on an edge of its [cell].
 */
internal class Dot(val cell: Cell, val edge: Int, val index: Int) {
    /**
     * Position stays at 0.0 until the dot is placed.
     */
    var x: Double = 0.0
    var y: Double = 0.0

    /** Open for activation or closed. */
    var closed: Boolean = false

    /** The work loop this dot belongs to, or null. */
    var loop: WorkLoop? = null

    /** Connected partner dot, or null. */
    var other: Dot? = null

    /**
     * Builds a new point on each read, so it holds x and y as they are now and does not follow
     * later changes.
     */
    val point: MandazaPoint get() = MandazaPoint(x, y)
}
