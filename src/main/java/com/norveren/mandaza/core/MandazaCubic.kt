package com.norveren.mandaza.core

/** One cubic Bézier curve segment. */
data class MandazaCubic(
    val start: MandazaPoint,
    val control1: MandazaPoint,
    val control2: MandazaPoint,
    val end: MandazaPoint,
)
