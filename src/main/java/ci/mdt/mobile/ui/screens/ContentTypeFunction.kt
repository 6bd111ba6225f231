/*
 * Maps a list index to the content type of the file at that index in items.
 */
package ci.mdt.mobile.ui.screens

import java.io.File

private class ContentTypeFunction(
    private val contentType: (File) -> Any?,
    private val items: List<File>
) : (Int) -> Any? {
    override fun invoke(p1: Int): Any? = contentType(items[p1])
}
