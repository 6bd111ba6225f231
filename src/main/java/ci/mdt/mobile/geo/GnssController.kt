/*
 * Tracks the device position and satellite visibility and publishes both as one GnssSnapshot
 * StateFlow. start() subscribes to fused location updates and, only when fine location permission
 * is granted, to platform GNSS status updates; stop() removes both. Each callback copies the
 * current snapshot and replaces only its own fields, so location data and satellite counts from
 * the two sources build up in the same value. Both callbacks are delivered on the main thread, so
 * their read-copy-write updates do not interleave. The started flag makes repeated start() or
 * stop() calls do nothing.
 */
package ci.mdt.mobile.geo

import android.Manifest
import android.annotation.SuppressLint
import android.content.Context
import android.content.pm.PackageManager
import android.location.GnssStatus
import android.location.LocationManager
import android.os.Build
import android.os.Looper
import ci.mdt.mobile.model.GnssSnapshot
import com.google.android.gms.location.LocationCallback
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationResult
import com.google.android.gms.location.LocationServices
import com.google.android.gms.location.Priority
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

class GnssController(private val context: Context) {

    private val fused = LocationServices.getFusedLocationProviderClient(context)
    private val locationManager = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager

    /**
     * Holds the latest merged snapshot and keeps the GnssSnapshot defaults until the first
     * callback arrives.
     */
    private val _state = MutableStateFlow(GnssSnapshot())
    val state: StateFlow<GnssSnapshot> = _state.asStateFlow()

    /**
     * Set only after both subscriptions have been requested, and cleared only after both have been
     * removed.
     */
    private var started = false

    private val locationCallback = object : LocationCallback() {
        override fun onLocationResult(result: LocationResult) {
            // A result with no last location leaves the snapshot unchanged.
            val location = result.lastLocation ?: return

            // Each optional measurement becomes null when the Location lacks it, so consumers can
            // tell a missing value from zero.
            val verticalAccuracy = if (location.hasVerticalAccuracy()) {
                location.verticalAccuracyMeters
            } else {
                null
            }

            // Mean-sea-level altitude exists only from API 34, so older devices always report null
            // here.
            val mslAltitude = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                if (location.hasMslAltitude()) location.mslAltitudeMeters else null
            } else {
                null
            }

            // Copying keeps the satellite fields written by the GNSS status callback.
            _state.value = _state.value.copy(
                latitude = location.latitude,
                longitude = location.longitude,
                altitude = if (location.hasAltitude()) location.altitude else null,
                mslAltitude = mslAltitude,
                accuracyH = if (location.hasAccuracy()) location.accuracy else null,
                accuracyV = verticalAccuracy,
                speedMps = if (location.hasSpeed()) location.speed else null,
                bearing = if (location.hasBearing()) location.bearing else null,
                provider = location.provider ?: "",
                timestamp = location.time
            )
        }
    }

    private val gnssStatusCallback = object : GnssStatus.Callback() {
        override fun onSatelliteStatusChanged(status: GnssStatus) {
            // The total counts every reported satellite, including constellations not matched
            // below; for example, 10 satellites with 4 GPS and 2 SBAS give satellites 10 and
            // gpsSatellites 4, and the 2 SBAS appear in no per-constellation count.
            var total = status.satelliteCount
            var used = 0

            var c1 = 0
            var c1Used = 0
            var c3 = 0
            var c3Used = 0
            var c5 = 0
            var c5Used = 0
            var c6 = 0
            var c6Used = 0

            for (index in 0 until total) {
                val usedInFix = status.usedInFix(index)
                if (usedInFix) used++

                when (status.getConstellationType(index)) {
                    GnssStatus.CONSTELLATION_GPS -> {
                        c1++
                        if (usedInFix) c1Used++
                    }
                    GnssStatus.CONSTELLATION_GALILEO -> {
                        c6++
                        if (usedInFix) c6Used++
                    }
                    GnssStatus.CONSTELLATION_GLONASS -> {
                        c3++
                        if (usedInFix) c3Used++
                    }
                    GnssStatus.CONSTELLATION_BEIDOU -> {
                        c5++
                        if (usedInFix) c5Used++
                    }
                }
            }

            // Copying keeps the location fields written by the fused callback.
            _state.value = _state.value.copy(
                satellites = total,
                usedSatellites = used,
                gpsSatellites = c1,
                gpsUsed = c1Used,
                glonassSatellites = c3,
                glonassUsed = c3Used,
                beidouSatellites = c5,
                beidouUsed = c5Used,
                galileoSatellites = c6,
                galileoUsed = c6Used
            )
        }
    }

    @SuppressLint("MissingPermission")
    fun start() {
        if (started) return

        // Asks for updates about every 700 ms and accepts them as often as every 250 ms, without
        // waiting for an accurate first fix.
        val request = LocationRequest.Builder(Priority.PRIORITY_HIGH_ACCURACY, 700L)
            .setMinUpdateIntervalMillis(250L)
            .setWaitForAccurateLocation(false)
            .build()

        fused.requestLocationUpdates(request, locationCallback, Looper.getMainLooper())

        // Without fine location permission no status callback is registered, so the satellite
        // fields keep their previous values.
        if (context.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) ==
            PackageManager.PERMISSION_GRANTED
        ) {
            locationManager.registerGnssStatusCallback(
                context.mainExecutor,
                gnssStatusCallback
            )
        }
        started = true
    }

    fun stop() {
        if (!started) return

        fused.removeLocationUpdates(locationCallback)

        // Wrapped because the status callback may never have been registered if permission was
        // missing when start() ran.
        runCatching {
            locationManager.unregisterGnssStatusCallback(gnssStatusCallback)
        }
        started = false
    }
}
