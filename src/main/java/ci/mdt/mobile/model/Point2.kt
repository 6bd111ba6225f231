package ci.mdt.mobile.model

/** Point plan (coordonnées du dessin, en mètres). */
data class Point2(val x: Double, val y: Double)
