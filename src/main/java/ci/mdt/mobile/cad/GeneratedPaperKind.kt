/*
 * Paper kinds that choose the DXF version and the PDF layout.
 */
package ci.mdt.mobile.cad

enum class GeneratedPaperKind { DT, PL, GENERIC }
