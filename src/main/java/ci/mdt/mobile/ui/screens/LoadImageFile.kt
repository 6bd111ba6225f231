/*
 * Runs the supplied suspending loader and returns its file unchanged.
 */
package ci.mdt.mobile.ui.screens

import java.io.File

internal suspend fun loadImageFile(load: suspend () -> File): File = load()
