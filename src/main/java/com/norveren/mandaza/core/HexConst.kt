package com.norveren.mandaza.core

/** Unit-hexagon vertex tables and neighbor-offset tables. */
internal object HexConst {
    /**
     * √3 sets the vertical extent: a unit-edge hexagon spans ±√3/2 in y.
     */
    val sqrt3 = Math.sqrt(3.0)
    /**
     * Six vertices start top-left at (-0.5, -√3/2) and go around; index i pairs with ys[i].
     */
    val xs = doubleArrayOf(-0.5, 0.5, 1.0, 0.5, -0.5, -1.0)          // vertex coordinates
    val ys = doubleArrayOf(-sqrt3 / 2, -sqrt3 / 2, 0.0, sqrt3 / 2, sqrt3 / 2, 0.0)

    // perpendicular direction components, one per side
    val xperp = doubleArrayOf(0.0, -sqrt3 / 2, -sqrt3 / 2, 0.0, sqrt3 / 2, sqrt3 / 2)
    /**
     * Each (xperp, yperp) pair is a unit vector, e.g. (−√3/2, 0.5) has length 1.
     */
    val yperp = doubleArrayOf(1.0, 0.5, -0.5, -1.0, -0.5, 0.5)

    // neighbor row offsets, one table per column parity
    val dyByParity = arrayOf(
        intArrayOf(-1, -1, 0, 1, 0, -1),
        intArrayOf(-1, 0, 1, 1, 1, 0),
    )

    // neighbor column offsets shared by both parities
    val dxAny = intArrayOf(0, 1, 1, 0, -1, -1)
}
