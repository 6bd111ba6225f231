/*
 * Key function that ignores its argument and always returns null.
 */
package ci.mdt.mobile.ui.screens

internal object ParcelNullKey : (Any?) -> Nothing? {
    override fun invoke(p1: Any?): Nothing? = null
}
