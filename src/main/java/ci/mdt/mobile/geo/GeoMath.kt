/*
 * Converts between WGS 84 latitude/longitude and UTM coordinates, and measures the distance and
 * bearing between two points. utmZoneFor picks the zone for both the forward projection
 * (latLonToUtm) and the CRS description (detectLocalCrs). The inverse projection utmToLatLon backs
 * cadUtmToLatLon and the Ivory Coast inference. That inference tries both axis orders in zones 29
 * and 30, keeps the results that land inside a bounding box, and returns the best-scored one. The
 * object holds only ellipsoid constants, so calls share no mutable state.
 */
package ci.mdt.mobile.geo

import kotlin.math.abs
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.floor
import kotlin.math.pow
import kotlin.math.sin
import kotlin.math.sqrt
import kotlin.math.tan

object GeoMath {

    private const val WGS84_A = 6_378_137.0
    private const val WGS84_F = 1.0 / 298.257223563
    private const val UTM_K0 = 0.9996

    /**
     * Applies the haversine formula on a sphere whose radius is the WGS 84 semi-major axis;
     * returns the distance in metres first and the initial bearing in degrees second.
     */
    fun distanceBearing(
        lat1: Double,
        lon1: Double,
        lat2: Double,
        lon2: Double
    ): Pair<Double, Double> {
        val r = WGS84_A
        val p1 = Math.toRadians(lat1)
        val p2 = Math.toRadians(lat2)
        val dp = Math.toRadians(lat2 - lat1)
        val dl = Math.toRadians(lon2 - lon1)
        val a = sin(dp / 2.0).pow(2.0) + cos(p1) * cos(p2) * sin(dl / 2.0).pow(2.0)
        val distance = r * 2.0 * atan2(sqrt(a), sqrt(1.0 - a))
        val y = sin(dl) * cos(p2)
        val x = cos(p1) * sin(p2) - sin(p1) * cos(p2) * cos(dl)
        // atan2 yields -180..180, so adding 360 and taking the remainder maps the result into
        // 0..<360: -90 becomes 270.
        val bearing = (Math.toDegrees(atan2(y, x)) + 360.0) % 360.0
        return distance to bearing
    }

    fun utmZoneFor(latitude: Double, longitude: Double): Int {
        require(longitude in -180.0..180.0) { "Longitude invalide: $longitude" }

        // Six-degree bands start at -180: longitude -5.5 gives floor(174.5/6)+1 = 30, while 180
        // would give 61, hence the clamp to 60.
        var zone = (floor((longitude + 180.0) / 6.0).toInt() + 1).coerceIn(1, 60)

        // Exceptions widen zone 32 between latitudes 56 and 64, and from 72 to 84 replace zones
        // 32, 34 and 36 with neighbours; the upper bounds are excluded.
        if (latitude in 56.0..<64.0 && longitude in 3.0..<12.0) zone = 32
        if (latitude in 72.0..<84.0) {
            when (longitude) {
                in 0.0..<9.0 -> zone = 31
                in 9.0..<21.0 -> zone = 33
                in 21.0..<33.0 -> zone = 35
                in 33.0..<42.0 -> zone = 37
            }
        }

        return zone
    }

    fun utmEpsg(zone: Int, northern: Boolean): Int {
        require(zone in 1..60) { "Zone UTM invalide: $zone" }
        // Zone 30 north gives 32630 and zone 30 south gives 32730.
        return if (northern) 32_600 + zone else 32_700 + zone
    }

    fun detectLocalCrs(latitude: Double, longitude: Double): DetectedCrs {
        // Outside latitudes -80..84, geographic WGS 84 (4326) is returned with no zone or
        // hemisphere.
        if (!isUtmLatitude(latitude)) {
            return DetectedCrs(
                epsg = 4326,
                name = "WGS 84 géographique",
                shortName = "WGS 84"
            )
        }

        // A longitude outside -180..180 makes utmZoneFor throw; latitude 0 counts as northern.
        val zone = utmZoneFor(latitude, longitude)
        val northern = latitude >= 0.0
        val hemisphere = if (northern) "N" else "S"

        return DetectedCrs(
            epsg = utmEpsg(zone, northern),
            name = "WGS 84 / UTM zone $zone$hemisphere",
            shortName = "UTM $zone$hemisphere",
            zone = zone,
            northern = northern
        )
    }

    /**
     * Inférence locale de la zone UTM pour des coordonnées en Côte d'Ivoire :
     * x/y peuvent être inversés.
     */
    fun inferIvoryCoastUtm(
        x: Double,
        y: Double,
        preferredZone: Int? = null
    ): UtmCoordinateHint? {
        // NaN or infinite input yields null before any scoring.
        if (!x.isFinite() || !y.isFinite()) return null

        data class Candidate(val hint: UtmCoordinateHint, val score: Double)

        // The unswapped pair comes first, so it wins ties, because maxByOrNull keeps the first
        // maximum.
        val variants = listOf(
            false to (x to y),
            true to (y to x)
        )

        val candidates = mutableListOf<Candidate>()

        for ((swapped, xy) in variants) {
            val (e, n) = xy
            /**
             * Easting must lie in 100,000..900,000 and northing in 250,000..1,500,000 metres,
             * inclusive, before projecting.
             */
            if (e !in 100_000.0..900_000.0 || n !in 250_000.0..1_500_000.0) continue

            for (zone in intArrayOf(29, 30)) {
                // Any exception skips this zone, and positions outside latitude 3.7..11.4 or
                // longitude -9.3..-1.9 are dropped.
                val latLon = runCatching { utmToLatLon(e, n, zone, true) }.getOrNull() ?: continue
                if (latLon.latitude !in 3.7..11.4 || latLon.longitude !in -9.3..-1.9) continue

                // Example: an unswapped reading in the preferred zone that lands at 7.55, -5.55
                // scores 100+12+12+3+18 = 145. Each degree away from that point subtracts 0.12.
                var score = 100.0
                if (latLon.latitude in 4.2..10.9) score += 12.0
                if (latLon.longitude in -8.8..-2.35) score += 12.0
                if (!swapped) score += 3.0
                if (preferredZone == zone) score += 18.0

                // Favorise les positions proches du centre du pays
                val adjustedScore = score - abs(latLon.latitude - 7.55) * 0.12 - abs(latLon.longitude + 5.55) * 0.12

                candidates += Candidate(
                    hint = UtmCoordinateHint(
                        zone = zone,
                        northern = true,
                        swapXY = swapped,
                        confidence = 95,
                        reason = "coordonnées compatibles Côte d'Ivoire / UTM ${zone}N" +
                            if (swapped) " · axes X/Y inversés" else ""
                    ),
                    score = adjustedScore
                )
            }
        }

        // Every accepted candidate has confidence 95; the score only chooses among them.
        candidates.maxByOrNull { it.score }?.let { return it.hint }

        // Reached only when no candidate fell inside the box; with no valid preferred zone there
        // is no fallback.
        val zone = preferredZone?.takeIf { it in 1..60 } ?: return null

        // Checks raw ranges only, not the projected position; when both axes fit both ranges, the
        // unswapped reading wins.
        if (x in 100_000.0..900_000.0 && y in 250_000.0..1_500_000.0) {
            return UtmCoordinateHint(zone, true, false, 75, "repli local UTM ${zone}N")
        }

        if (y in 100_000.0..900_000.0 && x in 250_000.0..1_500_000.0) {
            return UtmCoordinateHint(zone, true, true, 70, "repli local UTM ${zone}N · axes X/Y inversés")
        }

        return null
    }

    fun cadUtmToLatLon(
        x: Double,
        y: Double,
        zone: Int,
        northern: Boolean,
        swapXY: Boolean
    ): LatLon {
        // With swapXY, x is read as the northing and y as the easting.
        return if (swapXY) {
            utmToLatLon(y, x, zone, northern)
        } else {
            utmToLatLon(x, y, zone, northern)
        }
    }

    fun latLonToUtmOrNull(lat: Double, lon: Double): Utm? {
        // Returns null, instead of throwing, for latitudes outside -80..84 or longitudes outside
        // -180..180.
        if (!isUtmLatitude(lat) || lon !in -180.0..180.0) return null
        return latLonToUtm(lat, lon)
    }
    fun latLonToUtm(lat: Double, lon: Double): Utm {
        require(isUtmLatitude(lat)) { "Latitude hors domaine UTM: $lat" }
        val zone = utmZoneFor(lat, lon)
        return latLonToUtmInZone(lat, lon, zone)
    }

    /**
     * The zone is used as given, even when utmZoneFor would pick another zone for this longitude.
     */
    fun latLonToUtmInZone(lat: Double, lon: Double, zone: Int): Utm {
        require(isUtmLatitude(lat)) { "Latitude hors domaine UTM: $lat" }
        require(zone in 1..60) { "Zone UTM invalide: $zone" }

        val a = WGS84_A
        val f = WGS84_F
        val e = sqrt(f * (2.0 - f))
        val e2 = e * e
        val ep2 = e2 / (1.0 - e2)
        // Zone 30 gives 29*6 - 180 + 3 = -3 degrees.
        val centralMeridian = Math.toRadians((zone - 1) * 6 - 180 + 3.0)
        val latRad = Math.toRadians(lat)
        val lonRad = Math.toRadians(lon)

        // n is the prime vertical radius, and aValue is the longitude offset scaled by
        // cos(latitude); m below is the meridian arc length from the equator.
        val n = a / sqrt(1.0 - e2 * sin(latRad).pow(2.0))
        val t = tan(latRad).pow(2.0)
        val c = ep2 * cos(latRad).pow(2.0)
        val aValue = cos(latRad) * (lonRad - centralMeridian)

        val m = a * (
            (1.0 - e2 / 4.0 - 3.0 * e.pow(4.0) / 64.0 - 5.0 * e.pow(6.0) / 256.0) * latRad -
                (3.0 * e2 / 8.0 + 3.0 * e.pow(4.0) / 32.0 + 45.0 * e.pow(6.0) / 1024.0) * sin(2.0 * latRad) +
                (15.0 * e.pow(4.0) / 256.0 + 45.0 * e.pow(6.0) / 1024.0) * sin(4.0 * latRad) -
                (35.0 * e.pow(6.0) / 3072.0) * sin(6.0 * latRad)
            )

        // The 500,000 m false easting puts the central meridian, where aValue is 0, at exactly
        // 500,000.
        val easting = (
            UTM_K0 * n * (
                aValue +
                    (1.0 - t + c) * aValue.pow(3.0) / 6.0 +
                    (5.0 - 18.0 * t + t.pow(2.0) + 72.0 * c - 58.0 * ep2) * aValue.pow(5.0) / 120.0
                )
            ) + 500_000.0

        var northing = UTM_K0 * (
            m + n * tan(latRad) * (
                aValue.pow(2.0) / 2.0 +
                    (5.0 - t + 9.0 * c + 4.0 * c.pow(2.0)) * aValue.pow(4.0) / 24.0 +
                    (61.0 - 58.0 * t + t.pow(2.0) + 600.0 * c - 330.0 * ep2) * aValue.pow(6.0) / 720.0
                )
            )

        // Southern latitudes get a 10,000,000 m false northing; latitude 0 yields northing 0 and
        // counts as northern.
        if (lat < 0.0) northing += 10_000_000.0
        return Utm(easting, northing, zone, lat >= 0.0)
    }

    fun utmToLatLon(easting: Double, northing: Double, zone: Int, northern: Boolean): LatLon {
        require(zone in 1..60) { "Zone UTM invalide: $zone" }

        val a = WGS84_A
        val f = WGS84_F
        val e2 = f * (2.0 - f)
        val ep2 = e2 / (1.0 - e2)
        val e1 = (1.0 - sqrt(1.0 - e2)) / (1.0 + sqrt(1.0 - e2))

        val x = easting - 500_000.0
        // Only the hemisphere flag decides whether the false northing is removed; the ranges of
        // the inputs are not checked.
        val y = if (northern) northing else northing - 10_000_000.0
        val m = y / UTM_K0
        val mu = m / (a * (1.0 - e2 / 4.0 - 3.0 * e2.pow(2.0) / 64.0 - 5.0 * e2.pow(3.0) / 256.0))

        // phi1 is the footpoint latitude, the latitude whose meridian arc equals m, found by a
        // series in mu and e1.
        val phi1 = mu +
            (3.0 * e1 / 2.0 - 27.0 * e1.pow(3.0) / 32.0) * sin(2.0 * mu) +
            (21.0 * e1.pow(2.0) / 16.0 - 55.0 * e1.pow(4.0) / 32.0) * sin(4.0 * mu) +
            (151.0 * e1.pow(3.0) / 96.0) * sin(6.0 * mu) +
            (1097.0 * e1.pow(4.0) / 512.0) * sin(8.0 * mu)

        val sinPhi1 = sin(phi1)
        val cosPhi1 = cos(phi1)
        val tanPhi1 = tan(phi1)
        val n1 = a / sqrt(1.0 - e2 * sinPhi1 * sinPhi1)
        val r1 = a * (1.0 - e2) / (1.0 - e2 * sinPhi1 * sinPhi1).pow(1.5)
        val c1 = ep2 * cosPhi1 * cosPhi1
        val t1 = tanPhi1 * tanPhi1
        // d is the easting offset scaled by the prime vertical radius at the footpoint; the
        // latitude and longitude corrections below are series in d.
        val d = x / (n1 * UTM_K0)

        val latMinusProjectedOrigin = d.pow(2.0) / 2.0 -
            (5.0 + 3.0 * t1 + 10.0 * c1 - 4.0 * c1.pow(2.0) - 9.0 * ep2) * d.pow(4.0) / 24.0

        val lonMinusCentralMeridian = (
            d - (1.0 + 2.0 * t1 + c1) * d.pow(3.0) / 6.0 +
                (
                    5.0 -
                        2.0 * c1 +
                        28.0 * t1 -
                        3.0 * c1.pow(2.0) +
                        8.0 * ep2 +
                        24.0 * t1.pow(2.0)
                    ) * d.pow(5.0) / 120.0
            ) / cosPhi1

        val phi = phi1 - (n1 * tanPhi1 / r1) * (
            latMinusProjectedOrigin +
                (
                    61.0 +
                        90.0 * t1 +
                        298.0 * c1 +
                        45.0 * t1.pow(2.0) -
                        252.0 * ep2 -
                        3.0 * c1.pow(2.0)
                    ) * d.pow(6.0) / 720.0
            )

        // Uses the same central-meridian formula as latLonToUtmInZone, so the two functions
        // approximately invert each other within one zone.
        val lambda = Math.toRadians((zone - 1) * 6 - 180 + 3.0) + lonMinusCentralMeridian
        return LatLon(Math.toDegrees(phi), Math.toDegrees(lambda))
    }

    /**
     * Both bounds are inclusive.
     */
    fun isUtmLatitude(latitude: Double): Boolean = latitude in -80.0..84.0
}
