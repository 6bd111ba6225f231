/*
 * Builds a title block as CAD entities in millimetres, with y pointing up, and writes it as PDF,
 * PNG or DXF depending on the file extension. Every drawing call goes through add, which registers
 * the layer the first time its name appears and appends an entity whose handle comes from the
 * current entity count. PDF and PNG share draw, which replays the entities on an Android canvas
 * with y flipped against height and then paints the logo bitmap. DXF instead turns the logo into
 * filled rectangles that are appended only for the export and then removed. One Paint is shared by
 * text measurement and drawing, so each of them overwrites its settings.
 */
package ci.mdt.mobile.templates

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF
import android.graphics.pdf.PdfDocument
import ci.mdt.mobile.cad.CadEntity
import ci.mdt.mobile.cad.CadEntityStyle
import ci.mdt.mobile.cad.CadLayer
import ci.mdt.mobile.cad.CadSaveAsEngine
import ci.mdt.mobile.cad.CadScene
import ci.mdt.mobile.cad.CadTextAlignment
import ci.mdt.mobile.model.Point2
import java.io.File
import java.io.IOException
import org.json.JSONArray
import org.json.JSONException
import kotlin.math.min
import kotlin.math.roundToInt

/** Accumule progressivement la géométrie d'un cartouche puis l'écrit en PDF, en PNG ou en DXF. */
class ParcelSheet(val width: Int, val height: Int) {
    /**
     * Bitmap plus the box it covers in sheet coordinates. It is read only by draw and addDxfLogo
     * and never stays in the scene.
     */
    var logo: Pair<Bitmap, ParcelBox>? = null
    private val scene = CadScene()
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)

    /**
     * The layer keeps the colour and depth of the first call that used its name; later calls only
     * set their own entity style. Pure red maps to ACI 1 and every other colour to 7. The true
     * colour is the RGB part, dropped for red and for zero RGB, so Color.BLACK gives ACI 7 with no
     * true colour.
     */
    private fun add(
        layer: String,
        color: Int,
        depth: Int,
        entityOf: (String, CadEntityStyle) -> CadEntity
    ) {
        val standard = if (color == Color.RED) 1 else 7
        val trueColor = (color and 0x00FFFFFF).takeIf { it != 0 && color != Color.RED }
        scene.layers.getOrPut(layer) { CadLayer(layer, color, aciColorIndex = standard, trueColor = trueColor, lineweight = depth) }
        // Handles are the count plus 0x100 in lowercase hex: the first entity gets "100" and the
        // sixteenth gets "10f". They stay unique because entities are only appended or cut from
        // the end.
        val chainedHandle = (scene.entities.size + 0x100).toString(16)
        scene.entities += entityOf(chainedHandle, CadEntityStyle(sourceLayer = layer, aciColorIndex = standard, trueColor = trueColor, lineweight = depth, resolvedLineweight = depth))
    }

    /**
     * Fewer than two points draws nothing. The weight is in hundredths of a millimetre; draw
     * divides it by 100.
     */
    fun path(points: List<Point2>, closed: Boolean = false, layer: String = "CARTOUCHE", color: Int = Color.BLACK, weight: Int = 18) {
        if (points.size >= 2) add(layer, color, weight) { handle, style -> CadEntity.Polyline(layer, color, handle, points, closed, style) }
    }

    fun line(a: Point2, b: Point2, layer: String = "CARTOUCHE", weight: Int = 18) = path(listOf(a, b), layer = layer, weight = weight)

    /**
     * Circles are always black, whatever the layer.
     */
    fun circle(p: Point2, radius: Double, layer: String = "REPERAGE", weight: Int = 18) {
        add(layer, Color.BLACK, weight) { handle, style -> CadEntity.Circle(layer, Color.BLACK, handle, p, radius, style) }
    }

    fun text(
        value: String,
        p: Point2,
        size: Double,
        width: Double = Double.MAX_VALUE,
        horizontal: Int = 0,
        vertical: Int = 0,
        rotation: Double = 0.0,
        layer: String = "CARTOUCHE",
        fit: Boolean = true,
        color: Int = Color.BLACK
    ) {
        // Whitespace runs collapse to one space, and a blank value adds nothing.
        val clean = value.trim().replace(Regex("\\s+"), " ")
        if (clean.isEmpty()) return
        // Text wider than width shrinks in proportion: size 3 measuring 60 against width 40 gives
        // 2. With the default width, min keeps size. The 0.01 floor avoids dividing by zero.
        val fitted = if (fit) min(size, size * width / measured(clean, size).coerceAtLeast(0.01)) else size
        // Fails with IllegalArgumentException once fitting drives the height below 0.45.
        require(fitted >= 0.45) { "Texte trop long pour le cartouche : ${clean.take(50)}." }
        add(layer, color, 18) { handle, style ->
            CadEntity.Text(
                layer,
                color,
                handle,
                p,
                clean,
                fitted,
                rotation,
                style,
                CadTextAlignment(horizontal, vertical).takeUnless { horizontal == 0 && vertical == 0 }
            )
        }
    }

    /**
     * Uses the same 1.36 factor as draw, so measured widths match the rendered text in model
     * units.
     */
    private fun measured(value: String, height: Double): Double {
        paint.textSize = (height * 1.36).toFloat()
        return paint.measureText(value).toDouble()
    }

    /**
     * Greedy word wrap that retries at 94% of the previous size until the lines fit both maxLines
     * and width. Lines step down from p by spacing, which does not shrink with the size. Fitting
     * is off because the width is already checked.
     */
    fun wrapped(value: String, p: Point2, initial: Double, width: Double, maxLines: Int, spacing: Double, centered: Boolean = false) {
        val words = value.trim().split(Regex("\\s+")).filter { it.isNotBlank() }
        if (words.isEmpty()) return
        var size = initial
        while (size >= 1.35) {
            val lines = mutableListOf<String>()
            var line = ""
            for (word in words) {
                val candidate = if (line.isBlank()) word else "$line $word"
                // The first word of a line is always taken, even if too wide. The all check below
                // then forces a smaller size.
                if (line.isBlank() || measured(candidate, size) <= width) line = candidate else { lines += line; line = word }
            }
            lines += line
            if (lines.size <= maxLines && lines.all { measured(it, size) <= width }) {
                lines.forEachIndexed { index, current ->
                    text(current, Point2(p.x, p.y - index * spacing), size, horizontal = if (centered) 1 else 0, fit = false)
                }
                return
            }
            // For example, 3.0 becomes 2.82, then about 2.65. The loop ends once the size drops
            // under 1.35.
            size *= 0.94
        }
        throw IllegalArgumentException("Texte trop long pour le cartouche : ${value.take(50)}.")
    }

    /**
     * Each item is an array with its kind at index 0. Path items hold points and the closed flag;
     * circle items hold the centre and radius; text items hold point, string, size, rotation, then
     * the horizontal and vertical codes. Unknown kinds are skipped and everything goes on GABARIT.
     */
    @Throws(JSONException::class)
    fun load(items: JSONArray) {
        for (index in 0 until items.length()) {
            val item = items.getJSONArray(index)
            when (item.getString(0)) {
                "path" -> path(item.getJSONArray(1).points(), item.getBoolean(2), layer = "GABARIT")
                "circle" -> circle(item.getJSONArray(1).point(), item.getDouble(2), layer = "GABARIT")
                "text" -> text(
                    item.getString(2),
                    item.getJSONArray(1).point(),
                    item.getDouble(3),
                    horizontal = item.getInt(5),
                    vertical = item.getInt(6),
                    rotation = item.getDouble(4),
                    layer = "GABARIT"
                )
            }
        }
    }

    /**
     * The scale converts millimetres into output units. Entities are painted in insertion order,
     * so later ones cover earlier ones.
     */
    private fun draw(canvas: Canvas, scale: Double) {
        canvas.drawColor(Color.WHITE)
        canvas.scale(scale.toFloat(), scale.toFloat())
        for (entity in scene.entities) {
            paint.color = entity.color ?: Color.BLACK
            paint.strokeWidth = (entity.style.lineweight ?: 18) / 100f
            paint.style = Paint.Style.STROKE
            when (entity) {
                is CadEntity.Polyline -> {
                    val route = Path()
                    entity.points.forEachIndexed { index, p ->
                        if (index == 0) route.moveTo(p.x.toFloat(), drawY(p))
                        else route.lineTo(p.x.toFloat(), drawY(p))
                    }
                    if (entity.closed) route.close()
                    canvas.drawPath(route, paint)
                }
                is CadEntity.Circle -> canvas.drawCircle(entity.c.x.toFloat(), drawY(entity.c), entity.r.toFloat(), paint)
                is CadEntity.Text -> {
                    paint.style = Paint.Style.FILL
                    paint.textSize = (entity.height * 1.36).toFloat()
                    // Horizontal codes 1 and 4 centre the text, 2 aligns it right and anything
                    // else, including no alignment, aligns it left.
                    paint.textAlign = when (entity.alignment?.horizontal) {
                        1, 4 -> Paint.Align.CENTER
                        2 -> Paint.Align.RIGHT
                        else -> Paint.Align.LEFT
                    }
                    // The canvas y grows downward, so a positive offset lowers the baseline.
                    // Vertical code 3 with height 2.5 puts the baseline 2.5 below the anchor.
                    val verticalOffset = when (entity.alignment?.vertical) {
                        2 -> entity.height.toFloat() / 2f
                        3 -> entity.height.toFloat()
                        else -> 0f
                    }
                    // Save and restore keep this translation and rotation from reaching later
                    // entities.
                    canvas.save()
                    canvas.translate(entity.p.x.toFloat(), drawY(entity.p))
                    // The y flip reverses the sense of rotation, so the angle is negated.
                    canvas.rotate(-entity.rotation.toFloat())
                    canvas.drawText(entity.text, 0f, verticalOffset, paint)
                    canvas.restore()
                }
                else -> error("Entit\u00e9 de plan non prise en charge")
            }
        }
        // The logo is painted after all entities, on top of them. Its box is flipped, so the top
        // edge sits at height minus y1.
        logo?.let { (bitmap, box) ->
            paint.style = Paint.Style.FILL
            paint.isFilterBitmap = true
            canvas.drawBitmap(bitmap, null, RectF(box.x0.toFloat(), (height - box.y1).toFloat(), box.x1.toFloat(), (height - box.y0).toFloat()), paint)
        }
    }

    // Le plan a l'ordonnée vers le haut ; le canevas PDF/PNG a son origine en haut à gauche.
    private fun drawY(point: Point2) = height.toFloat() - point.y.toFloat()

    private fun addDxfLogo() {
        val (bitmap, box) = logo ?: return
        // Le logo est réduit à 144 pixels au plus sur son plus grand côté avant d'être converti en polygones.
        val ratio = minOf(1.0, 144.0 / maxOf(bitmap.width, bitmap.height))
        val raster = Bitmap.createScaledBitmap(
            bitmap,
            (bitmap.width * ratio).roundToInt().coerceAtLeast(1),
            (bitmap.height * ratio).roundToInt().coerceAtLeast(1),
            true
        )
        try {
            // These locals hide the sheet size: they give the extent of one raster pixel in model
            // units.
            val width = box.w / raster.width
            val height = box.h / raster.height
            val row = IntArray(raster.width)
            for (y in 0 until raster.height) {
                raster.getPixels(row, 0, raster.width, 0, y, raster.width, 1)
                var x = 0
                while (x < raster.width) {
                    val source = row[x]
                    // Les pixels consécutifs de même couleur forment un seul rectangle.
                    var run = x + 1
                    while (run < raster.width && row[run] == source) run += 1
                    val alpha = Color.alpha(source)
                    // Fully transparent runs add nothing, but x still advances past them.
                    if (alpha > 0) {
                        // La transparence est aplatie sur un fond blanc.
                        fun channel(value: Int) = 255 - (255 - value) * alpha / 255
                        val color = Color.rgb(channel(Color.red(source)), channel(Color.green(source)), channel(Color.blue(source)))
                        val left = box.x0 + x * width
                        val right = box.x0 + run * width
                        // Raster row 0 is the top of the image, so rows go down from box.y1.
                        val top = box.y1 - y * height
                        val bottom = top - height
                        // The flattened colour goes through the same mapping as other entities.
                        // The LOGO layer takes the colour of the first visible run.
                        add("LOGO", color, 0) { handle, style ->
                            CadEntity.Polyline("LOGO", color, handle, listOf(Point2(left, bottom), Point2(right, bottom), Point2(right, top), Point2(left, top)), true, style.copy(sourceType = "SOLID", trueColor = color and 0x00FFFFFF))
                        }
                    }
                    x = run
                }
            }
        } finally {
            // createScaledBitmap can return the source itself when the size is unchanged. Only a
            // real copy is recycled, so the logo stays usable.
            if (raster !== bitmap) raster.recycle()
        }
    }

    @Throws(IOException::class)
    fun write(file: File) {
        // The extension is matched case-insensitively. Any other extension raises
        // IllegalStateException.
        when (file.extension.lowercase()) {
            "pdf" -> {
                val document = PdfDocument()
                try {
                    // A 210 mm wide sheet becomes a 595-point page.
                    val scale = 72.0 / 25.4 // PDF est exprimé en points ; le modèle reste en millimètres.
                    val page = document.startPage(
                        PdfDocument.PageInfo.Builder(
                            (width * scale).roundToInt(),
                            (height * scale).roundToInt(),
                            1
                        ).create()
                    )
                    // The page is finished even if drawing throws, as writeTo needs it closed.
                    try { draw(page.canvas, scale) } finally { document.finishPage(page) }
                    file.outputStream().use(document::writeTo)
                } finally { document.close() }
            }
            "png" -> {
                // 180 ppp, avec au plus 8000 pixels sur le plus grand côté.
                val raster = min(7.086614173228347, 8000.0 / maxOf(width, height))
                val bitmap = Bitmap.createBitmap((width * raster).roundToInt(), (height * raster).roundToInt(), Bitmap.Config.ARGB_8888)
                try {
                    draw(Canvas(bitmap), raster)
                    // check raises IllegalStateException when compression reports failure.
                    file.outputStream().use { check(bitmap.compress(Bitmap.CompressFormat.PNG, 100, it)) }
                } finally { bitmap.recycle() }
            }
            "dxf" -> {
                // PDF and PNG draw the logo as a bitmap, but DXF receives it as filled polygons
                // added to the scene for this export only.
                val count = scene.entities.size
                val hadLogoLayer = "LOGO" in scene.layers
                try {
                    addDxfLogo()
                    CadSaveAsEngine.exportDxf(scene, file, CadSaveAsEngine.DxfVersion.R2007, coordinateDecimals = 4, geographicAnchor = width to height)
                } finally {
                    // Cuts the logo entities even if the export throws, so the sheet can be
                    // written again. New handles then resume from the same count.
                    scene.entities.subList(count, scene.entities.size).clear()
                    // The LOGO layer is dropped only when this export created it.
                    if (!hadLogoLayer) scene.layers.remove("LOGO")
                }
            }
            else -> error("Format de plan inconnu")
        }
    }
}
