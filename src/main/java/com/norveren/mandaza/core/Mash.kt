package com.norveren.mandaza.core

import kotlin.random.Random

/** Seeded random numbers: the same seed string always gives the same sequence. */
internal class Mash(seed: String) {
    /**
     * A 31-multiplier fold over the characters from a fixed start value; overflow wraps. Equal
     * seeds always give the same Random.
     */
    private val random = Random(seed.fold(1_125_899_906_842_597L) { hash, char -> 31 * hash + char.code })

    /** A number in 0 until [n]; 0 when [n] is 0 or less. */
    fun int(n: Int): Int = if (n <= 0) 0 else random.nextInt(n)

    /**
     * nextDouble is in [0, 1), so the result is at least min and below max.
     */
    fun between(min: Double, max: Double): Double = min + random.nextDouble() * (max - min)
}
