/*
 * Maps a list index to its item's key through key.
 */
package ci.mdt.mobile.ui.screens

internal class ParcelItemKeyA<T>(
    private val key: (T) -> Any,
    private val items: List<T>,
) : (Int) -> Any {
    override fun invoke(i: Int): Any = key(items[i])
}
