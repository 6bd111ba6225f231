/*
 * Wraps a path string in a File without touching the disk.
 */
package ci.mdt.mobile.ui.screens

import java.io.File

private suspend fun fileFromPath(path: String): File = File(path)
