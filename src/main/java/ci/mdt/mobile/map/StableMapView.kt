/*
 * Draws a Web Mercator tile map with one-finger panning, pinch zoom, a GPS marker and an
 * identification overlay. The view state is a centre in normalised 0..1 Mercator coordinates plus
 * a fractional zoom; world() turns these into pixels, and sx and sy project points onto the
 * screen. Each onDraw picks an integer tile level and draws LRU-cached bitmaps. It requests
 * missing tiles on a shared thread pool and fills the gap with a cropped cached ancestor. Results
 * return to the UI thread through post, which updates the cache, the in-flight set and the retry
 * gate, then redraws.
 */
package ci.mdt.mobile.map

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.DashPathEffect
import android.graphics.Paint
import android.graphics.Path
import android.graphics.Rect
import android.graphics.RectF
import android.os.SystemClock
import android.util.LruCache
import android.util.TypedValue
import android.view.MotionEvent
import android.view.ScaleGestureDetector
import android.view.View
import ci.mdt.mobile.model.MapStyle
import java.util.concurrent.Executors
import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.floor
import kotlin.math.ln
import kotlin.math.log2
import kotlin.math.max
import kotlin.math.min
import kotlin.math.pow
import kotlin.math.tan

/**
 * Fond cartographique en dalles Web Mercator (Plan, Satellite, Hybride) avec la position GPS et
 * la superposition de l'identification.
 *
 * Tant qu'une dalle manque, la dalle parente déjà en cache est recadrée à sa place
 * ([MapTileSource.parents], [MapTileSource.crop]) ; les échecs passent par [MapTileRetryGate].
 */
class StableMapView(context: Context) : View(context) {
    private val density = resources.displayMetrics.density
    /**
     * One tile edge in pixels, e.g. 768 px at density 3; world() multiplies it by 2^zoom.
     */
    private val tileSize = 256f * density

    // Centre in normalised Web Mercator coordinates (0..1 on both axes) and fractional zoom.
    private var centerX = mercatorX(-5.55)
    private var centerY = mercatorY(7.54)
    private var zoom = 7.0
    /**
     * Set when a new overlay frame arrives, and cleared by fit or centerOn; fitting waits for
     * onDraw because it needs the view size.
     */
    private var framePending = false
    private var marker: GeoPoint? = null

    /** Dalles décodées, en mémoire, par clé [MapTileSource.key]. */
    internal val tiles = object : LruCache<String, Bitmap>((Runtime.getRuntime().maxMemory() / 8).toInt()) {
        override fun sizeOf(key: String, value: Bitmap): Int = value.byteCount
    }
    private val gate = MapTileRetryGate()
    /**
     * Keys of downloads in flight; it is only read and changed on the UI thread, in request and in
     * the posted result.
     */
    private val loading = HashSet<String>()

    var style: MapStyle = MapStyle.SATELLITE
        set(value) {
            if (field == value) return
            field = value
            setBackgroundColor(if (value == MapStyle.PLAN) Color.rgb(238, 236, 230) else Color.rgb(6, 20, 31))
            invalidate()
        }

    /** Identification superposée ; un nouveau cadre recadre la carte sur lui. */
    var identificationOverlay: IdentificationGeoOverlay? = null
        set(value) {
            if (field == value) return
            // Only a changed frame triggers a refit, so clearing the overlay or replacing it with
            // an equal frame keeps the current view.
            if (value != null && value.frame != field?.frame) framePending = true
            field = value
            invalidate()
        }

    private val tilePaint = Paint(Paint.FILTER_BITMAP_FLAG)
    private val stroke = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
        strokeJoin = Paint.Join.ROUND
    }
    private val fill = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.FILL }
    private val text = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        textSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 13f, resources.displayMetrics)
        textAlign = Paint.Align.CENTER
        isFakeBoldText = true
    }
    private val dash = DashPathEffect(floatArrayOf(10f * density, 6f * density), 0f)
    private val src = Rect()
    private val dst = RectF()

    private var lastX = 0f
    private var lastY = 0f
    private val scaler = ScaleGestureDetector(context, object : ScaleGestureDetector.SimpleOnScaleGestureListener() {
        override fun onScale(detector: ScaleGestureDetector): Boolean {
            // Zoom is log2 of scale, so spreading the fingers to twice their distance adds exactly
            // one level.
            zoom = (zoom + log2(detector.scaleFactor.toDouble())).coerceIn(MIN_ZOOM, MAX_ZOOM)
            invalidate()
            return true
        }
    })

    init {
        setBackgroundColor(Color.rgb(6, 20, 31))
    }

    /** Position GPS affichée ; sans longitude, aucun repère n'est dessiné. */
    fun setMarker(latitude: Double, longitude: Double?) {
        val point = longitude?.let { GeoPoint(latitude, it) }
        if (point == marker) return
        marker = point
        invalidate()
    }

    fun centerOn(latitude: Double, longitude: Double, zoom: Double) {
        centerX = mercatorX(longitude)
        centerY = mercatorY(latitude)
        this.zoom = zoom.coerceIn(MIN_ZOOM, MAX_ZOOM)
        framePending = false
        invalidate()
    }

    @SuppressLint("ClickableViewAccessibility")
    override fun onTouchEvent(event: MotionEvent): Boolean {
        scaler.onTouchEvent(event)
        // One finger pans; the first move after a pointer change only re-anchors.
        if (event.actionMasked == MotionEvent.ACTION_MOVE && event.pointerCount == 1 && !scaler.isInProgress) {
            val world = world()
            // Dividing the pixel delta by world() converts it to normalised units, e.g. 100 px at
            // world 1024 moves the centre by about 0.098. X is left unclamped because columns
            // wrap, while Y stays within 0..1.
            centerX -= (event.x - lastX) / world
            centerY = (centerY - (event.y - lastY) / world).coerceIn(0.0, 1.0)
            invalidate()
        }
        // When pointer 0 lifts, getX(0) still reports the leaving finger, so the remaining finger
        // at index 1 becomes the anchor and the next move does not jump.
        val anchor = if (event.actionMasked == MotionEvent.ACTION_POINTER_UP && event.actionIndex == 0) 1 else 0
        lastX = event.getX(anchor)
        lastY = event.getY(anchor)
        // This stops a scrolling parent from taking over the gesture mid-pan.
        parent?.requestDisallowInterceptTouchEvent(true)
        return true
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        if (width == 0 || height == 0) return
        identificationOverlay?.takeIf { framePending }?.let { fit(it.frame) }
        // Above level 19, tiles are stretched rather than fetched: zoom 20.5 uses z = 19 with each
        // tile drawn at tileSize * 2^1.5, about 2.83 times its size.
        val z = floor(zoom).toInt().coerceIn(1, MAX_TILE_ZOOM)
        drawTiles(canvas, z, labels = false)
        // Hybride : les libellés de référence sont posés sur l'imagerie de la même grille.
        if (style == MapStyle.HYBRID) drawTiles(canvas, z, labels = true)
        identificationOverlay?.let { drawOverlay(canvas, it) }
        marker?.let { drawMarker(canvas, it) }
    }

    private fun world(): Double = tileSize * 2.0.pow(zoom)

    private fun sx(p: GeoPoint): Float = (width / 2.0 + (mercatorX(p.longitude) - centerX) * world()).toFloat()

    private fun sy(p: GeoPoint): Float = (height / 2.0 + (mercatorY(p.latitude) - centerY) * world()).toFloat()

    private fun fit(frame: List<GeoPoint>) {
        framePending = false
        if (frame.isEmpty()) return
        val xs = frame.map { mercatorX(it.longitude) }
        val ys = frame.map { mercatorY(it.latitude) }
        centerX = (xs.min() + xs.max()) / 2.0
        centerY = (ys.min() + ys.max()) / 2.0
        // The 1e-12 floor keeps a single-point frame from dividing by zero, and the zoom is then
        // clamped to MAX_ZOOM. For example, width 1080 over spanX 0.001 at tileSize 768 gives
        // log2(1080000 * 0.9 / 768), about 10.3.
        val spanX = max(xs.max() - xs.min(), 1e-12)
        val spanY = max(ys.max() - ys.min(), 1e-12)
        // Leaves a 10 % margin around the frame.
        zoom = log2(min(width / spanX, height / spanY) * 0.9 / tileSize).coerceIn(MIN_ZOOM, MAX_ZOOM)
    }

    private fun drawTiles(canvas: Canvas, z: Int, labels: Boolean) {
        // n is the tile count per axis at level z, size is the drawn tile edge at the fractional
        // zoom, and left/top is where Mercator (0,0) falls on screen.
        val n = 1 shl z
        val world = world()
        val size = world / n
        val left = width / 2.0 - centerX * world
        val top = height / 2.0 - centerY * world
        // Rows are clamped to 0..n-1 because latitude does not wrap; columns may run past either
        // end.
        val firstY = max(0, floor(-top / size).toInt())
        val lastY = min(n - 1, floor((height - top) / size).toInt())
        for (ty in firstY..lastY) {
            for (tx in floor(-left / size).toInt()..floor((width - left) / size).toInt()) {
                // Longitude wraps around; the same tile column repeats east and west.
                val x = Math.floorMod(tx, n)
                dst.set((left + tx * size).toFloat(), (top + ty * size).toFloat(), (left + (tx + 1) * size).toFloat(), (top + (ty + 1) * size).toFloat())
                val key = MapTileSource.key(style, labels, z, x, ty)
                val bitmap = tiles.get(key)
                if (bitmap != null) {
                    canvas.drawBitmap(bitmap, null, dst, tilePaint)
                    continue
                }
                request(key, MapTileSource.url(style, labels, z, x, ty))
                // The first parent found in the cache is cropped into the cell; a null crop stops
                // the search and leaves the cell as background.
                for (parent in MapTileSource.parents(z, x, ty)) {
                    val cached = tiles.get(MapTileSource.key(style, labels, parent.z, parent.x, parent.y)) ?: continue
                    val crop = MapTileSource.crop(parent, cached.width, cached.height) ?: break
                    src.set(crop.left, crop.top, crop.right, crop.bottom)
                    canvas.drawBitmap(cached, src, dst, tilePaint)
                    break
                }
            }
        }
    }

    private fun request(key: String, url: String) {
        // Over-limit tiles are simply skipped and asked for again on a later draw, since each
        // onDraw calls request for every missing cell.
        if (key in loading || loading.size >= MapTileSource.MAX_CONCURRENT_REQUESTS) return
        // elapsedRealtime is monotonic, so wall-clock changes do not shift the gate's timing.
        if (!gate.allowed(key, SystemClock.elapsedRealtime())) return
        loading += key
        worker.execute {
            val result = MapTileHttp.read(url)
            // decodeByteArray returns null for bytes it cannot decode, which lands in the
            // temporary-failure branch below.
            val bitmap = (result as? MapTileDownload.Image)?.let { BitmapFactory.decodeByteArray(it.bytes, 0, it.bytes.size) }
            // Posting back keeps the cache, the loading set and the gate confined to the UI
            // thread.
            post {
                loading -= key
                val now = SystemClock.elapsedRealtime()
                when {
                    bitmap != null -> {
                        tiles.put(key, bitmap)
                        gate.clear(key)
                    }
                    result == MapTileDownload.Missing -> gate.defer(key, missing = true, now = now)
                    else -> {
                        // An undecodable body counts as a temporary failure too.
                        gate.defer(key, missing = false, now = now)
                        // This redraw five seconds later makes drawTiles ask for the tile again
                        // without user input.
                        postDelayed({ invalidate() }, 5_000L)
                    }
                }
                invalidate()
            }
        }
    }

    private fun path(points: List<GeoPoint>, close: Boolean): Path = Path().apply {
        // The first point starts the path and the rest extend it; an empty list gives an empty
        // path.
        points.forEachIndexed { i, p -> if (i == 0) moveTo(sx(p), sy(p)) else lineTo(sx(p), sy(p)) }
        if (close) close()
    }

    private fun drawOverlay(canvas: Canvas, o: IdentificationGeoOverlay) {
        val plain = if (style == MapStyle.PLAN) Color.DKGRAY else Color.WHITE
        // The paints are shared across every drawing step, so each section sets its own effect,
        // width and colour before use.
        stroke.pathEffect = null
        stroke.strokeWidth = 1.5f * density
        o.contextPaths.forEachIndexed { i, points ->
            stroke.color = o.contextColors.getOrNull(i) ?: plain
            canvas.drawPath(path(points, close = false), stroke)
        }
        val lotColor = o.lotColor ?: Color.RED
        o.lots.forEach { points ->
            val ring = path(points, close = true)
            // Hatching goes first so the outline is drawn on top of the clipped lines.
            if (o.hatchedLots) hatch(canvas, ring, lotColor)
            stroke.color = lotColor
            canvas.drawPath(ring, stroke)
        }
        if (o.lot.size >= 2) {
            val ring = path(o.lot, close = true)
            fill.color = lotColor
            // Alpha is set after the colour because assigning a colour also resets alpha; 60 of
            // 255 gives a light tint.
            fill.alpha = 60
            canvas.drawPath(ring, fill)
            stroke.color = lotColor
            stroke.strokeWidth = 3f * density
            canvas.drawPath(ring, stroke)
        }
        stroke.color = plain
        stroke.strokeWidth = 2f * density
        o.circles.forEach { canvas.drawPath(path(it, close = true), stroke) }
        stroke.pathEffect = dash
        // The frame is dashed, and the effect is removed again right after so labels and the next
        // draw start clean.
        canvas.drawPath(path(o.frame, close = true), stroke)
        stroke.pathEffect = null
        o.labels.forEach { drawText(canvas, it.text, sx(it.point), sy(it.point), it.color ?: plain) }
        // The main label is lifted 18 dp above the centre so it does not sit on the lot.
        if (o.label.isNotBlank()) drawText(canvas, o.label, sx(o.center), sy(o.center) - 18f * density, lotColor)
    }

    private fun hatch(canvas: Canvas, ring: Path, color: Int) {
        val bounds = RectF()
        ring.computeBounds(bounds, true)
        val step = 8f * density
        canvas.save()
        canvas.clipPath(ring)
        stroke.color = color
        stroke.strokeWidth = 1f * density
        // Each line climbs one bounds-height to the right, giving 45° hatching; starting a height
        // to the left lets the first lines still cover the left part of the shape, and the clip
        // trims them to the ring.
        var x = bounds.left - bounds.height()
        while (x < bounds.right) {
            canvas.drawLine(x, bounds.bottom, x + bounds.height(), bounds.top, stroke)
            x += step
        }
        canvas.restore()
        // Restores the 1.5 dp width that the lot outline drawn next expects.
        stroke.strokeWidth = 1.5f * density
    }

    private fun drawText(canvas: Canvas, value: String, x: Float, y: Float, color: Int) {
        // A contrasting halo keeps the label readable on imagery as on the plan.
        text.style = Paint.Style.STROKE
        text.strokeWidth = 3f * density
        // The halo takes the opposite tone, black behind a light label and white behind a dark
        // one.
        text.color = if (Color.luminance(color) > 0.5f) Color.BLACK else Color.WHITE
        canvas.drawText(value, x, y, text)
        text.style = Paint.Style.FILL
        text.color = color
        canvas.drawText(value, x, y, text)
    }

    private fun drawMarker(canvas: Canvas, p: GeoPoint) {
        val x = sx(p)
        val y = sy(p)
        fill.color = Color.WHITE
        // The 6.5 dp blue disc over the 9 dp white one leaves a 2.5 dp white ring.
        canvas.drawCircle(x, y, 9f * density, fill)
        fill.color = Color.rgb(25, 118, 210)
        canvas.drawCircle(x, y, 6.5f * density, fill)
    }

    private companion object {
        const val MIN_ZOOM = 2.0
        const val MAX_ZOOM = 21.0
        const val MAX_TILE_ZOOM = 19

        // Shared by every map view: at most MAX_CONCURRENT_REQUESTS downloads at once.
        val worker = Executors.newFixedThreadPool(MapTileSource.MAX_CONCURRENT_REQUESTS) { r ->
            Thread(r, "mdt-map-tiles").apply { isDaemon = true }
        }

        /**
         * Longitude -180 maps to 0 and 0 maps to 0.5.
         */
        fun mercatorX(longitude: Double): Double = (longitude + 180.0) / 360.0

        fun mercatorY(latitude: Double): Double {
            // The latitude is clamped to ±85.05112878, where y reaches exactly 0 and 1; at the
            // poles the tan term would grow without bound.
            val phi = Math.toRadians(latitude.coerceIn(-85.05112878, 85.05112878))
            // Equator gives 0.5 and northern latitudes give smaller values, so y grows downward
            // like screen coordinates.
            return (1.0 - ln(tan(phi) + 1.0 / cos(phi)) / PI) / 2.0
        }
    }
}
