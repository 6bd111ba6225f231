/*
 * Maps an index to its item's content type; bad indexes throw.
 */
package ci.mdt.mobile.ui.screens

internal class ItemContentTypeFunction(
    private val contentType: (Any) -> Any,
    private val items: List<Any>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        return contentType(items[index])
    }
}
