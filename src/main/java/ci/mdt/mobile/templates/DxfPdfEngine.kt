/*
 * Renders DXF drawings to single-page PDFs by decoding each file into a CadScene and drawing it
 * through an off-screen CadCanvasView onto a PdfDocument page canvas. Each generator follows the
 * same order: decode the scene, size the page, start a page, build and lay out the view on the
 * main looper, fit the view to a world rectangle, draw, finish the page, write the file, then
 * close the document. The three outputs differ in the world rectangle each one fits, in page size
 * and orientation, and in whether colours are forced to monochrome.
 */
package ci.mdt.mobile.templates

import android.content.Context
import android.graphics.pdf.PdfDocument
import android.os.Handler
import android.os.Looper
import android.view.View
import ci.mdt.mobile.cad.CadCanvasView
import ci.mdt.mobile.cad.CadScene
import ci.mdt.mobile.cad.DxfSceneDecoder
import java.io.File
import java.util.concurrent.Callable
import java.util.concurrent.ExecutionException
import java.util.concurrent.FutureTask
import kotlin.math.ceil

object DxfPdfEngine {
    /**
     * Axis-aligned rectangle in drawing units; width and height are derived from the two corners
     * and are not checked for sign.
     */
    private data class PaperBounds(
        val minX: Double,
        val minY: Double,
        val maxX: Double,
        val maxY: Double
    ) {
        val width: Double get() = maxX - minX
        val height: Double get() = maxY - minY
    }

    /**
     * Margin in drawing units added on every side of the DT frame, so each page dimension grows by
     * 0.24.
     */
    private const val PAPER_MARGIN_WORLD = 0.12
    // 1 unite dessin = 1 cm. PDF = 1/72 pouce = POINTS_PER_CM pt par cm.
    private const val POINTS_PER_CM = 72.0 / 2.54

    /** Cadre papier du DT en unités dessin. */
    private val DT_PAPER_BOUNDS = PaperBounds(0.0, 0.0, 34.46, 33.712)

    /** Emprise du plan de localisation en coordonnées dessin. */
    private val PL_PAPER_BOUNDS = PaperBounds(
        110246.8451559062,
        182405.9990633948,
        111800.7975652023,
        184660.9611578183
    )

    /**
     * The page size follows the frame's physical size: the margin-widened frame is 34.70 by 33.952
     * units, which gives ceil(34.70 × 28.3465) = 984 by ceil(33.952 × 28.3465) = 963 points.
     */
    fun generateDt(context: Context, dxf: File, out: File): File {
        require(dxf.isFile && dxf.length() > 0L) { "Le DXF du Dossier Technique est introuvable ou vide." }
        out.parentFile?.mkdirs()
        // The old file is deleted first so the final size check can only pass on freshly written
        // output.
        if (out.exists()) out.delete()
        val scene = DxfSceneDecoder.read(dxf)
        // Cadre papier du DT élargi de la marge.
        val drawingFrame = PaperBounds(
            DT_PAPER_BOUNDS.minX - PAPER_MARGIN_WORLD,
            DT_PAPER_BOUNDS.minY - PAPER_MARGIN_WORLD,
            DT_PAPER_BOUNDS.maxX + PAPER_MARGIN_WORLD,
            DT_PAPER_BOUNDS.maxY + PAPER_MARGIN_WORLD,
        )
        // Rounding up keeps the whole frame on the page, and coerceAtLeast(1) keeps the page size
        // valid for PageInfo.
        val widthPt = ceil(drawingFrame.width * POINTS_PER_CM).toInt().coerceAtLeast(1)
        val heightPt = ceil(drawingFrame.height * POINTS_PER_CM).toInt().coerceAtLeast(1)
        val document = PdfDocument()
        try {
            val info = PdfDocument.PageInfo.Builder(widthPt, heightPt, 1).create()
            // The view is measured and laid out at exactly the page size in points, so one view
            // pixel maps to one PDF point before the world frame is fitted onto it.
            withFinishedPage(document, info) { pdfCanvas ->
                onMainThreadBlocking {
                    val view = CadCanvasView(context).apply {
                        paperPreviewMode = true
                        paperForceMonochrome = true
                        paperExportMode = true
                        drawCadBackground = true
                        renderCadSceneBase = true
                        renderCadTextOnGpu = false
                        paperDocumentFile = null
                        this.scene = scene
                        measure(
                            View.MeasureSpec.makeMeasureSpec(widthPt, View.MeasureSpec.EXACTLY),
                            View.MeasureSpec.makeMeasureSpec(heightPt, View.MeasureSpec.EXACTLY),
                        )
                        layout(0, 0, widthPt, heightPt)
                        fitWorldBounds(
                            drawingFrame.minX,
                            drawingFrame.minY,
                            drawingFrame.maxX,
                            drawingFrame.maxY,
                            0.0,
                        )
                    }
                    view.draw(pdfCanvas)
                }
            }
            // The page has already been finished by withFinishedPage, so the document can be
            // written here; the finally block closes it even if writing throws.
            out.outputStream().buffered().use { document.writeTo(it) }
        } finally {
            document.close()
        }
        require(out.isFile && out.length() > 0L) { "Le PDF du Dossier Technique n'a pas pu être créé." }
        return out
    }

    /**
     * Runs the block inline when the caller is already on the main looper; otherwise it posts the
     * block there and blocks the calling thread until it returns.
     */
    private fun <T> onMainThreadBlocking(block: () -> T): T {
        if (Looper.myLooper() == Looper.getMainLooper()) return block()
        val task = FutureTask(Callable { block() })
        Handler(Looper.getMainLooper()).post(task)
        return try {
            task.get()
        } catch (error: ExecutionException) {
            // Rethrows the block's own exception instead of the ExecutionException wrapper, so
            // callers see the same error they would get inline.
            throw error.cause ?: error
        }
    }

    /**
     * Always finishes the started page, even when the block throws, so the document is never left
     * with an open page before close.
     */
    private fun <T> withFinishedPage(
        document: PdfDocument,
        info: PdfDocument.PageInfo,
        block: (android.graphics.Canvas) -> T,
    ): T {
        val page = document.startPage(info)
        val result = try {
            block(page.canvas)
        } catch (error: Throwable) {
            try {
                document.finishPage(page)
            } catch (finishError: Throwable) {
                // A failure to finish the page is attached to the original error instead of
                // replacing it.
                error.addSuppressed(finishError)
            }
            throw error
        }
        document.finishPage(page)
        return result
    }

    /**
     * Rendu PL en couleurs, sans monochrome forcé.
     */
    internal fun renderPlPage(
        context: Context,
        dxf: File,
        canvas: android.graphics.Canvas,
        pageW: Int = 595,
        pageH: Int = 842,
    ) {
        require(dxf.isFile && dxf.length() > 0L) { "Le DXF du Plan de localisation est introuvable ou vide." }
        val scene = DxfSceneDecoder.read(dxf)
        val bounds = PL_PAPER_BOUNDS
        // Pads each side by 0.6% of the fixed PL extent.
        val padX = bounds.width * 0.006
        val padY = bounds.height * 0.006
        // Draws straight onto the caller's canvas. Unlike the DT export, colours are kept, and the
        // DXF file itself is handed to the view.
        onMainThreadBlocking {
            val view = CadCanvasView(context).apply {
                paperPreviewMode = true
                paperForceMonochrome = false
                paperExportMode = true
                drawCadBackground = true
                renderCadSceneBase = true
                renderCadTextOnGpu = false
                paperDocumentFile = dxf
                this.scene = scene
                measure(
                    View.MeasureSpec.makeMeasureSpec(pageW, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(pageH, View.MeasureSpec.EXACTLY),
                )
                layout(0, 0, pageW, pageH)
                fitWorldBounds(bounds.minX - padX, bounds.minY - padY, bounds.maxX + padX, bounds.maxY + padY, 0.0)
            }
            view.draw(canvas)
        }
    }

    /**
     * The DXF is validated inside renderPlPage, so a missing file throws inside withFinishedPage;
     * the page is still finished and the document closed.
     */
    fun generatePl(context: Context, dxf: File, out: File): File {
        out.parentFile?.mkdirs()
        if (out.exists()) out.delete()
        val pageW = 595
        val pageH = 842
        val document = PdfDocument()
        try {
            val info = PdfDocument.PageInfo.Builder(pageW, pageH, 1).create()
            withFinishedPage(document, info) { pdfCanvas ->
                renderPlPage(context, dxf, pdfCanvas, pageW, pageH)
            }
            out.outputStream().buffered().use { document.writeTo(it) }
        } finally {
            document.close()
        }
        require(out.isFile && out.length() > 0L) { "Le PDF du Plan de localisation n'a pas pu être créé." }
        return out
    }

    /**
     * Pleine page sur toute l'emprise affichée du DXF, orientée selon ses proportions, sans monochrome forcé.
     */
    fun generateCad(context: Context, dxf: File, out: File): File {
        require(dxf.isFile && dxf.length() > 0L) { "Le DXF est introuvable ou vide." }
        out.parentFile?.mkdirs()
        if (out.exists()) out.delete()
        val scene = DxfSceneDecoder.read(dxf)
        val display = scene.displayBounds()
        // Clamping to 1e-9 keeps a zero-width or zero-height drawing from producing a zero span.
        val dxfW = (display[2] - display[0]).coerceAtLeast(1e-9)
        val dxfH = (display[3] - display[1]).coerceAtLeast(1e-9)
        // Orientation follows the extent: a 200 × 100 drawing is landscape, giving an 842 × 595
        // page with padX = 5 and padY = 2.5. A square drawing also counts as landscape.
        val landscape = dxfW >= dxfH
        val pageW = if (landscape) 842 else 595
        val pageH = if (landscape) 595 else 842
        // Pads each side by 2.5% of the drawing's own span on that axis.
        val padX = dxfW * 0.025
        val padY = dxfH * 0.025
        val document = PdfDocument()
        try {
            val info = PdfDocument.PageInfo.Builder(pageW, pageH, 1).create()
            withFinishedPage(document, info) { pdfCanvas ->
                onMainThreadBlocking {
                    val view = CadCanvasView(context).apply {
                        paperPreviewMode = true
                        paperForceMonochrome = false
                        paperExportMode = true
                        drawCadBackground = true
                        renderCadSceneBase = true
                        renderCadTextOnGpu = false
                        paperDocumentFile = null
                        this.scene = scene
                        measure(
                            View.MeasureSpec.makeMeasureSpec(pageW, View.MeasureSpec.EXACTLY),
                            View.MeasureSpec.makeMeasureSpec(pageH, View.MeasureSpec.EXACTLY),
                        )
                        layout(0, 0, pageW, pageH)
                        fitWorldBounds(
                            display[0] - padX,
                            display[1] - padY,
                            display[2] + padX,
                            display[3] + padY,
                            0.0,
                        )
                    }
                    view.draw(pdfCanvas)
                }
            }
            out.outputStream().buffered().use { document.writeTo(it) }
        } finally {
            document.close()
        }
        require(out.isFile && out.length() > 0L) { "Le PDF n'a pas pu être créé." }
        return out
    }
}
