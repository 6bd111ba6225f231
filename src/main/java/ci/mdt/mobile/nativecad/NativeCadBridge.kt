/*
 * JNI entry points into the mdt_native library. Every call except createEngine takes the handle
 * that createEngine returns.
 */
package ci.mdt.mobile.nativecad

object NativeCadBridge {
    /**
     * True only if the library loaded; calling any external function when it is false throws
     * UnsatisfiedLinkError.
     */
    val available = runCatching {
        System.loadLibrary("mdt_native")
    }.isSuccess

    external fun createEngine(): Long
    external fun destroyEngine(handle: Long)
    external fun initGl(handle: Long): Boolean
    external fun setGeometry(handle: Long, records: FloatArray, layerCount: Int): Boolean
    external fun clearGeometry(handle: Long)
    external fun setLayerVisibility(handle: Long, visibility: BooleanArray)
    external fun setView(handle: Long, centerX: Double, centerY: Double, scale: Double)
    external fun setInteraction(handle: Long, active: Boolean)
    external fun setStyle(handle: Long, style: Int)
    external fun render(handle: Long)
    external fun resize(handle: Long, width: Int, height: Int)
    external fun indexNodeCount(handle: Long): Int
    external fun visibleSegmentCount(handle: Long): Int
}
