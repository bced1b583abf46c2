/*
 * Defines a fixed catalog of palettes built from hex strings and resolves ids against it. An exact
 * id match is tried first, then the two aliases, so byId always returns a palette.
 */
package com.norveren.mandaza.core

object MandazaPalettes {
    /**
     * Order matters here, because byId falls back to the first entry, aurora, and colorAt reads
     * each palette's stops in list order; risograph has four stops and the rest have five.
     */
    val all: List<MandazaPalette> = listOf(
        palette("aurora", "Aurora", "3c096c", "5a189a", "9d4edd", "48bfe3", "80ffdb"),
        palette("sunset", "Sunset", "ff006e", "fb5607", "ffbe0b", "fee440", "fff3b0"),
        palette("ember", "Ember", "370617", "9d0208", "dc2f02", "f48c06", "ffba08"),
        palette("bioluminescent", "Bioluminescent", "03045e", "0077b6", "00b4d8", "48cae4", "caf0f8"),
        palette("vaporwave", "Vaporwave", "ff71ce", "b967ff", "01cdfe", "05ffa1", "fffb96"),
        palette("cyberpunk", "Cyberpunk", "ff006e", "fb5607", "ffbe0b", "8338ec", "3a86ff"),
        palette("risograph", "Risograph", "ff5e5b", "ffed66", "00cecb", "5c5cff"),
        palette("oxblood", "Oxblood", "1a0a0c", "3d0c11", "7a1722", "c1292e", "f1d4af"),
        palette("canopy", "Canopy", "012210", "064e29", "0ea047", "39ff14", "b2ff87"),
        palette("dichromat", "Dichromat", "0072b2", "56b4e9", "f0e442", "e69f00", "d55e00"),
        palette("amber", "Amber", "1f1000", "522e0a", "a55a17", "dba34a", "fdd99b"),
        palette("terrain", "Terrain", "1a0f05", "7c3810", "c47830", "6b7c45", "c8d4a0"),
    )

    /** Ids "riso" and "arctic" resolve to "risograph" and "canopy"; other unknown ids fall back to the first palette. */
    fun byId(id: String): MandazaPalette =
        all.firstOrNull { it.id == id } ?: when (id) {
            "riso" -> all.first { it.id == "risograph" }
            "arctic" -> all.first { it.id == "canopy" }
            else -> all.first()
        }

    /**
     * Each six-digit hex string is parsed as RGB and gets opaque alpha OR-ed in, so "ff006e"
     * becomes 0xFFFF006E; a string that is not valid hex throws NumberFormatException while the
     * object initializes.
     */
    private fun palette(id: String, name: String, vararg hex: String): MandazaPalette =
        MandazaPalette(id, name, hex.map { it.toLong(16) or 0xFF000000L })
}
