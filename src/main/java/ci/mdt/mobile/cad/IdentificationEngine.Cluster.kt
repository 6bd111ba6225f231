/*
 * Wraps a list of selected lot data as one immutable group value.
 */
package ci.mdt.mobile.cad

import ci.mdt.mobile.model.SelectedLotData

private data class Cluster(val lots: List<SelectedLotData>)
