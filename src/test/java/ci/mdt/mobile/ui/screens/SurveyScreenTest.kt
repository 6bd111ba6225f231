/*
 * Composes the survey screen with location permissions granted, feeds it simulated GPS fixes
 * through the shadow location manager, and checks what it records: averaged points saved as B01
 * and B02, a validate button that waits for a fix, and the projection toggle between UTM and WGS
 * 84 lines. The last test calls the averaging function directly. Each fix is pushed one second
 * after the previous one, and then the main looper and composition are drained so the screen has
 * handled it before the next assertion.
 */
package ci.mdt.mobile.ui.screens

import android.Manifest
import android.app.Application
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import android.os.SystemClock
import androidx.activity.ComponentActivity
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.core.app.ApplicationProvider
import ci.mdt.mobile.MdtViewModel
import ci.mdt.mobile.geo.GeoMath
import ci.mdt.mobile.ui.theme.MdtTheme
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class SurveyScreenTest {
    @get:Rule
    val compose = createAndroidComposeRule<ComponentActivity>()

    private val app = ApplicationProvider.getApplicationContext<Application>()

    private fun openSurvey(): MdtViewModel {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
        val vm = MdtViewModel(app)
        vm.createBlank("Levé Abidjan")
        compose.setContent { MdtTheme { SurveyScreen(vm, onBack = {}, onOpenPoints = {}) } }
        return vm
    }

    // One fix a second: the location manager drops fixes that come faster than the request asks.
    private fun fix(latitude: Double, longitude: Double, accuracy: Float, altitude: Double? = null) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        shadowOf(app.getSystemService(LocationManager::class.java)).simulateLocation(
            Location(LocationManager.GPS_PROVIDER).apply {
                this.latitude = latitude
                this.longitude = longitude
                this.accuracy = accuracy
                altitude?.let { this.altitude = it }
                // Each fix is stamped with the current wall-clock and elapsed-realtime clocks.
                time = System.currentTimeMillis()
                elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos()
            },
        )
        // The fix reaches the screen through the main looper, and recomposition follows it.
        shadowOf(Looper.getMainLooper()).idle()
        compose.waitForIdle()
    }

    @Test
    fun averagedFixesAreRecordedAsB01ThenB02InTheProject() {
        val vm = openSurvey()
        compose.onNodeWithText("DÉMARRER LA MOYENNE").performScrollTo().performClick()
        // Three fixes: latitudes average to 5.3402, longitudes to -4.0202 and accuracies to (2 + 4
        // + 3) / 3 = 3; only the first and third carry an altitude, which averages to (20 + 22) /
        // 2 = 21.
        fix(5.3400, -4.0200, 2f, 20.0)
        fix(5.3402, -4.0202, 4f)
        fix(5.3404, -4.0204, 3f, 22.0)
        compose.onNodeWithText("3 lecture(s) moyennée(s)").assertExists()
        compose.onNodeWithText("VALIDER B01").performScrollTo().performClick()

        // B02 is validated after a single fix, so averaging starts afresh once B01 is validated:
        // it gets one horizontal reading.
        fix(5.3500, -4.0300, 1.5f)
        compose.onNodeWithText("VALIDER B02").performScrollTo().performClick()
        compose.onNodeWithText("2 point(s) enregistré(s) · dernier B02").assertExists()

        // The project is saved 180 ms after the last change, off the main thread.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        compose.waitUntil(5_000) { vm.projectStore().load(vm.current.value!!.id)?.bornes?.size == 2 }
        val saved = vm.projectStore().load(vm.current.value!!.id)!!.bornes
        assertEquals(listOf(1, 2), saved.map { it.id })
        val b01 = saved[0]
        assertEquals(5.3402, b01.latitude!!, 1e-9)
        assertEquals(-4.0202, b01.longitude!!, 1e-9)
        // The expected easting and northing are recomputed from the averaged position, in zone 30
        // for longitude -4.0202.
        val utm = GeoMath.latLonToUtm(5.3402, -4.0202)
        assertEquals(utm.easting, b01.x, 1e-6)
        assertEquals(utm.northing, b01.y, 1e-6)
        assertEquals(30, b01.utmZone)
        assertEquals(3f, b01.accuracyH!!, 1e-6f)
        assertEquals(21.0, b01.ellipsoidAltitude!!, 1e-9)
        // There are three horizontal readings, but only the two fixes with an altitude count
        // vertically.
        assertEquals(3 to 2, b01.readingsH to b01.readingsV)
        assertEquals(5.35, saved[1].latitude!!, 1e-9)
        assertEquals(1, saved[1].readingsH)
    }

    @Test
    fun validationWaitsForAFixAndProjectionChoosesTheLines() {
        openSurvey()
        compose.onNodeWithText("VALIDER B01").assertIsNotEnabled()
        // A single 7.5 m fix is enough to enable validation.
        fix(5.3400, -4.0200, 7.5f)
        compose.onNodeWithText("VALIDER B01").assertIsEnabled()
        compose.onNodeWithText("UTM 30N · EPSG:32630").assertExists()
        compose.onNodeWithText("Lat.", substring = true).assertExists()
        // Switching to WGS 84 replaces the UTM line with latitude and longitude lines; switching
        // back reverses it.
        compose.onNodeWithText("WGS 84").performClick()
        compose.onNodeWithText("UTM 30N · EPSG:32630").assertDoesNotExist()
        compose.onNodeWithText("UTM").performClick()
        compose.onNodeWithText("Lat.", substring = true).assertDoesNotExist()
        compose.onNodeWithText("UTM 30N · EPSG:32630").assertExists()
    }

    @Test
    fun averagingTakesEachValueFromTheSamplesThatHaveIt() {
        // Both samples carry the same UTM value, yet the averaged UTM matches the mean position
        // (5.1, -4.1), so it is recomputed from the mean rather than averaged.
        val utm = GeoMath.latLonToUtm(5.0, -4.0)
        val samples = listOf(
            PrecisionSample(5.0, -4.0, utm, null, 10.0, 2f, null, 1),
            PrecisionSample(5.2, -4.2, utm, 30.0, null, null, 4f, 2),
        )
        val p = averagePrecisionSamples(samples)!!
        assertEquals(5.1, p.latitude, 1e-12)
        assertEquals(-4.1, p.longitude, 1e-12)
        assertEquals(GeoMath.latLonToUtm(5.1, -4.1).easting, p.utm.easting, 1e-6)
        // Each optional value comes from the one sample that has it, because nulls are left out of
        // its mean.
        assertEquals(listOf(30.0, 10.0), listOf(p.ellipsoidAltitude, p.mslAltitude))
        assertEquals(listOf(2f, 4f), listOf(p.accuracyH, p.accuracyV))
        assertEquals(2 to 1, p.readingsH to p.readingsV)
        // An empty sample list yields null, not a point.
        assertNull(averagePrecisionSamples(emptyList()))
    }
}
