/*
 * An immutable 2D point with double x and y and value equality.
 */
package com.norveren.mandaza.core

data class MandazaPoint(val x: Double, val y: Double)
