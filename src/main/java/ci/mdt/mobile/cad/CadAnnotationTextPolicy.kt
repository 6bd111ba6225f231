/*
 * Restores a Paint's text settings to one fixed baseline: a shared sans-serif normal typeface,
 * fill style, left alignment, and no horizontal scaling or skew.
 */
package ci.mdt.mobile.cad

import android.graphics.Paint
import android.graphics.Typeface

import kotlin.jvm.JvmStatic

object CadAnnotationTextPolicy {
    private val defaultFace: Typeface = Typeface.create(Typeface.SANS_SERIF, Typeface.NORMAL)

    @JvmStatic
    fun reset(paint: Paint) {
        paint.typeface = defaultFace
        paint.style = Paint.Style.FILL
        paint.textAlign = Paint.Align.LEFT
        paint.textScaleX = 1f
        paint.textSkewX = 0f
    }
}
