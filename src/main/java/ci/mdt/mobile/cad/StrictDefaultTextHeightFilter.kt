/*
 * Singleton predicate that returns true only for values that are CadEntity.Text instances.
 */
package ci.mdt.mobile.cad

object StrictDefaultTextHeightFilter : (Any) -> Boolean {
    override fun invoke(p1: Any): Boolean {
        return p1 is CadEntity.Text
    }
}
