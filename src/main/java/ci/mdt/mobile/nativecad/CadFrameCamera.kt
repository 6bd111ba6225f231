/*
 * Holds one frame's view center, scale, viewport center and pixel size.
 */
package ci.mdt.mobile.nativecad

data class CadFrameCamera(
    val centerX: Double,
    val centerY: Double,
    val scale: Double,
    val viewportCenterX: Double,
    val viewportCenterY: Double,
    val width: Int,
    val height: Int
)
