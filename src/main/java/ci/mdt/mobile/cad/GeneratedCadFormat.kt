/*
 * Export formats, each with a display label and a file extension.
 */
package ci.mdt.mobile.cad

enum class GeneratedCadFormat(val label: String, val extension: String) {
    DXF("DXF", "dxf"),
    DWG("DWG", "dwg"),
    PDF("PDF", "pdf")
}
