/*
 * Resumes the waiting read by throwing the task's failure, unchanged, into the suspended caller.
 */
package ci.mdt.mobile.scan

import com.google.android.gms.tasks.OnFailureListener
import kotlin.coroutines.Continuation
import kotlin.coroutines.resumeWithException

internal class ReadFailureListener(
    private val continuation: Continuation<OcrCoordinateParser.Layout>,
) : OnFailureListener {
    override fun onFailure(error: Exception) {
        continuation.resumeWithException(error)
    }
}
