/*
 * Draws a StableMapView whose only cached tile is a z1 parent painted a different colour in each
 * quarter. Missing z2 tiles must be filled from the matching quarter of that parent, and a tile
 * whose parent is not cached must show the plain background colour.
 */
package ci.mdt.mobile.map

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.view.View.MeasureSpec
import androidx.test.core.app.ApplicationProvider
import ci.mdt.mobile.model.MapStyle
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class StableMapViewTest {
    @Test
    fun missingTileIsDrawnFromItsCachedParentsQuarter() {
        val view = StableMapView(ApplicationProvider.getApplicationContext())
        view.style = MapStyle.PLAN
        // Parent tile z1 (0,0): one colour per quarter.
        val parent = Bitmap.createBitmap(256, 256, Bitmap.Config.ARGB_8888)
        Canvas(parent).apply { clipRect(0, 0, 128, 128); drawColor(Color.RED) }
        Canvas(parent).apply { clipRect(128, 0, 256, 128); drawColor(Color.GREEN) }
        Canvas(parent).apply { clipRect(0, 128, 128, 256); drawColor(Color.BLUE) }
        Canvas(parent).apply { clipRect(128, 128, 256, 256); drawColor(Color.YELLOW) }
        view.tiles.put(MapTileSource.key(MapStyle.PLAN, false, 1, 0, 0), parent)

        // One tile is 256 times the display density in pixels, and the view is four tiles square.
        val tile = (256 * view.resources.displayMetrics.density).toInt()
        val size = 4 * tile
        view.measure(MeasureSpec.makeMeasureSpec(size, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(size, MeasureSpec.EXACTLY))
        view.layout(0, 0, size, size)
        // Zoom 2 centred on (0, 0): the z2 tiles (0..1, 0..1) of parent (0,0) fill the top-left quarter.
        view.centerOn(0.0, 0.0, zoom = 2.0)
        val out = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(out))

        val c = size / 2
        // c is the screen point for the centre, which sits on a z2 tile corner. Tile (1, 1) lies
        // one tile up and left of it and shows the parent's bottom-right quarter. Tile (0, 1) lies
        // two tiles left and shows bottom-left, and tile (1, 0) lies two tiles up and shows
        // top-right. Each sample is taken 8 px inside the tile.
        assertEquals(Color.YELLOW, out.getPixel(c - tile + 8, c - tile + 8))
        assertEquals(Color.BLUE, out.getPixel(c - 2 * tile + 8, c - tile + 8))
        assertEquals(Color.GREEN, out.getPixel(c - tile + 8, c - 2 * tile + 8))
        // Parent (1,1) is not cached: the background shows.
        assertEquals(Color.rgb(238, 236, 230), out.getPixel(c + 8, c + 8))
    }
}
