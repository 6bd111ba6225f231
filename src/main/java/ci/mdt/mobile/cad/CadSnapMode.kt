/*
 * Defines the snap modes, each with a display name and a priority number. DEFAULT leaves out
 * QUADRANT and NEAREST. ALL holds every mode.
 */
package ci.mdt.mobile.cad

/**
 * Priority runs from 0 for INTERSECTION up to 6 for NEAREST, and several modes share the same
 * value.
 */
enum class CadSnapMode(val displayName: String, val priority: Int) {
    ENDPOINT("Extrémité", 1),
    MIDPOINT("Milieu", 2),
    CENTER("Centre", 2),
    INTERSECTION("Intersection", 0),
    PERPENDICULAR("Perpendiculaire", 1),
    TANGENT("Tangente", 1),
    QUADRANT("Quadrant", 2),
    POINT("Point", 1),
    NEAREST("Plus proche", 6);

    companion object {
        /**
         * linkedSetOf keeps declaration order when the set is iterated.
         */
        val DEFAULT: Set<CadSnapMode> = linkedSetOf(
            ENDPOINT,
            MIDPOINT,
            CENTER,
            INTERSECTION,
            PERPENDICULAR,
            TANGENT,
            POINT
        )
        val ALL: Set<CadSnapMode> = entries.toSet()
    }
}
