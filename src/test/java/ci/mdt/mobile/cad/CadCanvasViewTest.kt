/*
 * Tests CadCanvasView and CadNativeWorkspaceView under Robolectric. Each view is laid out at a
 * fixed size, rendered to a bitmap and fed synthetic taps. sceneOf always holds a visible red
 * layer A and a hidden green layer B, so pixel colours show which layers were drawn. Taps arrive
 * through dispatchTouchEvent as a down/up pair. Callbacks such as onCoordinate, onSketchCreate,
 * onSceneDelete and onLotSelection collect what the view reports into lists that the assertions
 * read.
 */
package ci.mdt.mobile.cad

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import androidx.test.core.app.ApplicationProvider
import ci.mdt.mobile.model.CadMode
import ci.mdt.mobile.model.DrawTool
import ci.mdt.mobile.model.Point2
import ci.mdt.mobile.model.SketchEntity
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class CadCanvasViewTest {
    private val context = ApplicationProvider.getApplicationContext<android.content.Context>()

    /**
     * The handle defaults to empty; only tests that check which entity was reported pass one.
     */
    private fun line(layer: String, a: Point2, b: Point2, handle: String = "") = CadEntity.Line(layer, null, handle, a, b)

    private fun sceneOf(vararg entities: CadEntity) = CadScene(
        layers = linkedMapOf(
            "A" to CadLayer("A", color = Color.RED),
            "B" to CadLayer("B", color = Color.GREEN, visible = false),
        ),
        entities = entities.toMutableList(),
    )

    /**
     * Measures and lays out the view at exactly w × h pixels, so drawing and fitting have a real
     * size to work with.
     */
    private fun <T : View> T.laidOut(w: Int = 200, h: Int = 200): T = apply {
        measure(View.MeasureSpec.makeMeasureSpec(w, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(h, View.MeasureSpec.EXACTLY))
        layout(0, 0, w, h)
    }

    /**
     * Draws the view into a new ARGB bitmap of the view's own size.
     */
    private fun View.render(): Bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).also { draw(Canvas(it)) }

    /** True when some pixel of the column x between rows y0..y1 passes the test. */
    private fun Bitmap.anyIn(x: Int, y0: Int, y1: Int, test: (Int) -> Boolean) = (y0..y1).any { test(getPixel(x, it)) }

    /**
     * A down, then an up 50 ms later at the same point with no movement, so the view receives a
     * tap rather than a drag.
     */
    private fun tap(view: View, x: Float, y: Float) {
        val t = SystemClock.uptimeMillis()
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0))
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0))
    }

    @Test
    fun drawsLinesAndSolidHatchesOfVisibleLayersOnly() {
        val hatch = CadEntity.Polyline(
            "A", Color.BLUE, "H1", listOf(Point2(60.0, 20.0), Point2(90.0, 20.0), Point2(90.0, 40.0), Point2(60.0, 40.0)), true,
            CadEntityStyle(sourceType = "SOLID", sourceLayer = "A"),
        )
        val view = CadCanvasView(context).laidOut()
        view.scene = sceneOf(line("A", Point2(0.0, 0.0), Point2(100.0, 0.0)), line("B", Point2(50.0, -50.0), Point2(50.0, 50.0)), hatch)
        // A 100 × 100 world in 200 × 200 pixels with no margin gives scale 2 about (50, 0), with y
        // growing upward. For example, world y = −50 is row 200.
        view.fitWorldBounds(0.0, -50.0, 100.0, 50.0, 0.0)
        val bitmap = view.render()
        // Scale 2 around (50, 0): world y = 0 is row 100, world x = 50 is column 100.
        assertTrue(bitmap.anyIn(50, 98, 102) { Color.red(it) > 100 && Color.green(it) < 40 })
        // Layer B is hidden, so its vertical line at column 100 leaves no green anywhere on rows
        // 20 to 80.
        assertFalse(bitmap.anyIn(100, 20, 80) { Color.green(it) > 100 })
        // Pixel (150, 40) is world (75, 30), inside the solid hatch, which fills with the entity's
        // own blue.
        assertEquals(Color.BLUE, bitmap.getPixel(150, 40))
        // Pixel (20, 20) is world (10, 40), outside every entity, so it shows the canvas
        // background.
        assertEquals(Color.rgb(6, 20, 31), bitmap.getPixel(20, 20))
    }

    @Test
    fun fitsExtentsOnceLaidOutAndSnapsMeasureTapsToEndpoints() {
        val view = CadCanvasView(context)
        // Set before layout: the fit waits for the view's size.
        view.scene = sceneOf(line("A", Point2(1000.0, 2000.0), Point2(1100.0, 2000.0)))
        // The fit waiting since the scene was set happens here, once the view has a size.
        view.laidOut(400, 200)
        // 24 px margins (density 1): 352 px for 100 units.
        assertArrayEquals(doubleArrayOf(1050.0, 2000.0, 3.52, 200.0, 100.0), view.viewportSnapshot(), 1e-9)
        val points = ArrayList<Point2>()
        view.mode = CadMode.MEASURE
        view.onCoordinate = { points += it }
        // The endpoint (1000, 2000) sits at column 24 and row 100. A tap six pixels right and six
        // down still reports that endpoint, so the measurement snapped to it.
        tap(view, 30f, 106f)
        assertEquals(listOf(Point2(1000.0, 2000.0)), points)
        // Even after a restored viewport, a new scene is fitted again, so the first value becomes
        // 5, the new line's midpoint.
        view.restoreViewport(0.0, 0.0, 2.0)
        view.scene = sceneOf(line("A", Point2(0.0, 0.0), Point2(10.0, 0.0)))
        assertEquals(5.0, view.viewportSnapshot()[0], 1e-9)
        // This keeps the next scene from being fitted, so the first value stays 5 instead of
        // moving to 550.
        view.preserveViewportForNextScene()
        view.scene = sceneOf(line("A", Point2(500.0, 0.0), Point2(600.0, 0.0)))
        assertEquals(5.0, view.viewportSnapshot()[0], 1e-9)
    }

    @Test
    fun drawingTapsBuildSketchesWithDraftUndoAndDeleteReportsTheEntity() {
        val target = line("A", Point2(0.0, -40.0), Point2(100.0, -40.0), "L9")
        val view = CadCanvasView(context).laidOut()
        view.scene = sceneOf(line("A", Point2(0.0, 0.0), Point2(100.0, 0.0)), target)
        view.fitWorldBounds(0.0, -50.0, 100.0, 50.0, 0.0)
        val created = ArrayList<SketchEntity>()
        view.onSketchCreate = { created += it }
        view.objectSnapEnabled = false
        // With snapping off, taps land on their exact world points. Here (20, 20) is world (10,
        // 40) and (180, 60) is world (90, 20).
        view.mode = CadMode.DRAW
        view.drawTool = DrawTool.POLYGON
        tap(view, 20f, 20f); tap(view, 180f, 20f); tap(view, 180f, 60f)
        // Undo removes the third draft point, leaving two. Redo restores it, and a second redo has
        // nothing left to restore.
        assertTrue(view.undoCurrent())
        assertEquals(2, view.draftPointsSnapshot().size)
        assertTrue(view.redoCurrent())
        assertFalse(view.redoCurrent())
        // Finishing emits one POLYGON sketch with the three tapped points. No draft remains
        // afterwards, so undo returns false.
        assertTrue(view.finishCurrent())
        assertEquals("POLYGON", created.single().type)
        assertEquals(listOf(Point2(10.0, 40.0), Point2(90.0, 40.0), Point2(90.0, 20.0)), created.single().points)
        assertFalse(view.undoCurrent())

        view.drawTool = DrawTool.LINE
        // With the LINE tool, two taps are enough for a LINE sketch to be reported without a
        // finish call.
        tap(view, 20f, 20f); tap(view, 20f, 60f)
        assertEquals("LINE", created.last().type)

        val deleted = ArrayList<Pair<Int, CadEntity>>()
        view.onSceneDelete = { index, entity -> deleted += index to entity }
        view.drawTool = DrawTool.DELETE
        // Tap (120, 183) is world (60, −41.5), 1.5 units from the target at y = −40. Index 1 is
        // the target's place in the scene's entity list.
        tap(view, 120f, 183f)
        assertEquals(listOf(1 to target), deleted)
    }

    @Test
    fun tapInsideALotReportsTheClosedPolylineOrTheFaceOfTheLines() {
        // The same shape twice: a closed polyline square on the left, and four loose lines on the
        // right.
        val square = listOf(Point2(0.0, 0.0), Point2(40.0, 0.0), Point2(40.0, 40.0), Point2(0.0, 40.0))
        val lines = listOf(Point2(60.0, 0.0), Point2(100.0, 0.0), Point2(100.0, 40.0), Point2(60.0, 40.0))
        val view = CadCanvasView(context).laidOut()
        view.scene = sceneOf(
            CadEntity.Polyline("A", null, "P1", square, true),
            *(lines + lines.first()).zipWithNext().map { (a, b) -> line("A", a, b) }.toTypedArray(),
        )
        // Scale 2 about (50, 20). Tap (40, 100) is world (20, 20) inside the square, and tap (160,
        // 100) is world (80, 20) inside the lines.
        view.fitWorldBounds(0.0, -30.0, 100.0, 70.0, 0.0)
        val picked = ArrayList<Triple<List<Point2>, String, String>>()
        view.onLotSelection = { points, layer, handle -> picked += Triple(points, layer, handle) }
        // Selection may be reported later through the main looper. So the helper taps, then polls
        // up to 200 times 10 ms apart until a new pick is recorded.
        fun pickAt(x: Float, y: Float) {
            val before = picked.size
            tap(view, x, y)
            repeat(200) {
                if (picked.size > before) return
                Thread.sleep(10)
                shadowOf(Looper.getMainLooper()).idle()
            }
        }
        pickAt(40f, 100f)
        assertEquals(Triple(square, "A", "P1"), picked.single())
        pickAt(160f, 100f)
        // The face found from loose lines has four corners, each one an endpoint of those lines.
        assertEquals(4, picked.last().first.size)
        assertTrue(picked.last().first.all { it in lines })
    }

    @Test
    fun nativeWorkspaceFallsBackToTheCanvasAndReportsThePresentation() {
        val view = CadNativeWorkspaceView(context)
        var presented = 0
        view.onCadPresented = { presented++ }
        view.scene = sceneOf(line("A", Point2(0.0, 0.0), Point2(100.0, 0.0)))
        // Before being attached, the view's only child is its overlay.
        assertEquals(listOf<View>(view.overlay), (0 until view.childCount).map(view::getChildAt))
        Robolectric.buildActivity(Activity::class.java).setup().get().setContentView(view)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        // Once the view is attached and the looper idles, onCadPresented has fired exactly once.
        assertEquals(1, presented)
        view.laidOut()
        view.fitExtents()
        // After fitExtents, layer A's red line crosses the middle column around row 100.
        assertTrue(view.render().anyIn(100, 98, 102) { Color.red(it) > 100 && Color.green(it) < 40 })
    }
}
