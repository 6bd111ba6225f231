/*
 * Pairs two endpoint positions with a source id that defaults to -1.
 */
package ci.mdt.mobile.cad

import ci.mdt.mobile.model.Point2

data class CadSnapSegment(val a: Point2, val b: Point2, val sourceId: Int = -1)
