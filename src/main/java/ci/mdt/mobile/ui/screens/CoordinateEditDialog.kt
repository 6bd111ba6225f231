package ci.mdt.mobile.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import ci.mdt.mobile.cad.CadCoordinateEdit
import ci.mdt.mobile.model.Point2
import java.util.Locale

/** Éditeur des sommets de l'objet choisi ; seuls les champs modifiés déplacent leur sommet. */
@Composable
internal fun CoordinateEditDialog(target: CadCoordinateEdit.Target, onDismiss: () -> Unit, onApply: (Map<Int, Point2>) -> Unit) {
    val initial = remember(target) { CadCoordinateEdit.points(target).map { vertexText(it.x) to vertexText(it.y) } }
    val fields = remember(target) { initial.map { (x, y) -> mutableStateOf(x) to mutableStateOf(y) } }
    val invalid = remember(target) { mutableStateOf(false) }
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("Coordonnées des sommets") },
        text = {
            Column(Modifier.heightIn(max = 420.dp).verticalScroll(rememberScrollState()), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                fields.forEachIndexed { index, (x, y) ->
                    Text("Sommet ${index + 1}", style = MaterialTheme.typography.labelMedium)
                    Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                        OutlinedTextField(value = x.value, onValueChange = { x.value = it }, label = { Text("X") }, singleLine = true, modifier = Modifier.weight(1f))
                        OutlinedTextField(value = y.value, onValueChange = { y.value = it }, label = { Text("Y") }, singleLine = true, modifier = Modifier.weight(1f))
                    }
                }
                if (invalid.value) Text("Coordonnées X/Y invalides", color = MaterialTheme.colorScheme.error)
            }
        },
        confirmButton = {
            TextButton(onClick = {
                val edited = mutableMapOf<Int, Point2>()
                fields.forEachIndexed { index, (x, y) ->
                    if (x.value != initial[index].first || y.value != initial[index].second) {
                        val px = CadCoordinateEdit.parse(x.value)
                        val py = CadCoordinateEdit.parse(y.value)
                        if (px == null || py == null) {
                            invalid.value = true
                            return@TextButton
                        }
                        edited[index] = Point2(px, py)
                    }
                }
                onApply(edited)
            }) { Text("Appliquer") }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text("Annuler") } },
    )
}

private fun vertexText(value: Double): String = String.format(Locale.FRANCE, "%.3f", value)
