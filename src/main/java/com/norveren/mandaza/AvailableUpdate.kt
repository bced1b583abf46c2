/*
 * Pairs an update's version string with the page it can be downloaded from.
 */
package com.norveren.mandaza

data class AvailableUpdate(
    val version: String,
    val downloadPage: String,
)
