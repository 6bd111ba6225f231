/*
 * Merges redraw requests so that at most one frame callback is queued at a time.
 */
package ci.mdt.mobile.cad

internal class CadFrameRefresh(
    private val postFrame: (Runnable) -> Unit,
    private val draw: () -> Unit
) {
    private var pending = false

    private val frame = Runnable {
        // The flag is cleared before draw(), so a request() made during drawing queues a fresh
        // frame.
        pending = false
        draw()
    }

    fun request() {
        if (pending) return
        pending = true
        postFrame(frame)
    }

    fun cancel(remove: (Runnable) -> Unit) {
        // Clearing the flag after removal lets the next request() post again.
        remove(frame)
        pending = false
    }
}
