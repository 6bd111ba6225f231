/*
 * Tests the map screen against the StableMapView found in the view tree. Identification data
 * become an overlay, the GPS position is centred after the recentre button, and the style and
 * label toggle update the view and preferences. A second test checks that a refused permission
 * leaves no position. centrePixel renders the view into a bitmap and reads its middle pixel; the
 * tests treat a match with marker as the position marker sitting at the centre.
 */
package ci.mdt.mobile.ui.screens

import android.Manifest
import android.app.Application
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import androidx.activity.ComponentActivity
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import ci.mdt.mobile.MdtViewModel
import ci.mdt.mobile.cad.IdentificationPreferences
import ci.mdt.mobile.geo.GeoMath
import ci.mdt.mobile.map.StableMapView
import ci.mdt.mobile.model.IdentificationData
import ci.mdt.mobile.model.IdentificationLabel
import ci.mdt.mobile.model.MapStyle
import ci.mdt.mobile.model.Point2
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MapScreenTest {
    @get:Rule
    val compose = createAndroidComposeRule<ComponentActivity>()
    private val app = ApplicationProvider.getApplicationContext<Application>()
    /**
     * The position colour, RGB (25, 118, 210), compared with the pixel at the view's centre.
     */
    private val marker = Color.rgb(25, 118, 210)

    @Test
    fun gpsFixShowsPositionOverIdentificationAndRecentres() {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)
        // A 40 m lot in Abidjan (UTM 30N); the fix is 3 km north, outside the 1000 m frame.
        val c = GeoMath.latLonToUtmInZone(5.3364, -4.0267, 30)
        // Corners ±20 m around the UTM centre make a 40 m square.
        val lot = listOf(Point2(-20.0, -20.0), Point2(20.0, -20.0), Point2(20.0, 20.0), Point2(-20.0, 20.0))
            .map { Point2(c.easting + it.x, c.northing + it.y) }
        val vm = MdtViewModel(app)
        vm.createBlank("Carte")
        vm.updateIdentification(
            IdentificationData(
                lot = lot, center = Point2(c.easting, c.northing), circleRadius = 50.0, utmZone = 30, lotLabel = "12",
                labels = listOf(IdentificationLabel("12", Point2(c.easting, c.northing), role = "LOT")),
            ),
        )
        compose.setContent { MapScreen(vm, PaddingValues()) }
        shadowOf(app.getSystemService(LocationManager::class.java)).simulateLocation(
            Location(LocationManager.GPS_PROVIDER).apply { latitude = 5.3636; longitude = -4.0267; accuracy = 4f },
        )
        // Idling lets the listener deliver the fix before Compose settles.
        shadowOf(Looper.getMainLooper()).idle()
        compose.waitForIdle()

        val view = mapView(compose.activity.window.decorView)!!
        val overlay = view.identificationOverlay!!
        // The overlay holds latitude and longitude, so the lot's UTM centre must convert back to
        // 5.3364.
        assertEquals(5.3364, overlay.center.latitude, 1e-6)
        assertEquals(4, overlay.lot.size)
        assertEquals(listOf("12"), overlay.labels.map { it.text })
        assertEquals("Lot 12", overlay.label)
        // Before recentring, the view is framed on the lot, and the fix 3 km away is not at the
        // centre.
        assertNotEquals(marker, centrePixel(view))

        compose.onNodeWithText("◎").performClick()
        compose.waitForIdle()
        assertEquals(marker, centrePixel(view))

        compose.onNodeWithText("Plan").performClick()
        compose.waitForIdle()
        assertEquals(MapStyle.PLAN, view.style)

        // onNode fails unless exactly one node matches, so this is the only toggle: the lot/ilot
        // label switch. Turning it off empties the labels and stores false in
        // IdentificationPreferences.
        compose.onNode(isToggleable()).performClick()
        compose.waitForIdle()
        assertTrue(view.identificationOverlay!!.labels.isEmpty())
        assertFalse(IdentificationPreferences.showLotIlotLabels(app))
    }

    @Test
    fun refusedPermissionLeavesTheMapWithoutPosition() {
        // No permission is granted in this test.
        compose.setContent { MapScreen(MdtViewModel(app), PaddingValues()) }
        compose.waitForIdle()
        // Answers the request that the screen made through the activity, with every requested
        // permission denied.
        val request = shadowOf(compose.activity).lastRequestedPermission
        @Suppress("DEPRECATION")
        compose.activity.onRequestPermissionsResult(
            request.requestCode, request.requestedPermissions,
            IntArray(request.requestedPermissions.size) { PackageManager.PERMISSION_DENIED },
        )
        // A fix is still simulated, and the recentre below must not bring a marker to the centre.
        shadowOf(app.getSystemService(LocationManager::class.java)).simulateLocation(
            Location(LocationManager.GPS_PROVIDER).apply { latitude = 5.3364; longitude = -4.0267 },
        )
        shadowOf(Looper.getMainLooper()).idle()
        compose.onNodeWithText("◎").performClick()
        compose.waitForIdle()
        assertNotEquals(marker, centrePixel(mapView(compose.activity.window.decorView)!!))
    }

    /**
     * The view must already be laid out, since createBitmap throws on a zero width or height.
     * width/2 and height/2 pick the middle pixel.
     */
    private fun centrePixel(view: View): Int =
        Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
            .also { view.draw(Canvas(it)) }
            .getPixel(view.width / 2, view.height / 2)

    /**
     * Searches the tree depth first and returns the first StableMapView, or null if there is none.
     */
    private fun mapView(view: View): StableMapView? =
        view as? StableMapView ?: (view as? ViewGroup)?.let { group ->
            (0 until group.childCount).firstNotNullOfOrNull { mapView(group.getChildAt(it)) }
        }
}
