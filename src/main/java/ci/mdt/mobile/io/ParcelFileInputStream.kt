/*
 * Adapts a ParcelFileDescriptor into an InputStream by passing each read to a stream on its
 * descriptor; close() then shuts both.
 */
package ci.mdt.mobile.io

import android.os.ParcelFileDescriptor
import java.io.InputStream

/** Wrapper sur ParcelFileDescriptor.fileDescriptor qui ferme le PFD à la fermeture. */
internal class ParcelFileInputStream(private val pfd: ParcelFileDescriptor) : InputStream() {
    private val fis = java.io.FileInputStream(pfd.fileDescriptor)
    override fun read(): Int = fis.read()
    override fun read(b: ByteArray, off: Int, len: Int): Int = fis.read(b, off, len)
    override fun skip(n: Long): Long = fis.skip(n)
    override fun available(): Int = fis.available()
    /**
     * Separate runCatching blocks mean the descriptor is still closed even if closing the stream
     * throws.
     */
    override fun close() { runCatching { fis.close() }; runCatching { pfd.close() } }
}
