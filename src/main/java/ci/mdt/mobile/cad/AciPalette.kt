/*
 * Maps an integer color index to a packed color Int from one fixed lookup table. Every index,
 * including a negative or oversized one, resolves to some entry, so lookups never throw. The table
 * is built once when the object is first used and is then shared by all callers. Because it is
 * private and only read, callers cannot change a palette entry; they only receive Int copies of
 * values.
 */
package ci.mdt.mobile.cad

/**
 * Kotlin creates this singleton lazily and safely on first access, so the array below exists
 * exactly once for the whole process. Callers need no setup or call order before using color.
 */
object AciPalette {
    /**
     * Each literal sets the top byte, so its value is larger than Int.MAX_VALUE and Kotlin types
     * it as a Long. toInt() keeps the low 32 bits, which turns these values into negative Ints
     * carrying the same bit pattern. Some values appear at more than one position. So two indexes
     * can give the same color, and a color cannot be mapped back to a single index. Position in
     * the array is the index callers pass, so inserting or removing an entry shifts every later
     * color.
     */
    private val colors = intArrayOf(
        0xFF000000.toInt(), 0xFFFF0000.toInt(), 0xFFFFFF00.toInt(), 0xFF00FF00.toInt(), 0xFF00FFFF.toInt(), 0xFF0000FF.toInt(), 0xFFFF00FF.toInt(), 0xFFFFFFFF.toInt(), 0xFF808080.toInt(), 0xFFC0C0C0.toInt(), 0xFFFF0000.toInt(), 0xFFFF7F7F.toInt(), 0xFFA50000.toInt(), 0xFFA55252.toInt(), 0xFF7F0000.toInt(), 0xFF7F3F3F.toInt(),
        0xFF4C0000.toInt(), 0xFF4C2626.toInt(), 0xFF260000.toInt(), 0xFF261313.toInt(), 0xFFFF3F00.toInt(), 0xFFFF9F7F.toInt(), 0xFFA52900.toInt(), 0xFFA56752.toInt(), 0xFF7F1F00.toInt(), 0xFF7F4F3F.toInt(), 0xFF4C1300.toInt(), 0xFF4C2F26.toInt(), 0xFF260900.toInt(), 0xFF261713.toInt(), 0xFFFF7F00.toInt(), 0xFFFFBF7F.toInt(),
        0xFFA55200.toInt(), 0xFFA57C52.toInt(), 0xFF7F3F00.toInt(), 0xFF7F5F3F.toInt(), 0xFF4C2600.toInt(), 0xFF4C3926.toInt(), 0xFF261300.toInt(), 0xFF261C13.toInt(), 0xFFFFBF00.toInt(), 0xFFFFDF7F.toInt(), 0xFFA57C00.toInt(), 0xFFA59152.toInt(), 0xFF7F5F00.toInt(), 0xFF7F6F3F.toInt(), 0xFF4C3900.toInt(), 0xFF4C4226.toInt(),
        0xFF261C00.toInt(), 0xFF262113.toInt(), 0xFFFFFF00.toInt(), 0xFFFFFF7F.toInt(), 0xFFA5A500.toInt(), 0xFFA5A552.toInt(), 0xFF7F7F00.toInt(), 0xFF7F7F3F.toInt(), 0xFF4C4C00.toInt(), 0xFF4C4C26.toInt(), 0xFF262600.toInt(), 0xFF262613.toInt(), 0xFFBFFF00.toInt(), 0xFFDFFF7F.toInt(), 0xFF7CA500.toInt(), 0xFF91A552.toInt(),
        0xFF5F7F00.toInt(), 0xFF6F7F3F.toInt(), 0xFF394C00.toInt(), 0xFF424C26.toInt(), 0xFF1C2600.toInt(), 0xFF212613.toInt(), 0xFF7FFF00.toInt(), 0xFFBFFF7F.toInt(), 0xFF52A500.toInt(), 0xFF7CA552.toInt(), 0xFF3F7F00.toInt(), 0xFF5F7F3F.toInt(), 0xFF264C00.toInt(), 0xFF394C26.toInt(), 0xFF132600.toInt(), 0xFF1C2613.toInt(),
        0xFF3FFF00.toInt(), 0xFF9FFF7F.toInt(), 0xFF29A500.toInt(), 0xFF67A552.toInt(), 0xFF1F7F00.toInt(), 0xFF4F7F3F.toInt(), 0xFF134C00.toInt(), 0xFF2F4C26.toInt(), 0xFF092600.toInt(), 0xFF172613.toInt(), 0xFF00FF00.toInt(), 0xFF7FFF7F.toInt(), 0xFF00A500.toInt(), 0xFF52A552.toInt(), 0xFF007F00.toInt(), 0xFF3F7F3F.toInt(),
        0xFF004C00.toInt(), 0xFF264C26.toInt(), 0xFF002600.toInt(), 0xFF132613.toInt(), 0xFF00FF3F.toInt(), 0xFF7FFF9F.toInt(), 0xFF00A529.toInt(), 0xFF52A567.toInt(), 0xFF007F1F.toInt(), 0xFF3F7F4F.toInt(), 0xFF004C13.toInt(), 0xFF264C2F.toInt(), 0xFF002609.toInt(), 0xFF135817.toInt(), 0xFF00FF7F.toInt(), 0xFF7FFFBF.toInt(),
        0xFF00A552.toInt(), 0xFF52A57C.toInt(), 0xFF007F3F.toInt(), 0xFF3F7F5F.toInt(), 0xFF004C26.toInt(), 0xFF264C39.toInt(), 0xFF002613.toInt(), 0xFF13581C.toInt(), 0xFF00FFBF.toInt(), 0xFF7FFFDF.toInt(), 0xFF00A57C.toInt(), 0xFF52A591.toInt(), 0xFF007F5F.toInt(), 0xFF3F7F6F.toInt(), 0xFF004C39.toInt(), 0xFF264C42.toInt(),
        0xFF00261C.toInt(), 0xFF135858.toInt(), 0xFF00FFFF.toInt(), 0xFF7FFFFF.toInt(), 0xFF00A5A5.toInt(), 0xFF52A5A5.toInt(), 0xFF007F7F.toInt(), 0xFF3F7F7F.toInt(), 0xFF004C4C.toInt(), 0xFF264C4C.toInt(), 0xFF002626.toInt(), 0xFF135858.toInt(), 0xFF00BFFF.toInt(), 0xFF7FDFFF.toInt(), 0xFF007CA5.toInt(), 0xFF5291A5.toInt(),
        0xFF005F7F.toInt(), 0xFF3F6F7F.toInt(), 0xFF00394C.toInt(), 0xFF26427E.toInt(), 0xFF001C26.toInt(), 0xFF135858.toInt(), 0xFF007FFF.toInt(), 0xFF7FBFFF.toInt(), 0xFF0052A5.toInt(), 0xFF527CA5.toInt(), 0xFF003F7F.toInt(), 0xFF3F5F7F.toInt(), 0xFF00264C.toInt(), 0xFF26397E.toInt(), 0xFF001326.toInt(), 0xFF131C58.toInt(),
        0xFF003FFF.toInt(), 0xFF7F9FFF.toInt(), 0xFF0029A5.toInt(), 0xFF5267A5.toInt(), 0xFF001F7F.toInt(), 0xFF3F4F7F.toInt(), 0xFF00134C.toInt(), 0xFF262F7E.toInt(), 0xFF000926.toInt(), 0xFF131758.toInt(), 0xFF0000FF.toInt(), 0xFF7F7FFF.toInt(), 0xFF0000A5.toInt(), 0xFF5252A5.toInt(), 0xFF00007F.toInt(), 0xFF3F3F7F.toInt(),
        0xFF00004C.toInt(), 0xFF26267E.toInt(), 0xFF000026.toInt(), 0xFF131358.toInt(), 0xFF3F00FF.toInt(), 0xFF9F7FFF.toInt(), 0xFF2900A5.toInt(), 0xFF6752A5.toInt(), 0xFF1F007F.toInt(), 0xFF4F3F7F.toInt(), 0xFF13004C.toInt(), 0xFF2F267E.toInt(), 0xFF090026.toInt(), 0xFF171358.toInt(), 0xFF7F00FF.toInt(), 0xFFBF7FFF.toInt(),
        0xFF5200A5.toInt(), 0xFF7C52A5.toInt(), 0xFF3F007F.toInt(), 0xFF5F3F7F.toInt(), 0xFF26004C.toInt(), 0xFF39267E.toInt(), 0xFF130026.toInt(), 0xFF1C1358.toInt(), 0xFFBF00FF.toInt(), 0xFFDF7FFF.toInt(), 0xFF7C00A5.toInt(), 0xFF9152A5.toInt(), 0xFF5F007F.toInt(), 0xFF6F3F7F.toInt(), 0xFF39004C.toInt(), 0xFF42264C.toInt(),
        0xFF1C0026.toInt(), 0xFF581358.toInt(), 0xFFFF00FF.toInt(), 0xFFFF7FFF.toInt(), 0xFFA500A5.toInt(), 0xFFA552A5.toInt(), 0xFF7F007F.toInt(), 0xFF7F3F7F.toInt(), 0xFF4C004C.toInt(), 0xFF4C264C.toInt(), 0xFF260026.toInt(), 0xFF581358.toInt(), 0xFFFF00BF.toInt(), 0xFFFF7FDF.toInt(), 0xFFA5007C.toInt(), 0xFFA55291.toInt(),
        0xFF7F005F.toInt(), 0xFF7F3F6F.toInt(), 0xFF4C0039.toInt(), 0xFF4C2642.toInt(), 0xFF26001C.toInt(), 0xFF581358.toInt(), 0xFFFF007F.toInt(), 0xFFFF7FBF.toInt(), 0xFFA50052.toInt(), 0xFFA5527C.toInt(), 0xFF7F003F.toInt(), 0xFF7F3F5F.toInt(), 0xFF4C0026.toInt(), 0xFF4C2639.toInt(), 0xFF260013.toInt(), 0xFF58131C.toInt(),
        0xFFFF003F.toInt(), 0xFFFF7F9F.toInt(), 0xFFA50029.toInt(), 0xFFA55267.toInt(), 0xFF7F001F.toInt(), 0xFF7F3F4F.toInt(), 0xFF4C0013.toInt(), 0xFF4C262F.toInt(), 0xFF260009.toInt(), 0xFF581317.toInt(), 0xFF000000.toInt(), 0xFF656565.toInt(), 0xFF666666.toInt(), 0xFF999999.toInt(), 0xFFCCCCCC.toInt(), 0xFFFFFFFF.toInt(),
    )

    /**
     * Clamps the index into 0..lastIndex before reading, instead of letting the array throw. For
     * example, color(-5) reads index 0 and returns the first entry. color(100000) reads lastIndex
     * and returns the last entry. An in-range index such as 7 reads position 7 unchanged. The
     * clamped index lets an unexpected index silently return an edge color rather than fail, so
     * callers that need to detect bad input must check the range themselves.
     */
    fun color(index: Int): Int = colors[index.coerceIn(0, colors.lastIndex)]
}
