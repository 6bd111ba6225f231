/*
 * Draws one editable card for a scanned coordinate row inside a column: a header with a title that
 * toggles the card open, a status label and confirm and delete buttons, then X and Y fields. When
 * the card is open it also shows a name field, the raw scanned text and buttons to apply the row
 * or clear its logs. Each edit builds a new ScanRow copy and writes it back into the shared pages
 * state, either through updateRow or through commitRows. commitRows drops the write while busy is
 * true. All cards share the one expandedRow index, so opening one card closes any other, and -1
 * means no card is open.
 */
package ci.mdt.mobile.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.Clear
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import ci.mdt.mobile.model.ScanRow
import ci.mdt.mobile.scan.CoordinateNumber
import ci.mdt.mobile.scan.CoordinateScanPage
import ci.mdt.mobile.scan.CoordinateScanRows

/**
 * cardIndex is this row's position in rows and is the index used for edits, deletion and
 * expansion. The caller supplies hasValidCoordinates and autoValidated, which decide the status
 * label, its colour and whether the confirm button appears.
 */
@Composable
@Suppress("FunctionName")
internal fun ColumnScope.ScanTileContent(
    cardIndex: Int,
    row: ScanRow,
    busy: MutableState<Boolean>,
    pages: MutableState<List<CoordinateScanPage>>,
    page: CoordinateScanPage,
    rows: List<ScanRow>,
    expandedRow: MutableIntState,
    hasValidCoordinates: Boolean,
    autoValidated: Boolean,
) {
    Column(
        modifier = Modifier.padding(horizontal = 10.dp, vertical = 4.dp),
        verticalArrangement = Arrangement.spacedBy(4.dp),
    ) {
        Row(
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.Start
        ) {
            // Toggles the detail section of this row.
            TextButton(
                onClick = { expandedRow.intValue = if (expandedRow.intValue == cardIndex) -1 else cardIndex },
                contentPadding = PaddingValues(horizontal = 4.dp)
            ) {
                Text(rowTitle(row, cardIndex))
            }
            // The first matching case wins, so a user confirmation outranks automatic validation.
            // A confirmation counts only while the coordinates are valid. For example, with
            // userConfirmed true, hasValidCoordinates false and autoValidated false, the label
            // reads "Incomplet" in the error colour.
            Text(
                when {
                    row.userConfirmed && hasValidCoordinates -> "Validée"
                    autoValidated -> "Validée automatiquement"
                    hasValidCoordinates -> "À vérifier"
                    else -> "Incomplet"
                },
                color = if (autoValidated || (row.userConfirmed && hasValidCoordinates)) MaterialTheme.colorScheme.primary
                else MaterialTheme.colorScheme.error,
                style = MaterialTheme.typography.labelSmall,
                modifier = Modifier.weight(1f)
            )
            // The confirm button appears for every row with valid coordinates that was not
            // validated automatically, including rows already confirmed. Pressing it sets
            // userConfirmed to true through CoordinateScanRows.edit.
            if (hasValidCoordinates && !autoValidated) {
                IconButton(
                    onClick = {
                        commitRows(
                            page.copy(
                                rows = CoordinateScanRows.edit(
                                    rows,
                                    cardIndex,
                                    row.copy(userConfirmed = true)
                                )
                            ),
                            pages,
                            busy
                        )
                    },
                    enabled = !busy.value
                ) {
                    Icon(
                        Icons.Filled.Check,
                        contentDescription = "Valider ${row.label}"
                    )
                }
            }
            // Deletion writes straight into pages instead of going through commitRows. It replaces
            // every page equal to page with a copy that lacks this index. expandedRow is reset to
            // -1 because the later rows shift down by one, and an open index would otherwise point
            // at a different row.
            IconButton(
                onClick = {
                    val nextRows = rows.filterIndexed { index, _ -> index != cardIndex }
                    pages.value = pages.value.map { if (it == page) page.copy(rows = nextRows) else it }
                    expandedRow.intValue = -1
                },
                enabled = !busy.value
            ) {
                Icon(
                    Icons.Filled.Delete,
                    contentDescription = "Supprimer ${row.label}"
                )
            }
        }
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top
        ) {
            // A confirmation survives an X edit only while the row stays complete with the new
            // value, so an unreadable entry clears it. isError marks text that
            // CoordinateNumber.read rejects, but an empty field is not marked as an error.
            OutlinedTextField(
                value = row.x,
                onValueChange = { x ->
                    updateRow(
                        rows,
                        busy,
                        pages,
                        page,
                        cardIndex,
                        row.copy(x = x, userConfirmed = row.userConfirmed && CoordinateScanRows.complete(row.copy(x = x)))
                    )
                },
                label = { Text("X Longitude") },
                isError = row.x.isNotBlank() && CoordinateNumber.read(row.x) == null,
                singleLine = true,
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal),
                modifier = Modifier.weight(1f),
                enabled = !busy.value
            )
            // The Y field follows the same rules as X: the confirmation is rechecked against the
            // edited row, and non-blank text that cannot be read is marked as an error.
            OutlinedTextField(
                value = row.y,
                onValueChange = { y ->
                    updateRow(
                        rows,
                        busy,
                        pages,
                        page,
                        cardIndex,
                        row.copy(y = y, userConfirmed = row.userConfirmed && CoordinateScanRows.complete(row.copy(y = y)))
                    )
                },
                label = { Text("Y Latitude") },
                isError = row.y.isNotBlank() && CoordinateNumber.read(row.y) == null,
                singleLine = true,
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal),
                modifier = Modifier.weight(1f),
                enabled = !busy.value
            )
        }
        // Only the card whose index equals the shared expandedRow shows these details.
        if (expandedRow.intValue == cardIndex) {
            // Renaming keeps userConfirmed only when the row is already confirmed and
            // CoordinateScanRows.complete accepts the row as it was before the new label.
            OutlinedTextField(
                value = row.label,
                onValueChange = { label ->
                    updateRow(
                        rows,
                        busy,
                        pages,
                        page,
                        cardIndex,
                        row.copy(label = label, userConfirmed = row.userConfirmed && CoordinateScanRows.complete(row))
                    )
                },
                label = { Text("Nom du point") },
                singleLine = true,
                modifier = Modifier.fillMaxWidth(),
                enabled = !busy.value
            )
            // The raw scanned text is shown for reference only when it is not blank.
            if (row.raw.isNotBlank()) {
                Text(
                    row.raw,
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant
                )
            }
            Row(
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top
            ) {
                // The confirmation is set to whatever CoordinateScanRows.complete reports, so applying an
                // unresolved row clears an earlier confirmation instead of keeping it.
                TextButton(
                    onClick = {
                        commitRows(
                            page.copy(
                                rows = CoordinateScanRows.edit(
                                    rows,
                                    cardIndex,
                                    row.copy(userConfirmed = CoordinateScanRows.complete(row))
                                )
                            ),
                            pages,
                            busy
                        )
                    },
                    enabled = !busy.value
                ) {
                    Icon(Icons.Filled.Check, null)
                    Spacer(Modifier.width(4.dp))
                    Text("Appliquer", style = MaterialTheme.typography.labelMedium)
                }
                // This empties only rawLog and parserLog. The coordinates, the label and the
                // confirmation stay as they are.
                TextButton(
                    onClick = {
                        updateRow(
                            rows,
                            busy,
                            pages,
                            page,
                            cardIndex,
                            row.copy(rawLog = "", parserLog = "")
                        )
                    },
                    enabled = !busy.value
                ) {
                    Icon(Icons.Filled.Clear, null)
                    Spacer(Modifier.width(4.dp))
                    Text("Effacer traces", style = MaterialTheme.typography.labelMedium)
                }
            }
        }
        Spacer(Modifier.height(4.dp))
    }
}

// The point name, or its position when the row has none.
private fun rowTitle(row: ScanRow, index: Int): String = row.label.ifBlank { "Point ${index + 1}" }

// Writes the rows of page back into pages; ignored while busy, like every other row edit.
private fun commitRows(page: CoordinateScanPage, pages: MutableState<List<CoordinateScanPage>>, busy: MutableState<Boolean>) {
    // page already holds the edited rows, so its own rows list is passed back as the rows to
    // store.
    if (!busy.value) updateRows(pages, page, page.rows)
}
