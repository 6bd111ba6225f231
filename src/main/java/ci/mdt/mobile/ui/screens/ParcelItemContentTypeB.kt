/*
 * Maps a list index to its item's content type through contentType.
 */
package ci.mdt.mobile.ui.screens

internal class ParcelItemContentTypeB<T>(
    private val contentType: (T) -> Any?,
    private val items: List<T>,
) : (Int) -> Any? {
    override fun invoke(i: Int): Any? = contentType(items[i])
}
