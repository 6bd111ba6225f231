/*
 * Lists the two choices for a recent export: SHARE or SAVE.
 */
package ci.mdt.mobile.ui.screens

internal enum class RecentExportAction {
    SHARE,
    SAVE,
}
