package com.norveren.mandaza

/**
 * Panels this file can show. Private, so only this file uses it.
 */
private enum class Sheet { History, Favorites, Settings }
