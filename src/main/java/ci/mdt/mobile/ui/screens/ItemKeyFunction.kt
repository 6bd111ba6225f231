/*
 * Turns a two-argument key function into a per-index key lookup over a fixed item list.
 */
package ci.mdt.mobile.ui.screens

private class ItemKeyFunction(
    private val key: (Int, Any) -> Any,
    private val items: List<Any>
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key.invoke(index, items[index])
}
