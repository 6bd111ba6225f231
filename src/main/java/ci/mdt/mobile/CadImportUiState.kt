/*
 * Immutable import state; defaults mean idle, empty label, no error.
 */
package ci.mdt.mobile

data class CadImportUiState(val running: Boolean = false, val label: String = "", val error: String? = null)
