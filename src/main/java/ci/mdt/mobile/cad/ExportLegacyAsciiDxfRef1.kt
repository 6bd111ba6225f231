/*
 * Function object holding one BufferedWriter; each call passes its Int and value to
 * exportLegacyAsciiDxfPair.
 */
package ci.mdt.mobile.cad

import java.io.BufferedWriter

private class ExportLegacyAsciiDxfRef1(
    private val out: BufferedWriter,
) : (Int, Any) -> Unit {
    override fun invoke(p1: Int, p2: Any) {
        exportLegacyAsciiDxfPair(out, p1, p2)
    }
}
