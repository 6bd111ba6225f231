/*
 * Wraps a BufferedWriter so each Int-value invocation is handed directly to writeStructuredDxfPair
 * without other work.
 */
package ci.mdt.mobile.cad

import java.io.BufferedWriter

private class WriteStructuredDxfRef11(
    private val out: BufferedWriter,
) : (Int, Any) -> Unit {
    override fun invoke(p1: Int, p2: Any) {
        writeStructuredDxfPair(out, p1, p2)
    }
}
