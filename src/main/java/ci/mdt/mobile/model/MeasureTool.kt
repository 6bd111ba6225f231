/*
 * Enumerates the six measuring tools, from distance and angle to coordinates.
 */
package ci.mdt.mobile.model

enum class MeasureTool {
    DISTANCE,
    POLYLINE,
    AREA,
    POLYGON_INFO,
    ANGLE,
    COORDINATE,
}
