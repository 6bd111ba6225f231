/*
 * Holds back an action behind a confirmation dialog when some labelled fields are blank. confirm
 * either runs the callback at once or stores a pending request in Compose state. Dialog must be
 * placed in composition to show that request. It clears the request on confirm, cancel or dismiss,
 * and runs the callback only on confirm.
 */
package ci.mdt.mobile.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import kotlin.Pair

class DocumentFieldWarning {
    private data class Request(val fields: List<String>, val action: String, val proceed: () -> Unit)

    /**
     * This is snapshot state, so setting it from confirm recomposes Dialog, and null means no
     * dialog is shown.
     */
    private var pending by mutableStateOf<Request?>(null)

    // Runs proceed at once when no field is blank; otherwise asks for confirmation first.
    fun confirm(fields: List<Pair<String, String>>, action: String, proceed: () -> Unit) {
        /**
         * Keeps the labels of blank values (empty or whitespace) and drops repeated labels, so
         * [("Lot",""),("Lot"," "),("Section","A")] gives [Lot].
         */
        val empty = fields.filter { it.second.isBlank() }.map { it.first }.distinct()
        if (empty.isEmpty()) proceed() else pending = Request(empty, action, proceed)
    }

    @Composable
    fun Dialog() {
        // Emits nothing while no request is pending.
        val request = pending ?: return
        AlertDialog(
            onDismissRequest = { pending = null },
            confirmButton = { TextButton(onClick = { pending = null; request.proceed() }) { Text(request.action) } },
            dismissButton = { TextButton(onClick = { pending = null }) { Text("Annuler") } },
            title = { Text("Champs requis vides") },
            text = {
                Column(
                    modifier = Modifier
                        .heightIn(max = 300.dp)
                        .verticalScroll(rememberScrollState()),
                    verticalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    Text("Ces champs sont vides. Vous pouvez les compléter ou poursuivre avec les informations disponibles.")
                    Text(request.fields.joinToString("\n") { "• $it" })
                }
            },
        )
    }
}
