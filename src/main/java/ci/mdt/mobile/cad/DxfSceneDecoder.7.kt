/*
 * Reads DXF drawings as a stream of group-code/value pairs and gives helpers that interpret
 * records built from those pairs. Text and binary input each have a reader, and both return every
 * value as a string so the code that consumes them sees the same pair shape. Each reader holds one
 * pushed-back pair, so a caller can read one pair ahead and hand it back to be returned by the
 * next call. The helpers search a record by group code, decode MTEXT-style formatting, tell paper
 * space from model space, resolve transparency and turn bulged polyline segments into arc points.
 */
package ci.mdt.mobile.cad

import ci.mdt.mobile.model.Point2
import java.io.BufferedInputStream
import java.io.BufferedReader
import java.io.ByteArrayOutputStream
import java.io.EOFException
import java.io.InputStream
import java.io.InputStreamReader
import java.nio.charset.Charset
import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.atan
import kotlin.math.atan2
import kotlin.math.ceil
import kotlin.math.cos
import kotlin.math.hypot
import kotlin.math.sin

object DxfSceneDecoder {
    /**
     * Holds a base point and its records, each an ordered list of pairs as the readers return
     * them.
     */
    private data class Block(val base: Point2, val records: List<List<P>>)

    /**
     * next returns null at end of input, and push stores one pair for the next call to return;
     * pairCount counts only pairs taken from the stream, not replayed ones.
     */
    private interface PairReader : AutoCloseable {
        fun next(): P?
        fun push(pair: P)
        val pairCount: Long
    }

    private class AsciiPairReader(input: InputStream, charset: Charset) : PairReader {
        /**
         * Uses a 256 KiB buffer, since DXF text puts every code and every value on its own line.
         */
        private val reader = BufferedReader(InputStreamReader(input, charset), 262144)
        private var pushed: P? = null
        override var pairCount: Long = 0L
            private set

        /**
         * A pushed pair is returned first; otherwise a code line is read and then its value line,
         * and the stream ending before the value also ends the reading with null.
         */
        override fun next(): P? {
            pushed?.let {
                pushed = null
                return it
            }
            while (true) {
                val line = reader.readLine() ?: return null
                // Lines that are not a group code are skipped.
                val code = line.trim().toIntOrNull() ?: continue
                val value = reader.readLine() ?: return null
                pairCount++
                return P(code, value.trimEnd())
            }
        }

        override fun push(pair: P) {
            // The pushback holds a single slot, so a second push with no next in between throws
            // IllegalStateException.
            check(pushed == null) { "DXF parser pushback overflow" }
            pushed = pair
        }

        override fun close() = reader.close()
    }

    private class BinaryPairReader(
        private val input: BufferedInputStream,
        private val wideCodes: Boolean,
    ) : PairReader {
        private var pushed: P? = null
        override var pairCount: Long = 0L
            private set

        override fun next(): P? {
            pushed?.let {
                pushed = null
                return it
            }
            val firstByte = input.read()
            // End of stream at the start of a pair is a normal end, but an end partway through a
            // pair throws EOFException.
            if (firstByte < 0) return null
            // With wide codes every code is two little-endian bytes, so bytes 0xE8 0x03 give 1000;
            // otherwise a first byte of 255 marks a 16-bit code that follows.
            val code =
                if (wideCodes) {
                    val second = input.read()
                    if (second < 0) throw EOFException("Code de groupe Binary DXF tronqué")
                    firstByte or (second shl 8)
                } else if (firstByte == 255) {
                    readU16()
                } else {
                    firstByte
                }
            val value = readValue(code)
            pairCount++
            return P(code, value)
        }

        override fun push(pair: P) {
            check(pushed == null) { "DXF parser pushback overflow" }
            pushed = pair
        }

        override fun close() = input.close()

        private fun readByte(): Int = input.read().takeIf { it >= 0 } ?: throw EOFException("Binary DXF tronqué")
        private fun readU16(): Int = readByte() or (readByte() shl 8)
        private fun readI16(): Short = readU16().toShort()
        /**
         * Little-endian: bytes 01 00 00 00 give 1, and the top byte shifted by 24 sets the sign.
         */
        private fun readI32(): Int = readByte() or (readByte() shl 8) or (readByte() shl 16) or (readByte() shl 24)
        /**
         * Each byte is widened to Long before the shift, so bytes 4 to 7 land in the high 32 bits.
         */
        private fun readI64(): Long = (0 until 8).fold(0L) { acc, index -> acc or (readByte().toLong() shl (index * 8)) }
        /**
         * The eight bytes are taken as the IEEE 754 bit pattern of the double.
         */
        private fun readDouble(): Double = Double.fromBits(readI64())

        private fun readCString(): String {
            val bytes = ByteArrayOutputStream(64)
            while (true) {
                val value = readByte()
                if (value == 0) break
                // A string with no terminator in its first 1,048,576 bytes is rejected, which
                // bounds memory on corrupt input.
                if (bytes.size() >= 1_048_576) throw IllegalArgumentException("Chaîne Binary DXF anormalement longue")
                bytes.write(value)
            }
            // Uses windows-1252 and falls back to ISO-8859-1 if the platform lacks it.
            val dxfCharset = runCatching { Charset.forName("windows-1252") }.getOrDefault(Charsets.ISO_8859_1)
            return String(bytes.toByteArray(), dxfCharset)
        }

        private fun readBinaryChunk(): String {
            // A length byte is followed by that many bytes, each written as two lowercase hex
            // digits, so 0x0A 0xFF becomes "0aff".
            val length = readByte().coerceIn(0, 255)
            return buildString(length * 2) {
                repeat(length) { append(readByte().toString(16).padStart(2, '0')) }
            }
        }

        /**
         * The group code alone fixes the width and type of the binary value, so a code outside
         * these ranges cannot be skipped and ends the read with an exception.
         */
        private fun readValue(code: Int): String =
            when (code) {
                in 0..9, 100, 102, 105, in 300..309, in 320..369, in 390..399, in 410..419, in 430..439,
                in 470..479, 999, in 1000..1009,
                -> {
                    readCString()
                }

                in 10..59, in 110..149, in 210..239, in 460..469, in 1010..1059,
                -> {
                    readDouble().toString()
                }

                in 60..79, in 170..179, in 270..289, in 370..389, in 400..409, in 1060..1070,
                -> {
                    readI16().toString()
                }

                in 90..99, in 420..459, 1071,
                -> {
                    readI32().toString()
                }

                in 160..169,
                -> {
                    readI64().toString()
                }

                in 290..299,
                -> {
                    // Any nonzero byte is read as "1".
                    if (readByte() != 0) "1" else "0"
                }

                in 310..319,
                -> {
                    readBinaryChunk()
                }

                else -> {
                    throw IllegalArgumentException(
                        "Code de groupe Binary DXF non pris en charge: $code",
                    )
                }
            }
    }

    /**
     * Order matters: \U+ escapes and %% codes are replaced before formatting codes are stripped.
     * For example "{\Farial;Hi\P%%c10}" becomes "{\Farial;Hi\n⌀10}", then "{Hi\n⌀10}" once \F is
     * removed, then "Hi\n⌀10" once braces are dropped.
     */
    private fun decodeDxfText(raw: String): String {
        var out = raw
        out = Regex("""\\U\+([0-9A-Fa-f]{4})""").replace(out) {
            it.groupValues[1].toIntOrNull(16)?.toChar()?.toString().orEmpty()
        }
        out = out.replace("%%d", "°", ignoreCase = true)
            .replace("%%p", "±", ignoreCase = true)
            .replace("%%c", "⌀", ignoreCase = true)
            .replace("\\P", "\n")
            .replace("\\~", " ")
        // A stacked fraction such as \S1#2; becomes 1/2.
        out = Regex("""\\S([^;]+);""").replace(out) {
            it.groupValues[1].replace("#", "/").replace("^", "/")
        }
        out = Regex("""\\[AaCcFfHhQqTtWw][^;\\]*;""").replace(out, "")
        out = Regex("""\\[LlOoKk]""").replace(out, "")
        out = out.replace("{", "").replace("}", "")
        return out.trim()
    }

    /**
     * An empty layout name counts as model space, so only group 67 set to 1 or a named non-model
     * layout marks paper space.
     */
    private fun isPaperSpaceRecord(record: List<P>): Boolean {
        if (lastInt(record, 67, 0) == 1) return true
        val layoutName = lastValue(record, 410).trim()
        return layoutName.isNotEmpty() &&
            !layoutName.equals("Model", ignoreCase = true) &&
            !layoutName.equals("Model_Space", ignoreCase = true) &&
            !layoutName.equals("*Model_Space", ignoreCase = true)
    }

    // The flag bits of the raw value choose the inherited alpha, the alpha in the low byte, or the layer alpha.
    private fun dxfTransparencyAlpha(
        rawTransparency: Int?,
        inheritedAlpha: Int,
        layerAlpha: Int,
    ): Int {
        if (rawTransparency == null) return layerAlpha.coerceIn(0, 255)
        // For example 0x020000C0 masks to 0x02000000, so the alpha is 0xC0, that is 192.
        return when (rawTransparency and 0x03000000) {
            0x02000000 -> (rawTransparency and 0x000000FF).coerceIn(0, 255)
            0x01000000 -> inheritedAlpha.coerceIn(0, 255)
            else -> layerAlpha.coerceIn(0, 255)
        }
    }

    /**
     * Each code 10 moves to the next vertex, but never past vertexCount - 1, and each code 42 sets
     * the bulge of the latest vertex. A 42 that comes before any 10 is dropped, and vertices
     * missing a 42 keep 0.0.
     */
    private fun alignedBulges(record: List<P>, vertexCount: Int): List<Double> {
        if (vertexCount <= 0) return emptyList()
        val out = MutableList(vertexCount) { 0.0 }
        var vertexIndex = -1
        record.forEach { pair ->
            when (pair.code) {
                10 -> {
                    val next = vertexIndex + 1
                    if (next < vertexCount) {
                        vertexIndex = next
                    }
                }

                42 -> if (vertexIndex in out.indices) {
                    out[vertexIndex] = pair.value.trim().toDoubleOrNull() ?: 0.0
                }
            }
        }
        return out
    }

    // Replaces each bulged segment by points along its arc.
    private fun expandBulges(
        points: List<Point2>,
        bulges: List<Double>,
        closed: Boolean,
    ): List<Point2> {
        // Fewer than two points have no segment, so they are returned unchanged.
        if (points.size < 2) return points
        val out = ArrayList<Point2>(points.size * 2)
        // A closed outline gets one more segment, from the last point back to the first, through
        // the modulo below.
        val segmentCount = if (closed) points.size else points.size - 1
        for (index in 0 until segmentCount) {
            val start = points[index]
            val end = points[(index + 1) % points.size]
            // The start point is added once, and each segment then adds only its end, so shared
            // vertices appear once.
            if (out.isEmpty()) out += start
            if (
                !start.x.isFinite() ||
                !start.y.isFinite() ||
                !end.x.isFinite() ||
                !end.y.isFinite()
            ) {
                out += end
                continue
            }
            // A bulge near zero or a near-zero chord gives a straight segment.
            val bulge = bulges.getOrNull(index) ?: 0.0
            val chord = hypot(end.x - start.x, end.y - start.y)
            if (abs(bulge) < 1e-10 || chord < 1e-12) {
                out += end
                continue
            }
            // The bulge is the tangent of a quarter of the included angle, so a bulge of 1 gives
            // π, a half circle, and its sign gives the turn direction.
            val includedAngle = 4.0 * atan(bulge)
            val midX = (start.x + end.x) / 2.0
            val midY = (start.y + end.y) / 2.0
            val normalX = -(end.y - start.y) / chord
            val normalY = (end.x - start.x) / chord
            // Signed distance from the chord midpoint to the centre along the left normal: a bulge
            // of 1 gives 0, so the centre lies on the midpoint.
            val sagitta = chord * (1.0 - bulge * bulge) / (4.0 * bulge)
            val centerX = midX + normalX * sagitta
            val centerY = midY + normalY * sagitta
            val radius = hypot(start.x - centerX, start.y - centerY)
            val startAngle = atan2(start.y - centerY, start.x - centerX)
            // One step per 10 degrees, kept between 4 and 64: a half circle gets 18 steps, and a
            // very shallow arc still gets 4.
            val segments =
                ceil(
                    kotlin.math.abs(includedAngle) / (PI / 18.0),
                ).toInt().coerceIn(4, 64)
            for (step in 1..segments) {
                val angle = startAngle + includedAngle * step / segments
                out += Point2(
                    centerX + cos(angle) * radius,
                    centerY + sin(angle) * radius,
                )
            }
        }
        return out
    }

    /**
     * Infinity fails the MAX_VALUE test and NaN fails every comparison, so only finite values
     * pass.
     */
    private fun hasFinite(record: List<P>, xCode: Int, yCode: Int): Boolean {
        val x = lastValue(record, xCode).trim().toDoubleOrNull()
        val y = lastValue(record, yCode).trim().toDoubleOrNull()
        return x != null && y != null && abs(x) <= Double.MAX_VALUE &&
            abs(y) <= Double.MAX_VALUE
    }

    /**
     * Returns every value for the code, in record order.
     */
    private fun vals(record: List<P>, code: Int): List<String> =
        record.filter { it.code == code }.map { it.value }

    /**
     * When a code repeats, the last one wins.
     */
    private fun lastValue(record: List<P>, code: Int, fallback: String = ""): String =
        record.lastOrNull { it.code == code }?.value ?: fallback

    private fun lastInt(record: List<P>, code: Int, fallback: Int): Int =
        lastValue(record, code).trim().toIntOrNull() ?: fallback

    private fun lastDouble(record: List<P>, code: Int, fallback: Double): Double =
        lastValue(record, code).trim().toDoubleOrNull() ?: fallback

    /**
     * Gives a flat index into rows of recCap pairs: recCap 8, slot 2, pairIdx 3 gives 19.
     */
    private fun readEntityRecordIdx(recCap: Int, slot: Int, pairIdx: Int): Int =
        slot * recCap + pairIdx

}
