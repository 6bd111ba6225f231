package ci.mdt.mobile.io

import android.content.res.AssetFileDescriptor
import java.io.InputStream

/** Wrapper sur le flux borné d'AssetFileDescriptor qui ferme l'AFD à la fermeture. */
internal class AssetFileInputStream(private val afd: AssetFileDescriptor) : InputStream() {
    private val fis = afd.createInputStream()
    override fun read(): Int = fis.read()
    override fun read(b: ByteArray, off: Int, len: Int): Int = fis.read(b, off, len)
    override fun skip(n: Long): Long = fis.skip(n)
    override fun available(): Int = fis.available()
    /**
     * Each close is guarded on its own, so the descriptor is closed even if the stream's close
     * throws.
     */
    override fun close() { runCatching { fis.close() }; runCatching { afd.close() } }
}
