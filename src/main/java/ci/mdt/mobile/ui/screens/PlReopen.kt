/*
 * Reopens a stored PL revision through the view model and reflects the outcome in the UI, with
 * busy set while openPlRevision runs.
 */
package ci.mdt.mobile.ui.screens

import android.widget.Toast

/** Rouvre une révision de PL. */
suspend fun reopenPlRevision(
    vm:ci.mdt.mobile.MdtViewModel,
    id:String,
    ctx:android.content.Context,
    busy:androidx.compose.runtime.MutableState<Boolean>,
    reeditDialog:androidx.compose.runtime.MutableState<Boolean>,
    selectedRevisionId:androidx.compose.runtime.MutableState<String?>
){
busy.value=true
    val opened=vm.openPlRevision(id)
    busy.value=false
    // On success the re-edit dialog closes and the selection is cleared; on failure both stay as
    // they were, so the user can retry.
    if(opened){
        reeditDialog.value=false
        selectedRevisionId.value=null
        Toast.makeText(ctx,"Plan de localisation rouvert.",Toast.LENGTH_SHORT).show()
    }else{
        Toast.makeText(ctx,"Impossible de rouvrir ce PL.",Toast.LENGTH_LONG).show()
    }
}
