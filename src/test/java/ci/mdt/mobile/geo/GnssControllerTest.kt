/*
 * Grants fine location permission, starts GnssController, and pushes a simulated GPS fix and a
 * GNSS status with three satellites through Robolectric's LocationManager shadow. Once the main
 * looper has run, the controller's state must hold the fix values and per-constellation satellite
 * counts. After stop, the state must keep the last snapshot and ignore later fixes.
 */
package ci.mdt.mobile.geo

import android.Manifest
import android.app.Application
import android.location.GnssStatus
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class GnssControllerTest {
    private val context = ApplicationProvider.getApplicationContext<Application>()
    private val locationManager = context.getSystemService(LocationManager::class.java)

    /**
     * Only the latitude varies between calls, so the fix sent after stop can be told apart from
     * the first.
     */
    private fun fix(latitude: Double) = Location(LocationManager.GPS_PROVIDER).apply {
        this.latitude = latitude
        longitude = -4.0267
        altitude = 12.5
        accuracy = 3.5f
        time = 1_700_000_000_000L
    }

    @Test
    fun gpsFixAndSatellitesReachStateUntilStopped() {
        // The permission is granted before GnssController is created and started.
        shadowOf(context).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        val gnss = GnssController(context)
        gnss.start()
        shadowOf(locationManager).simulateLocation(fix(5.3364))
        shadowOf(locationManager).simulateGnssStatus(
            GnssStatus.Builder()
                .addSatellite(GnssStatus.CONSTELLATION_GPS, 5, 40f, 30f, 120f, true, true, true, false, 0f, false, 0f)
                .addSatellite(GnssStatus.CONSTELLATION_GLONASS, 7, 35f, 20f, 60f, true, true, false, false, 0f, false, 0f)
                .addSatellite(GnssStatus.CONSTELLATION_GALILEO, 11, 30f, 50f, 200f, true, true, true, false, 0f, false, 0f)
                .build()
        )
        // Idling runs the callbacks posted to the main looper before state is read.
        shadowOf(Looper.getMainLooper()).idle()

        val state = gnss.state.value
        assertEquals(5.3364, state.latitude!!, 0.0)
        assertEquals(-4.0267, state.longitude!!, 0.0)
        assertEquals(12.5, state.altitude!!, 0.0)
        assertEquals(3.5f, state.accuracyH)
        assertEquals(LocationManager.GPS_PROVIDER, state.provider)
        assertEquals(1_700_000_000_000L, state.timestamp)
        // The eighth argument of addSatellite is usedInFix. It is true for the GPS and Galileo
        // satellites and false for GLONASS, which gives 2 used in total and 0 GLONASS used.
        assertEquals(listOf(3, 2, 1, 1, 1, 0, 1, 1), with(state) {
            listOf(satellites, usedSatellites, gpsSatellites, gpsUsed, glonassSatellites, glonassUsed, galileoSatellites, galileoUsed)
        })

        // After stop the last snapshot stays and new fixes no longer arrive.
        gnss.stop()
        shadowOf(locationManager).simulateLocation(fix(6.0))
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(5.3364, gnss.state.value.latitude!!, 0.0)
    }
}
