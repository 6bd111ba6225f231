package ci.mdt.mobile.cad

import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Path

/** Tracé des contours de lot : les esquisses orange fermées et les bornes cyan (au moins 3) sont dessinées en rouge.
 *
 * Le même `Paint` peut être réutilisé ; la méthode restaure donc la couleur aussitôt après le rendu.
 */
object LotContourPaint {
    const val RED = 0xFFFF0000.toInt()
    private const val BORNE_CYAN = 0xFF16B7E6.toInt()
    private const val SKETCH_ORANGE = 0xFFF47A22.toInt()

    @JvmStatic
    fun drawSketchPath(canvas: Canvas, path: Path, paint: Paint, closed: Boolean) {
        draw(canvas, path, paint, closed && paint.color == SKETCH_ORANGE)
    }

    @JvmStatic
    fun drawBornePath(canvas: Canvas, path: Path, paint: Paint, count: Int) {
        draw(canvas, path, paint, count >= 3 && paint.color == BORNE_CYAN)
    }

    private fun draw(canvas: Canvas, path: Path, paint: Paint, red: Boolean) {
        if (!red) {
            canvas.drawPath(path, paint)
            return
        }
        val previous = paint.color
        try {
            paint.color = RED
            canvas.drawPath(path, paint)
        } finally {
            paint.color = previous
        }
    }
}
