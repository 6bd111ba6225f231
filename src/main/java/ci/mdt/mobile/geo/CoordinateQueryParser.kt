/*
 * Turns a free-text coordinate query into a project point plus a readable label. parse tries
 * recognizers in a fixed order (MGRS, explicit UTM, DMS/DDM, hemisphere-lettered decimals, map-URL
 * patterns, labelled X/Y, then the first two bare numbers) and returns the first hit. Geographic
 * results are projected to UTM through GeoMath, and every UTM value goes through toCad, which
 * reprojects into the hint's zone and hemisphere and applies its axis swap.
 */
package ci.mdt.mobile.geo

import ci.mdt.mobile.model.Point2
import kotlin.math.pow

object CoordinateQueryParser {

    data class Result(
        val point: Point2,
        val description: String
    )

    /**
     * Returns null for blank input or when nothing matches. The order matters: "31N 430000
     * 4580000" would otherwise reach the bare-number fallback, where 31 is a valid latitude but
     * 430000 is not a longitude, giving XY 31, 430000.
     */
    fun parse(query: String, projectHint: UtmCoordinateHint?): Result? {
        val q = query.trim().replace('\u2212', '-')
        if (q.isBlank()) return null

        val compact = q.replace("\u00b0 ", "\u00b0").replace("' ", "'")

        parseMgrs(compact)?.let { (utm, label) ->
            return Result(toCad(utm, projectHint), label)
        }

        parseExplicitUtm(compact)?.let { (utm, label) ->
            return Result(toCad(utm, projectHint), label)
        }

        parseDmsOrDdm(compact)?.let { (lat, lon, label) ->
            return geographicToCad(lat, lon, projectHint, label)
        }

        parseDecimalHemisphere(compact)?.let { (lat, lon) ->
            return geographicToCad(lat, lon, projectHint, "WGS84 %.7f, %.7f".format(lat, lon))
        }

        parseGoogleLike(compact)?.let { (lat, lon) ->
            return geographicToCad(lat, lon, projectHint, "WGS84 %.7f, %.7f".format(lat, lon))
        }

        parseNamedXY(compact)?.let { (x, y) ->
            return Result(Point2(x, y), "XY %.3f, %.3f".format(x, y))
        }

        val nums = extractNumbers(compact)
        if (nums.size >= 2) {
            val a = nums[0]
            val b = nums[1]
            // "5.3 -4.0" becomes WGS84 latitude 5.3, longitude -4.0; "430000 4580000" fails this
            // range test and is kept as raw XY.
            if (a in -90.0..90.0 && b in -180.0..180.0) {
                return geographicToCad(a, b, projectHint, "WGS84 %.7f, %.7f".format(a, b))
            }
            // Filters out infinite values, which a very long digit run can parse to.
            if (kotlin.math.abs(a) <= Double.MAX_VALUE && kotlin.math.abs(b) <= Double.MAX_VALUE) {
                return Result(Point2(a, b), "XY %.3f, %.3f".format(a, b))
            }
        }

        return null
    }

    private fun geographicToCad(
        lat: Double,
        lon: Double,
        hint: UtmCoordinateHint?,
        label: String
    ): Result? {
        // Out-of-range coordinates, or a projection that throws or returns null, make the whole
        // result null.
        if (lat !in -90.0..90.0 || lon !in -180.0..180.0) return null
        val utm = when {
            // A valid hint zone forces projection into that zone even when the point lies in a
            // neighbouring one, so results share one grid.
            hint?.zone != null && hint.zone in 1..60 ->
                runCatching { GeoMath.latLonToUtmInZone(lat, lon, hint.zone) }.getOrNull()
            else -> GeoMath.latLonToUtmOrNull(lat, lon)
        } ?: return null
        return Result(toCad(utm, hint), label)
    }

    private fun toCad(u: Utm, hint: UtmCoordinateHint?): Point2 {
        // Without a usable hint zone, easting and northing pass through unchanged and the hint's
        // swapXY is ignored.
        if (hint == null || hint.zone !in 1..60) {
            return Point2(u.easting, u.northing)
        }
        // A different zone or hemisphere is bridged through latitude/longitude, not by shifting
        // the numbers.
        val utm = if (u.zone != hint.zone || u.northern != hint.northern) {
            val ll = GeoMath.utmToLatLon(u.easting, u.northing, u.zone, u.northern)
            GeoMath.latLonToUtmInZone(ll.latitude, ll.longitude, hint.zone)
        } else u

        return if (hint.swapXY) {
            Point2(utm.northing, utm.easting)
        } else {
            Point2(utm.easting, utm.northing)
        }
    }

    private fun parseNamedXY(q: String): Pair<Double, Double>? {
        // Both labels are required, e.g. "X=500000 Y=4500000" or "x: 12,5 y 3"; a comma decimal is
        // converted by num().
        val xOnly = Regex("""(?i)\bX\s*[:=]?\s*([+-]?\d+(?:[.,]\d+)?)""")
        val yOnly = Regex("""(?i)\bY\s*[:=]?\s*([+-]?\d+(?:[.,]\d+)?)""")
        val x = xOnly.find(q)?.groupValues?.get(1)?.num() ?: return null
        val y = yOnly.find(q)?.groupValues?.get(1)?.num() ?: return null
        return x to y
    }

    private fun parseExplicitUtm(q: String): Pair<Utm, String>? {
        // EPSG 326zz or 327zz gives zone zz and the hemisphere directly, e.g. "EPSG:32630" is zone
        // 30 north.
        val epsg = Regex("""(?i)EPSG\s*[:=]?\s*(326|327)(\d{2})""").find(q)
        val epsgZone = epsg?.groupValues?.get(2)?.toIntOrNull()
        val northernByEpsg = epsg?.groupValues?.get(1) == "326"

        // The zone may carry an N/S hemisphere letter or a latitude band letter.
        val zoneMatch = Regex("""(?i)(?:UTM\s*)?\b([1-5]?\d|60)\s*([C-HJ-NP-X]|[NS])?\b""").find(q)
        val zone = epsgZone ?: zoneMatch?.groupValues?.get(1)?.toIntOrNull() ?: return null
        if (zone !in 1..60) return null

        val hemi = zoneMatch?.groupValues?.getOrNull(2)?.uppercase().orEmpty()
        // EPSG overrides the letter; a band letter N or later means northern, and no letter
        // defaults to northern.
        val northern = epsg?.let { northernByEpsg }
            ?: when (hemi) {
                "S" -> false
                "N" -> true
                "" -> true
                else -> hemi[0] >= 'N'
            }

        // Removes the EPSG code, the word UTM and the zone token so their digits are not read as
        // easting or northing.
        val cleaned = q
            .replace(Regex("""(?i)EPSG\s*[:=]?\s*\d+"""), " ")
            .replace(Regex("""(?i)UTM"""), " ")
            .replace(Regex("""(?i)\b$zone\s*[C-HJ-NP-XNS]?\b"""), " ")
        val nums = extractNumbers(cleaned)
        if (nums.size < 2) return null
        val easting = nums[0]
        val northing = nums[1]
        // Values outside these plausible UTM ranges reject the whole match.
        if (easting !in 10_000.0..1_000_000.0 || northing !in 0.0..10_100_000.0) return null

        val utm = Utm(easting, northing, zone, northern)
        return utm to "UTM $zone${if (northern) "N" else "S"} · %.3f %.3f".format(easting, northing)
    }

    private fun parseDecimalHemisphere(q: String): Pair<Double, Double>? {
        // The leading-letter form ("N5.3 W4.0") is tried first, then the trailing form ("5.3N
        // 4.0W").
        val pairs = Regex("""(?i)([NSEW])\s*([+-]?\d{1,3}(?:[.,]\d+)?)""").findAll(q).toList()
        decodeHemisphere(pairs, coordIdx = 2, hemiIdx = 1)?.let { return it }

        val trailing = Regex("""(?i)([+-]?\d{1,3}(?:[.,]\d+)?)\s*([NSEW])""").findAll(q).toList()
        return decodeHemisphere(trailing, coordIdx = 1, hemiIdx = 2)
    }

    private fun decodeHemisphere(matches: List<MatchResult>, coordIdx: Int, hemiIdx: Int): Pair<Double, Double>? {
        var lat: Double? = null
        var lon: Double? = null
        for (m in matches) {
            // Later matches overwrite earlier ones; the sign always comes from the letter, never
            // from the number.
            val value = m.groupValues[coordIdx].num() ?: continue
            when (m.groupValues[hemiIdx].uppercase()[0]) {
                'N' -> lat = kotlin.math.abs(value)
                'S' -> lat = -kotlin.math.abs(value)
                'E' -> lon = kotlin.math.abs(value)
                'W' -> lon = -kotlin.math.abs(value)
            }
        }
        return if (lat != null && lon != null) lat!! to lon!! else null
    }

    private fun parseGoogleLike(q: String): Pair<Double, Double>? {
        // Matches "@lat,lon" in map URLs, then a query, q or ll parameter with a comma, encoded
        // %2C or whitespace between the values.
        Regex("""@([+-]?\d{1,2}(?:\.\d+)?),([+-]?\d{1,3}(?:\.\d+)?)""").find(q)?.let { m ->
            val lat = m.groupValues[1].toDoubleOrNull() ?: return null
            val lon = m.groupValues[2].toDoubleOrNull() ?: return null
            return lat to lon
        }
        Regex("""(?i)(?:query|q|ll)=([+-]?\d{1,2}(?:\.\d+)?)(?:,|%2C|\s)+([+-]?\d{1,3}(?:\.\d+)?)""").find(q)?.let { m ->
            val lat = m.groupValues[1].toDoubleOrNull() ?: return null
            val lon = m.groupValues[2].toDoubleOrNull() ?: return null
            return lat to lon
        }
        return null
    }

    private fun parseDmsOrDdm(q: String): Triple<Double, Double, String>? {
        // The lookbehinds stop a match from starting inside a longer number or a decimal fraction;
        // minutes and seconds are optional, covering DMS, DDM and plain degrees.
        val dms = Regex(
            """(?i)(?<!\d)(?<!\d[.,])(\d{1,3})(?:[°º\s]+)(\d{1,2}(?:[.,]\d+)?)?(?:['’′\s]+(\d{1,2}(?:[.,]\d+)?)?)?\s*[\"”″]?\s*([NSEW])"""
        )
        val matches = dms.findAll(q).toList()
        // Only the first two matches are used.
        if (matches.size < 2) return null

        fun decode(m: MatchResult): Pair<Double, Char> {
            val deg = m.groupValues[1].toDouble()
            val min = m.groupValues[2].numOrZero()
            val sec = m.groupValues[3].numOrZero()
            val hemi = m.groupValues[4].uppercase()[0]
            // "5°20'30\"N" gives 5 + 20/60 + 30/3600 = 5.3416667.
            val value = deg + min / 60.0 + sec / 3600.0
            val signed = if (hemi == 'S' || hemi == 'W') -value else value
            return signed to hemi
        }

        val a = decode(matches[0])
        val b = decode(matches[1])
        // Latitude comes from the first match if it is N or S, otherwise from the second;
        // longitude follows the same choice.
        val lat = when (a.second) {
            'N', 'S' -> a.first
            else -> b.first
        }
        val lon = when (a.second) {
            'E', 'W' -> a.first
            else -> b.first
        }
        if (lat !in -90.0..90.0 || lon !in -180.0..180.0) return null
        return Triple(lat, lon, "DMS/DDM %.7f, %.7f".format(lat, lon))
    }

    private fun parseMgrs(q: String): Pair<Utm, String>? {
        // Separators are stripped, so "31N DQ 12345 67890" becomes "31NDQ1234567890".
        val raw = q.uppercase().replace(Regex("""[^0-9A-Z]"""), "")
        val rx = Regex("""^([1-5]?\d|60)([C-HJ-NP-X])([A-HJ-NP-Z]{2})(\d{0,10})$""")
        val m = rx.matchEntire(raw) ?: return null
        val zone = m.groupValues[1].toInt()
        if (zone !in 1..60) return null
        val band = m.groupValues[2][0]
        val digraph = m.groupValues[3]
        val numericPart = m.groupValues[4]
        // Easting and northing digits must be equal in number.
        if (numericPart.length % 2 != 0) return null

        // The letter pattern repeats every six zones, and the column letters cycle every three.
        val pos = (zone - 1) % 6
        val setNum = pos + 1
        val letterSets = arrayOf("ABCDEFGH", "JKLMNPQR", "STUVWXYZ")
        val col = pos % 3
        val easting100kIndex = letterSets[col].indexOf(digraph[0])
        if (easting100kIndex < 0) return null
        // Zone 31 uses "ABCDEFGH", so column D (index 3) starts at easting 400,000.
        var easting = (easting100kIndex + 1) * 100_000.0

        val row20 = "ABCDEFGHJKLMNPQRSTUV"
        val nRow = row20.indexOf(digraph[1])
        if (nRow < 0) return null
        // Even-numbered sets start their row letters five rows later: row A reads as index 15.
        val rowIndex = if (setNum % 2 == 0) (nRow - 5 + 20) % 20 else nRow
        var northing = rowIndex * 100_000.0

        val digitsEach = numericPart.length / 2
        if (digitsEach > 0) {
            // Fewer digits mean coarser precision: three digits each give factor 100, so "123"
            // adds 12,300 m.
            val factor = 10.0.pow(5 - digitsEach)
            easting += numericPart.substring(0, digitsEach).toInt() * factor
            northing += numericPart.substring(digitsEach).toInt() * factor
        }

        val northern = band >= 'N'
        val latBands = "CDEFGHJKLMNPQRSTUVWX"
        val bandIdx = latBands.indexOf(band)
        if (bandIdx < 0) return null
        // The southern edge of the band is projected on the zone's central meridian, with latitude
        // capped at 83.9, as the lower bound for the northing.
        val s0 = -80.0 + bandIdx * 8.0
        val centralMeridian = -180.0 + (zone - 1) * 6.0 + 3.0
        val ref = runCatching {
            GeoMath.latLonToUtmInZone(s0.coerceAtMost(83.9), centralMeridian, zone).northing
        }.getOrNull() ?: return null
        // Lift the repeating 2000 km row cycle up to the southern edge of the latitude band
        var adjustedNorthing = northing
        // Ends at the smallest value northing + k·2,000,000 that is not below ref.
        while (adjustedNorthing + 1_000_000.0 < ref) adjustedNorthing += 2_000_000.0
        while (adjustedNorthing < ref) adjustedNorthing += 2_000_000.0
        if (!northern && adjustedNorthing < 8_000_000.0) adjustedNorthing += 0.0

        return Utm(easting, adjustedNorthing, zone, northern) to "MGRS $raw"
    }

    private fun extractNumbers(s: String): List<Double> {
        // A comma between digits becomes a decimal point only when one to six digits follow, so
        // "12,5" is 12.5 while "430000,4580000" stays two numbers.
        val clean = s.replace(Regex("""(?<=\d),(?=\d{1,6}(?:\D|$))"""), ".")
        return Regex("""[+-]?\d+(?:\.\d+)?""")
            .findAll(clean)
            .mapNotNull { it.value.toDoubleOrNull() }
            .toList()
    }

    private fun String.num(): Double? =
        replace(',', '.').toDoubleOrNull()

    /**
     * An empty optional minutes or seconds group counts as 0.
     */
    private fun String.numOrZero(): Double =
        replace(',', '.').ifBlank { "0" }.toDoubleOrNull() ?: 0.0
}
