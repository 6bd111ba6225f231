/*
 * Key selector returning null for every item, including null ones.
 */
package ci.mdt.mobile.ui.screens

internal object NullItemKey : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
