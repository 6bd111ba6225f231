/*
 * Rebuilds an update package into an output file, either by streaming every byte through the
 * caller's range reader or by copying spans of the installed package whose size and SHA-256 digest
 * match an index stored after the new package's ZIP end record. rebuild picks the path from the
 * recovery policy's begin result and reports percentages. On failure it deletes the output and
 * wraps I/O and argument errors in a user-facing IOException. reuseLocal fetches the tail first,
 * parses it with blocks, and indexes the installed package with blocks or, failing that,
 * localBlocks. It then writes fetched gaps and reused spans in ascending offset order, with
 * receive requiring each fetch to deliver exactly its span.
 */
package ci.mdt.mobile.ui.screens

import java.io.BufferedOutputStream
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.OutputStream
import java.io.RandomAccessFile
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.security.MessageDigest

/**
 * Rebuilds an APK update, either as a full download through readRange or by reusing
 * matching entries of the installed package and fetching only the missing ranges.
 */
internal object MobileApkUpdate {
    /**
     * Marks the start of the 40-byte index records that follow the end record; blocks compares it
     * byte by byte.
     */
    private val magic = "MDTAPK1\n".toByteArray(Charsets.US_ASCII)
    /**
     * 22 bytes is the fixed end-of-central-directory record and 65,535 the largest comment its
     * 16-bit length field allows, so a tail of this size holds the end record plus any comment,
     * where the index lives.
     */
    private const val MAX_TAIL_BYTES = 22 + 65_535

    fun rebuild(
        installed: File,
        output: File,
        apkBytes: Long,
        readRange: (Long, Long, OutputStream) -> Unit,
        onProgress: (Int) -> Unit,
    ) {
        // Rejects packages shorter than an end record, larger than 2^31 bytes, or an output that
        // resolves to the installed file, which reuseLocal reads while writing.
        if (apkBytes < 22 || apkBytes > Int.MAX_VALUE + 1L || installed.canonicalFile == output.canonicalFile) {
            throw IOException("Paquet ou destination de mise à jour invalide.")
        }
        // A true result selects the full download; either way succeeded or failed is reported once
        // the outcome is known.
        val partialResumeAuthorized = MobileUpdateRecoveryPolicy.begin(apkBytes)
        try {
            if (partialResumeAuthorized) {
                // Starting at -1 guarantees the first computed percentage is emitted, even 0.
                var emittedPercent = -1
                BufferedOutputStream(FileOutputStream(output), 128 * 1024).use { stream ->
                    receive(
                        readRange,
                        0,
                        apkBytes,
                        object : OutputStream() {
                            var written = 0L

                            override fun write(value: Int) {
                                stream.write(value)
                                written += 1
                                report()
                            }

                            override fun write(bytes: ByteArray, offset: Int, length: Int) {
                                stream.write(bytes, offset, length)
                                written += length
                                report()
                            }

                            fun report() {
                                val percent = (written * 100 / apkBytes).toInt()
                                if (percent != emittedPercent) {
                                    emittedPercent = percent
                                    onProgress(percent)
                                }
                            }
                        },
                    )
                }
                // Checked after use has closed the stream, so buffered bytes are already on disk.
                if (output.length() != apkBytes) {
                    throw IOException("Le téléchargement complet est incomplet.")
                }
            } else {
                reuseLocal(installed, output, apkBytes, readRange, onProgress)
            }
            MobileUpdateRecoveryPolicy.succeeded(apkBytes)
            onProgress(100)
        } catch (error: Exception) {
            // The partial output is removed for every exception; only I/O and argument errors are
            // rewrapped, others are rethrown unchanged.
            output.delete()
            if (error is IOException || error is IllegalArgumentException) {
                MobileUpdateRecoveryPolicy.failed(apkBytes)
                throw IOException(
                    if (partialResumeAuthorized) {
                        "Le téléchargement a été interrompu. Vérifiez votre connexion et réessayez."
                    } else {
                        "La mise à jour partielle a échoué. Sélectionnez « Mettre à jour » pour réessayer."
                    },
                    error,
                )
            }
            throw error
        }
    }

    private fun reuseLocal(
        installed: File,
        output: File,
        apkBytes: Long,
        readRange: (Long, Long, OutputStream) -> Unit,
        onProgress: (Int) -> Unit,
    ) {
        // For a 30,000-byte package the tail is the whole file and overlayStart is 0, so every
        // block is skipped below and the rebuild stops at the reusedBytes check.
        val tailBytes = minOf(apkBytes, MAX_TAIL_BYTES.toLong()).toInt()
        val overlayStart = apkBytes - tailBytes
        val candidateTail = ByteArrayOutputStream(tailBytes).also { tail ->
            receive(readRange, overlayStart, apkBytes, tail)
        }.toByteArray()
        // The tail is parsed before the installed file is checked, so a missing or invalid index
        // fails without touching local data.
        val remoteBlocks = blocks(candidateTail, apkBytes)
        if (!installed.isFile) {
            throw IOException("La version installée est introuvable. Aucun téléchargement complet automatique effectué.")
        }
        RandomAccessFile(installed, "r").use { source ->
            val localTailBytes = minOf(source.length(), MAX_TAIL_BYTES.toLong()).toInt()
            val localTail = ByteArray(localTailBytes)
            source.seek(source.length() - localTailBytes)
            source.readFully(localTail)
            // An installed package without an index is described instead by hashing its ZIP
            // entries directly.
            val localBlocks = try {
                blocks(localTail, source.length())
            } catch (e: IOException) {
                localBlocks(source, localTail)
            }
            // For duplicate keys associateBy keeps the last block.
            val localIndex = localBlocks.associateBy { it.key }
            if (remoteBlocks.none { it.key in localIndex }) {
                throw IOException("Aucun fichier réutilisable. Aucun téléchargement complet automatique effectué.")
            }
            var cursor = 0L
            var reusedBytes = 0L
            BufferedOutputStream(FileOutputStream(output), 128 * 1024).use { stream ->
                val buffer = ByteArray(128 * 1024)
                remoteBlocks.forEach { block ->
                    if (block.offset >= overlayStart) return@forEach
                    val local = localIndex[block.key] ?: return@forEach
                    // The local span is rehashed so bytes that no longer match their digest are
                    // fetched rather than copied.
                    val digest = MessageDigest.getInstance("SHA-256")
                    source.seek(local.offset)
                    var remaining = local.key.bytes
                    while (remaining > 0) {
                        val read = minOf(remaining, buffer.size.toLong()).toInt()
                        source.readFully(buffer, 0, read)
                        digest.update(buffer, 0, read)
                        remaining -= read
                    }
                    if (ByteBuffer.wrap(digest.digest()) != local.key.digest) return@forEach

                    // Fetches the gap since the previous block; blocks guarantees ascending,
                    // non-overlapping offsets, so cursor never passes block.offset.
                    receive(readRange, cursor, block.offset, stream)
                    // Clipped to overlayStart: a block from 900 to 1,100 with overlayStart 1,000
                    // copies 100 local bytes and the tail supplies the rest.
                    cursor = minOf(block.end, overlayStart)
                    source.seek(local.offset)
                    var copy = cursor - block.offset
                    while (copy > 0) {
                        val read = minOf(copy, buffer.size.toLong()).toInt()
                        source.readFully(buffer, 0, read)
                        stream.write(buffer, 0, read)
                        copy -= read
                    }
                    reusedBytes += cursor - block.offset
                    onProgress((cursor * 100 / apkBytes).toInt())
                }
                if (reusedBytes == 0L) {
                    throw IOException("Les fichiers locaux ne sont pas réutilisables. Aucun téléchargement complet automatique effectué.")
                }
                // Fetches whatever lies between the last reused block and the tail.
                receive(readRange, cursor, overlayStart, stream)
                // The tail fetched at the start completes the file.
                stream.write(candidateTail)
            }
        }
        // Confirms gaps, copies and tail add up to exactly apkBytes.
        if (output.length() != apkBytes) {
            throw IOException("La mise à jour reconstituée est incomplète.")
        }
    }

    /**
     * Wraps the sink so readRange cannot write past the span, then demands the exact count; an
     * empty span returns without calling readRange.
     */
    private fun receive(
        readRange: (Long, Long, OutputStream) -> Unit,
        start: Long,
        end: Long,
        sink: OutputStream,
    ) {
        if (start == end) return
        var received = 0L
        readRange(start, end, object : OutputStream() {
            override fun write(value: Int) {
                if (received >= end - start) throw IOException("Réponse de mise à jour trop longue.")
                sink.write(value)
                received += 1
            }

            override fun write(bytes: ByteArray, offset: Int, length: Int) {
                // With a 100-byte span and 60 received, a 50-byte write throws before anything
                // reaches the sink.
                if (length > end - start - received) throw IOException("Réponse de mise à jour trop longue.")
                sink.write(bytes, offset, length)
                received += length
            }
        })
        if (received != end - start) {
            throw IOException("Les informations de la mise à jour sont incomplètes.")
        }
    }

    // Reads the block index stored after the ZIP end-of-central-directory record.
    private fun blocks(tail: ByteArray, apkBytes: Long): List<Block> {
        if (tail.size < 22) throw IOException("Le paquet Android est incomplet.")
        val le = ByteBuffer.wrap(tail).order(ByteOrder.LITTLE_ENDIAN)
        // Scans backward for an end signature whose comment length reaches exactly the end of the
        // tail.
        val eocd = (tail.size - 22 downTo 0).firstOrNull { index ->
            le.u32(index) == 0x0605_4B50L &&
                index + 22 + le.u16(index + 20) == tail.size
        } ?: throw IOException("Le paquet Android est incomplet.")
        val overlayOffset = eocd + 22
        // The payload after the magic must be a non-zero multiple of 40: a 4-byte offset, a 4-byte
        // size and a 32-byte digest per record.
        val payloadBytes = tail.size - overlayOffset - magic.size
        val centralDirectorySize = le.u32(eocd + 12)
        val centralDirectoryOffset = le.u32(eocd + 16)
        // Requires a single-disk archive with matching entry counts whose central directory ends
        // where the end record begins; apkBytes - tail.size + eocd is that record's absolute
        // offset.
        val validZip = le.u16(eocd + 4) == 0 &&
            le.u16(eocd + 6) == 0 &&
            le.u16(eocd + 8) == le.u16(eocd + 10) &&
            centralDirectorySize + centralDirectoryOffset == apkBytes - tail.size + eocd &&
            payloadBytes > 0 && payloadBytes % 40 == 0 &&
            magic.indices.all { tail[overlayOffset + it] == magic[it] }
        if (!validZip) throw IOException("L’index des fichiers de mise à jour est absent ou invalide.")
        var previousEnd = 0L
        return (overlayOffset + magic.size until tail.size step 40).map { offset ->
            val fileOffset = le.u32(offset)
            val fileSize = le.u32(offset + 4)
            // Records must be non-empty and ascending: after one at 0 with size 100, previousEnd
            // is 100 and a next offset of 90 is rejected.
            if (fileSize == 0L || fileOffset < previousEnd) {
                throw IOException("L’index des fichiers de mise à jour est invalide.")
            }
            previousEnd = fileOffset + fileSize
            // Every indexed span must end before the central directory.
            if (previousEnd > centralDirectoryOffset) {
                throw IOException("L’index des fichiers de mise à jour est invalide.")
            }
            // The slice limits the digest to its 32 bytes, so ByteBuffer equality in Key compares
            // only those.
            val digest = ByteBuffer.wrap(tail, offset + 8, 32).slice().asReadOnlyBuffer()
            Block(fileOffset, Key(fileSize, digest))
        }
    }

    // Hashes each local header and entry body of the installed package from its central directory.
    private fun localBlocks(source: RandomAccessFile, tail: ByteArray): List<Block> {
        if (tail.size < 22) throw IOException("La version installée est illisible.")
        val le = ByteBuffer.wrap(tail).order(ByteOrder.LITTLE_ENDIAN)
        val eocd = (tail.size - 22 downTo 0).firstOrNull { index ->
            le.u32(index) == 0x0605_4B50L &&
                index + 22 + le.u16(index + 20) == tail.size
        } ?: throw IOException("La version installée est illisible.")
        val centralDirectoryOffset = le.u32(eocd + 16)
        // The same single-disk and contiguity checks as blocks, measured against the installed
        // file's length.
        if (le.u16(eocd + 4) != 0 || le.u16(eocd + 6) != 0 ||
            centralDirectoryOffset + le.u32(eocd + 12) != source.length() - tail.size + eocd
        ) {
            throw IOException("Structure locale de mise à jour invalide.")
        }
        val spans = mutableListOf<Pair<Long, Long>>()
        var central = centralDirectoryOffset
        // Walks the central directory once per entry, reading each fixed 46-byte header.
        repeat(le.u16(eocd + 10)) {
            val header = ByteArray(46)
            source.seek(central)
            source.readFully(header)
            val entry = ByteBuffer.wrap(header).order(ByteOrder.LITTLE_ENDIAN)
            // Bit 0 of the flags marks an encrypted entry, which is rejected.
            if (entry.u32(0) != 0x0201_4B50L || entry.u16(8) and 0x0001 != 0) {
                throw IOException("Entrée locale invalide.")
            }
            // Offset 42 holds the local header position and offset 20 the compressed size.
            val localOffset = entry.u32(42)
            val compressedBytes = entry.u32(20)
            val local = ByteArray(30)
            source.seek(localOffset)
            source.readFully(local)
            val localHeader = ByteBuffer.wrap(local).order(ByteOrder.LITTLE_ENDIAN)
            if (localHeader.getInt(0) != 0x0403_4B50) throw IOException("En-tête local invalide.")
            // Entry data starts after the 30-byte local header plus its name and extra-field
            // lengths at 26 and 28.
            val dataOffset = localOffset + 30 +
                (localHeader.getShort(26).toInt() and 0xFFFF) +
                (localHeader.getShort(28).toInt() and 0xFFFF)
            if (dataOffset + compressedBytes > centralDirectoryOffset) {
                throw IOException("Entrée locale hors limites.")
            }
            // Each entry yields a header span and, when non-empty, a data span.
            spans += localOffset to dataOffset - localOffset
            if (compressedBytes > 0) spans += dataOffset to compressedBytes
            // Advances past the fixed header plus name, extra and comment lengths.
            central += (46 + entry.u16(28) + entry.u16(30) + entry.u16(32)).toLong()
        }
        val buffer = ByteArray(128 * 1024)
        // Sorted by offset to match the ascending order blocks produces.
        return spans.sortedBy { it.first }.map { (offset, length) ->
            val digest = MessageDigest.getInstance("SHA-256")
            source.seek(offset)
            var remaining = length
            while (remaining > 0) {
                val read = minOf(remaining, buffer.size.toLong()).toInt()
                source.readFully(buffer, 0, read)
                digest.update(buffer, 0, read)
                remaining -= read
            }
            Block(offset, Key(length, ByteBuffer.wrap(digest.digest())))
        }
    }

    /**
     * Reads unsigned little-endian fields at absolute offsets, leaving the buffer position
     * unchanged.
     */
    private fun ByteBuffer.u16(offset: Int) = getShort(offset).toInt() and 0xFFFF
    private fun ByteBuffer.u32(offset: Int) = getInt(offset).toLong() and 0xFFFFFFFFL

    /**
     * Data class equality compares the size and the digest's remaining bytes, so keys from either
     * index match on content.
     */
    private data class Key(val bytes: Long, val digest: ByteBuffer)
    private data class Block(val offset: Long, val key: Key) {
        /**
         * Exclusive end of the span.
         */
        val end: Long get() = offset + key.bytes
    }
}
