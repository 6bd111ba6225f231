/*
 * Returns the key of the file in items at the given index.
 */
package ci.mdt.mobile.ui.screens

import java.io.File

private class FileItemKeyFunction(
    private val key: (File) -> Any, private val items: List<File>
) : (Int) -> Any {
    override fun invoke(p1: Int): Any = key(items[p1])
}
