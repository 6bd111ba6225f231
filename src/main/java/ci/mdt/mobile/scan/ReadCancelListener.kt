/*
 * Resumes the waiting read with a CancellationException when the Play services task is canceled,
 * so the suspended caller sees cancellation as an exception.
 */
package ci.mdt.mobile.scan

import com.google.android.gms.tasks.OnCanceledListener
import java.util.concurrent.CancellationException
import kotlin.coroutines.Continuation
import kotlin.coroutines.resumeWithException

internal class ReadCancelListener(
    private val continuation: Continuation<OcrCoordinateParser.Layout>,
) : OnCanceledListener {
    override fun onCanceled() {
        continuation.resumeWithException(CancellationException("Lecture annul\u00E9e"))
    }
}
