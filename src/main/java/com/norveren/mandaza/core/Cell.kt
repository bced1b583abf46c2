package com.norveren.mandaza.core

/**
 * A cell of the grid with its six dot groups.
 */
internal class Cell(val kx: Int, val ky: Int) {
    /**
     * Center stays at 0.0 until assigned.
     */
    var centerX: Double = 0.0
    var centerY: Double = 0.0
    /**
     * Parity of the column index, 1 for odd kx and 0 for even; the bitwise and also gives 1 for
     * negative odd kx, such as -3.
     */
    val odd: Int = kx and 1

    /** Neighbors for groups 0..5; null when not set. */
    val neighbors: Array<Cell?> = arrayOfNulls(6)

    /** Dot count per group 0..5. */
    val dotCounts: IntArray = IntArray(6)

    /** Dots per group 0..5. */
    val dots: Array<MutableList<Dot>> = Array(6) { mutableListOf() }

    /** All dots of the cell in one flat list. */
    var flatDots: MutableList<Dot> = mutableListOf()

    /** Groups of dots that can be connected. */
    var connectables: MutableList<MutableList<Dot>> = mutableListOf()

    /** Active dots of the cell. */
    var active: MutableList<Dot> = mutableListOf()

    /** Cell polygon corners. */
    var vertices: List<MandazaPoint> = emptyList()
}
