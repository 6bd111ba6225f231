/*
 * Checks guidance toward a chosen borne. The test grants location permissions, gives the project
 * two bornes, selects B02, and feeds GPS fixes through the shadow LocationManager. fix idles the
 * main looper before and after each simulated location, so the screen's listener and recomposition
 * run before any assertion. A fix 10 m west must read 10.00 m at 90.0° with no tone. A fix 1.5 m
 * north must show arrival, play one tone once the clock advances, and start a vibration.
 */
package ci.mdt.mobile.ui.screens

import android.Manifest
import android.app.Application
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import android.os.SystemClock
import android.os.Vibrator
import androidx.activity.ComponentActivity
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import ci.mdt.mobile.MdtViewModel
import ci.mdt.mobile.geo.GeoMath
import ci.mdt.mobile.model.Borne
import ci.mdt.mobile.ui.theme.MdtTheme
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToneGenerator

@RunWith(RobolectricTestRunner::class)
class DriverScreenTest {
    @get:Rule
    val compose = createAndroidComposeRule<ComponentActivity>()

    private val app = ApplicationProvider.getApplicationContext<Application>()

    /**
     * The one-second idle lets time pass between fixes. Each fix carries 1 m accuracy and the
     * current wall-clock and elapsed-realtime times.
     */
    private fun fix(latitude: Double, longitude: Double) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        shadowOf(app.getSystemService(LocationManager::class.java)).simulateLocation(
            Location(LocationManager.GPS_PROVIDER).apply {
                this.latitude = latitude
                this.longitude = longitude
                accuracy = 1f
                time = System.currentTimeMillis()
                elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos()
            },
        )
        shadowOf(Looper.getMainLooper()).idle()
        compose.waitForIdle()
    }

    @Test
    fun guidesToTheChosenBorneAndSignalsArrivalWithinTwoMetres() {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
        val vm = MdtViewModel(app)
        vm.createBlank("Implantation")
        // B02 has only UTM coordinates, so its guidance is planar in zone 30.
        val utm = GeoMath.latLonToUtm(5.3500, -4.0000)
        // Borne 1 is given only latitude and longitude, with zero easting and northing.
        vm.updateBornes(listOf(Borne(1, 0.0, 0.0, latitude = 5.3400, longitude = -4.0200), Borne(2, utm.easting, utm.northing, 30, true)))
        compose.setContent { MdtTheme { DriverScreen(vm, onBack = {}) } }
        compose.onNodeWithText("B02").performClick()
        compose.onNodeWithText("CIBLE B02").assertExists()

        // Moving 10 m west in easting puts the borne due east of the fix, hence the expected 10.00
        // m at azimuth 90.0°.
        val tenMetresWest = GeoMath.utmToLatLon(utm.easting - 10.0, utm.northing, 30, true)
        fix(tenMetresWest.latitude, tenMetresWest.longitude)
        compose.onNodeWithText("Distance  10.00 m").assertExists()
        compose.onNodeWithText("Azimut  90.0°").assertExists()
        compose.onNodeWithText("Approchez à moins de 2 m de la borne.").assertExists()
        assertTrue(ShadowToneGenerator.getPlayedTones().isEmpty())

        // 1.5 m north of the borne is inside the 2 m arrival radius named on screen.
        val close = GeoMath.utmToLatLon(utm.easting, utm.northing + 1.5, 30, true)
        fix(close.latitude, close.longitude)
        compose.onNodeWithText("ARRIVÉ SUR B02").assertExists()
        // The tone is checked only after the Compose clock moves one second forward.
        compose.mainClock.advanceTimeBy(1_000)
        assertEquals(1, ShadowToneGenerator.getPlayedTones().size)
        assertFalse(shadowOf(app.getSystemService(Vibrator::class.java)).pattern.isEmpty())
    }
}
