/*
 * Enumerates five shape-drawing tools plus selection and deletion modes.
 */
package ci.mdt.mobile.model

enum class DrawTool {
    POINT, LINE, POLYLINE, POLYGON, CIRCLE,
    SELECT, DELETE,
}
