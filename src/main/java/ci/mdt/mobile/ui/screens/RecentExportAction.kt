package ci.mdt.mobile.ui.screens

/**
 * The two actions this file offers on a recent export.
 */
private enum class RecentExportAction {
    SHARE,
    SAVE,
}
