/*
 * Orders CAD layers alphabetically by name, ignoring letter case.
 */
package ci.mdt.mobile.ui.screens

import ci.mdt.mobile.cad.CadLayer

internal class LayerNameComparator : Comparator<CadLayer> {
    override fun compare(a: CadLayer, b: CadLayer): Int = compareValues(a.name.lowercase(), b.name.lowercase())
}
