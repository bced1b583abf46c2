package com.norveren.mandaza.core

/** A loop while it is traced: its first dot, the (input, output) dot pairs per cell, and its curves. */
internal class WorkLoop {
    /**
     * Stays null until tracing reaches the loop's first dot.
     */
    var start: Dot? = null
    val pairs: MutableList<Pair<Dot, Dot>> = mutableListOf()
    var closed: Boolean = false
    var curves: List<MandazaCubic> = emptyList()
}
