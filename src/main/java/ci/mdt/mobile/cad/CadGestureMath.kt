/*
 * Computes a camera for one pinch step. The world point under the previous focus stays under the
 * new focus at the new scale.
 */
package ci.mdt.mobile.cad

internal object CadGestureMath {
    data class Camera(val x: Double, val y: Double, val scale: Double)

    fun pinch(
        camera: Camera,
        viewportX: Double,
        viewportY: Double,
        previousX: Double,
        previousY: Double,
        focusX: Double,
        focusY: Double,
        factor: Double,
        elapsedMs: Long,
    ): Camera {
        /**
         * Non-finite input or a non-positive factor returns the camera unchanged.
         */
        if (!factor.isFinite() || factor <= 0.0 ||
            !previousX.isFinite() || !previousY.isFinite() ||
            !focusX.isFinite() || !focusY.isFinite()
        ) return camera
        val scale = (camera.scale * factor).coerceIn(1e-8, 1e8)
        /**
         * For example, with camera (0,0,1), viewport 0, previous and focus (10,10) and factor 2:
         * x=0+10−5=5 and y=0−10+5=−5, so screen point 10 still maps to world 10.
         */
        val x = camera.x + (previousX - viewportX) / camera.scale - (focusX - viewportX) / scale
        val y = camera.y - (previousY - viewportY) / camera.scale + (focusY - viewportY) / scale
        return if (x.isFinite() && y.isFinite()) Camera(x, y, scale) else camera
    }
}
