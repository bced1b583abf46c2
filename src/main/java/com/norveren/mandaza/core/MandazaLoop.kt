package com.norveren.mandaza.core

/** One closed loop of curves with its position in the color sequence. */
data class MandazaLoop(
    val curves: List<MandazaCubic>,
    val colorIndex: Int,
    val colorTotal: Int,
)
