/*
 * Wraps a Kotlin function as a Play services OnSuccessListener, so a function such as
 * ReadSuccessFunction can be registered on a task.
 */
package ci.mdt.mobile.scan

import com.google.android.gms.tasks.OnSuccessListener

internal class SuccessListenerAdapter<T>(
    private val function: (T) -> Unit,
) : OnSuccessListener<T> {
    override fun onSuccess(result: T) {
        function(result)
    }
}
