/*
 * Turns a local DXF file or a content URI into a CadScene. read(file) first asks DxfSceneCache for
 * a stored scene and, on a miss, decodes the stream and hands the result to one background thread
 * for storing; read(uri) always decodes. createPairReader inspects the stream's first bytes: a
 * byte-order mark or the binary sentinel picks the reader, and text without a BOM gets its charset
 * from a 128 KiB sample. Every probe uses mark/reset on one shared BufferedInputStream, so each
 * must reset before the next one reads.
 */
package ci.mdt.mobile.cad

import android.content.Context
import android.net.Uri
import java.io.BufferedInputStream
import java.io.File
import java.io.InputStream
import java.nio.charset.Charset
import java.util.Locale
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import kotlin.text.Charsets
import kotlin.text.Regex
import kotlin.text.RegexOption

// Decodes ASCII and binary DXF files into a CadScene, using DxfSceneCache as a local index.
object DxfSceneDecoder {
    /**
     * Common type for the binary and ASCII readers that createPairReader returns; being
     * AutoCloseable, it can be used in a use block.
     */
    interface PairReader : AutoCloseable {
        val pairCount: Long
        fun next(): DxfPair?
        fun push(pair: DxfPair)
    }

    /**
     * A single thread runs cache stores one after another, off the caller's path; as a daemon
     * thread it does not keep the process alive.
     */
    private val cacheWriter: ExecutorService = Executors.newSingleThreadExecutor { runnable ->
        Thread(runnable, "MDT-DXF-Cache").apply {
            isDaemon = true
            priority = Thread.MIN_PRIORITY
        }
    }

    private fun consumeTextBom(input: BufferedInputStream): Charset? {
        // Four bytes are read under the mark, then the stream is reset and only the BOM's length
        // is skipped, so input without a BOM is left at its start.
        input.mark(4)
        val first = input.read()
        val second = input.read()
        val third = input.read()
        input.read()
        return when {
            first == 0xEF && second == 0xBB && third == 0xBF -> {
                input.reset(); input.skip(3); Charsets.UTF_8
            }
            first == 0xFF && second == 0xFE -> {
                input.reset(); input.skip(2); Charsets.UTF_16LE
            }
            first == 0xFE && second == 0xFF -> {
                input.reset(); input.skip(2); Charsets.UTF_16BE
            }
            else -> {
                input.reset()
                null
            }
        }
    }

    private fun validUtf8Prefix(bytes: ByteArray, size: Int): Boolean {
        var offset = 0
        var multibyte = false
        while (offset < size) {
            val byte = bytes[offset].toInt() and 0xff
            if (byte < 0x80) {
                offset++
                continue
            }
            // Bytes 0x80–0xC1 and 0xF5 and above can never start a UTF-8 sequence, so they reject
            // the sample at once.
            val continuationCount = when (byte) {
                in 0xC2..0xDF -> 1
                in 0xE0..0xEF -> 2
                in 0xF0..0xF4 -> 3
                else -> return false
            }
            // A sequence cut off by the sample's end counts as valid, since the sample is a
            // fixed-size slice of a longer file.
            if (offset + continuationCount >= size) return true
            for (index in 1..continuationCount) {
                val continuation = bytes[offset + index].toInt() and 0xff
                if (continuation !in 0x80..0xBF) return false
            }
            // These checks reject overlong forms (E0 or F0 with a low second byte), surrogates (ED
            // with second byte ≥ 0xA0) and values above U+10FFFF (F4 with second byte ≥ 0x90).
            if (continuationCount == 2) {
                val second = bytes[offset + 1].toInt() and 0xff
                if (byte == 0xE0 && second < 0xA0) return false
                if (byte == 0xED && second >= 0xA0) return false
            }
            if (continuationCount == 3) {
                val second = bytes[offset + 1].toInt() and 0xff
                if (byte == 0xF0 && second < 0x90) return false
                if (byte == 0xF4 && second >= 0x90) return false
            }
            offset += continuationCount + 1
            multibyte = true
        }
        // Pure ASCII returns false, so it falls through to the windows-1252 default, which reads
        // ASCII the same way.
        return multibyte
    }

    private fun charsetFromCodePage(sample: ByteArray, size: Int): Charset? {
        // ISO-8859-1 maps every byte to exactly one char, so the header regexes can run whatever
        // the real encoding is.
        val text = String(sample, 0, size, Charsets.ISO_8859_1)
        val version = Regex("\\\$ACADVER\\s*\\r?\\n\\s*1\\s*\\r?\\n\\s*AC(\\d+)", RegexOption.IGNORE_CASE)
            .find(text)?.groupValues?.getOrNull(1)?.toIntOrNull()
        // For example, "AC1024" gives 1024 ≥ 1021 and selects UTF-8, while "AC1018" falls through
        // to the $DWGCODEPAGE lookup.
        if (version != null && version >= 1021) return Charsets.UTF_8
        val codePage = Regex("\\\$DWGCODEPAGE\\s*\\r?\\n\\s*3\\s*\\r?\\n\\s*([^\\r\\n]+)", RegexOption.IGNORE_CASE)
            .find(text)?.groupValues?.getOrNull(1)?.trim()?.uppercase(Locale.ROOT)
            ?: return null
        val name = when {
            codePage == "UTF-8" || codePage == "UTF8" -> "UTF-8"
            // For example, "ANSI_1252" becomes "windows-1252"; names the JVM does not know yield
            // null via runCatching.
            codePage.startsWith("ANSI_") -> "windows-" + codePage.removePrefix("ANSI_")
            codePage.startsWith("DOS") -> codePage.replace("_", "-")
            codePage == "ISO8859-1" -> "ISO-8859-1"
            else -> null
        } ?: return null
        return runCatching { Charset.forName(name) }.getOrNull()
    }

    private fun detectAsciiCharset(
        input: BufferedInputStream,
        bomCharset: Charset?
    ): Charset {
        if (bomCharset != null) return bomCharset
        // The read limit exceeds the sample size so reset() still works after the full sample has
        // been read.
        input.mark(128 * 1024 + 8)
        val sample = ByteArray(128 * 1024)
        var size = 0
        while (size < sample.size) {
            val read = input.read(sample, size, sample.size - size)
            if (read <= 0) break
            size += read
        }
        input.reset()
        // Order of precedence: declared header encoding, then a valid UTF-8 sample, then
        // windows-1252, or ISO-8859-1 if the platform lacks windows-1252.
        charsetFromCodePage(sample, size)?.let { return it }
        if (validUtf8Prefix(sample, size)) return Charsets.UTF_8
        return runCatching { Charset.forName("windows-1252") }.getOrDefault(Charsets.ISO_8859_1)
    }

    private fun createPairReader(source: InputStream): PairReader {
        val buffered = source as? BufferedInputStream ?: BufferedInputStream(source, 256 * 1024)
        val bomCharset = consumeTextBom(buffered)
        if (bomCharset == null) {
            // Binary DXF files start with a fixed sentinel; anything else is read as text.
            val binarySignature = "AutoCAD Binary DXF\r\n\u001a\u0000".toByteArray(Charsets.ISO_8859_1)
            buffered.mark(64)
            val signature = ByteArray(binarySignature.size)
            var read = 0
            // read() may return fewer bytes than asked, so the loop fills the buffer; a stream
            // shorter than the sentinel is read as text.
            while (read < signature.size) {
                val count = buffered.read(signature, read, signature.size - read)
                if (count < 0) break
                read += count
            }
            if (read == binarySignature.size && signature.contentEquals(binarySignature)) {
                // The two bytes after the sentinel are only peeked at, so the binary reader starts
                // right after the sentinel.
                buffered.mark(4)
                val first = buffered.read()
                val second = buffered.read()
                buffered.reset()
                return BinaryPairReader(buffered, first == 0 && second == 0)
            }
            // Rewinds so the text reader sees the stream from its first byte.
            buffered.reset()
        }
        return AsciiPairReader(buffered, detectAsciiCharset(buffered, bomCharset))
    }

    fun read(file: File, onProgress: ((Int, String) -> Unit)? = null): CadScene {
        require(file.isFile && file.length() > 0L) { "Fichier DXF local introuvable ou vide." }
        DxfSceneCache.load(file, onProgress)?.let { cached ->
            onProgress?.invoke(100, "DXF prêt · index local")
            return cached
        }
        // The file length is passed to readStream; the URI path passes 0L instead.
        val scene = file.inputStream().use { readStream(it, file.length(), onProgress) }
        onProgress?.invoke(100, "DXF prêt")
        // The scene is returned without waiting for the store to finish.
        cacheWriter.execute {
            runCatching { android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND) }
            DxfSceneCache.store(file, scene)
        }
        return scene
    }

    fun read(context: Context, uri: Uri, onProgress: ((Int, String) -> Unit)? = null): CadScene {
        // A null stream from open ends in an error; URI reads never touch the cache.
        return open(context, uri)?.use { input -> readStream(input, 0L, onProgress) }
            ?: error("Fichier DXF inaccessible")
    }

}
