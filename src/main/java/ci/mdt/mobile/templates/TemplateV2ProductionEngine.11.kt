package ci.mdt.mobile.templates

import ci.mdt.mobile.model.Point2
import java.util.Locale

class TemplateV2ProductionEngine {

    private fun cleanupRemovedPlRasterObjects(
        raw: String,
        removedImageEntities: Set<String>,
    ): String {
        if (removedImageEntities.isEmpty()) return raw
        val objectPairs = mapOf(
            "1558" to ("1557" to "1559"),
            "" to ("" to ""),
            "" to ("" to "1560"),
        )
        val handlesToRemove = removedImageEntities
            .mapNotNull { objectPairs[it.uppercase(Locale.ROOT)] }
            .flatMap { listOf(it.first, it.second) }
            .map { it.uppercase(Locale.ROOT) }
            .toSet()
        val reactorsToRemove = removedImageEntities
            .mapNotNull { objectPairs[it.uppercase(Locale.ROOT)]?.first }
            .map { it.uppercase(Locale.ROOT) }
            .toSet()
        if (handlesToRemove.isEmpty()) return raw

        val pairs = normaliseDxf(raw).split('\n')
        val out = ArrayList<String>(pairs.size)
        var inObjects = false
        var index = 0
        while (index + 1 < pairs.size) {
            val code = pairs[index].trim()
            val value = pairs[index + 1].trim()
            if (code == "2" && value.equals("OBJECTS", ignoreCase = true)) inObjects = true
            if (inObjects && code == "0" && !value.equals("ENDSEC", ignoreCase = true)) {
                var end = index + 2
                while (end + 1 < pairs.size && pairs[end].trim() != "0") end += 2
                // First handle (code 5) of the object; an object without one counts as "".
                val handle =
                    (index + 2 until end - 1 step 2).firstNotNullOfOrNull { pairIndex ->
                        if (pairs[pairIndex].trim() == "5") pairs[pairIndex + 1].trim().uppercase(Locale.ROOT) else null
                    } ?: ""
                if (handle in handlesToRemove) {
                    index = end
                    continue
                }
            }
            // Dictionary entry (3 = name, 350 = owned object) pointing at a removed object.
            if (inObjects && code == "3") {
                val reactorIndex = index + 3
                if (reactorIndex < pairs.size &&
                    pairs[index + 2].trim() == "350" &&
                    pairs[reactorIndex].trim().uppercase(Locale.ROOT) in reactorsToRemove
                ) {
                    index += 4
                    continue
                }
            }
            out += pairs[index]
            out += pairs[index + 1]
            if (inObjects && code == "0" && value.equals("ENDSEC", ignoreCase = true)) {
                inObjects = false
            }
            index += 2
        }
        while (index < pairs.size) {
            if (pairs[index].isNotBlank()) out += pairs[index]
            index++
        }
        return out.joinToString("\n")
    }

    private fun finalizeAutocadDxf(raw: String, monochrome: Boolean = false): String {
        data class PairLine(val code: String, val value: String)

        val pairs = normaliseDxf(raw)
            .split('\n')
            .let { values -> if (values.isNotEmpty() && values.last().isEmpty()) values.dropLast(1) else values }
        require(pairs.size % 2 == 0) { "DXF produit invalide : paire code/valeur incomplète." }
        val lines = pairs.indices.step(2).map { PairLine(pairs[it], pairs[it + 1]) }
        val maxHandle = (lines
            .filter { it.code.trim() == "5" }
            .mapNotNull { it.value.trim().toLongOrNull(16) }
            .maxOrNull() ?: 0L).coerceAtLeast(0L)
        val modelSpaceHandle = lines.indices.firstNotNullOfOrNull { index ->
            if (lines[index].code.trim() != "0" || !lines[index].value.trim().equals("BLOCK_RECORD", ignoreCase = true)) {
                return@firstNotNullOfOrNull null
            }
            var cursor = index + 1
            var name = ""
            var handle = ""
            while (cursor < lines.size && lines[cursor].code.trim() != "0") {
                when (lines[cursor].code.trim()) {
                    "2" -> name = lines[cursor].value.trim()
                    "5" -> handle = lines[cursor].value.trim()
                }
                cursor++
            }
            handle.takeIf { name.equals("*Model_Space", ignoreCase = true) && it.isNotBlank() }
        } ?: error("DXF produit invalide : BLOCK_RECORD *Model_Space introuvable.")
        var nextHandle = maxHandle + 1L
        val uniqueHandleLines = ArrayList<PairLine>(lines.size + 128)
        var currentSection = ""
        var index = 0
        while (index < lines.size) {
            val line = lines[index]
            val code = line.code.trim()
            val value = line.value.trim()
            if (code == "2" && value.equals("ENTITIES", ignoreCase = true)) currentSection = "ENTITIES"
            if (currentSection == "ENTITIES" && code == "0" && !value.equals("ENDSEC", ignoreCase = true)) {
                val start = index
                index++
                var body = ArrayList<PairLine>()
                while (index < lines.size && lines[index].code.trim() != "0") {
                    body.add(lines[index])
                    index++
                }
                // Entities without a handle get a fresh one, owned by *Model_Space.
                val hasHandle = body.any { it.code.trim() == "5" }
                uniqueHandleLines.add(lines[start])
                if (!hasHandle) {
                    uniqueHandleLines.add(PairLine("5", nextHandle.toString(16).uppercase(Locale.ROOT)))
                    uniqueHandleLines.add(PairLine("330", modelSpaceHandle))
                    nextHandle += 1L
                }
                uniqueHandleLines.addAll(body)
                continue
            }
            uniqueHandleLines.add(line)
            if (currentSection == "ENTITIES" && code == "0" && value.equals("ENDSEC", ignoreCase = true)) currentSection = ""
            index++
        }
        index = 0
        while (index + 1 < uniqueHandleLines.size) {
            if (uniqueHandleLines[index].code.trim() == "9" &&
                uniqueHandleLines[index].value.trim().equals("\$HANDSEED", ignoreCase = true)
            ) {
                var seedIndex = index + 1
                while (seedIndex < uniqueHandleLines.size &&
                    uniqueHandleLines[seedIndex].code.trim() !in setOf("9", "0")
                ) {
                    if (uniqueHandleLines[seedIndex].code.trim() == "5") {
                        uniqueHandleLines[seedIndex] = uniqueHandleLines[seedIndex].copy(
                            value = nextHandle.toString(16).uppercase(Locale.ROOT),
                        )
                        break
                    }
                    seedIndex++
                }
                break
            }
            index++
        }
        if (!monochrome) return uniqueHandleLines.joinToString("\r\n", postfix = "\r\n") { "${it.code}\r\n${it.value}" }

        val out = mutableListOf<PairLine?>()
        var lastValue = ""
        var section = ""
        for (line in uniqueHandleLines) {
            val code = line.code.trim()
            val value = line.value.trim()
            if (code == "0") lastValue = value
            if (lastValue == "SECTION" && code == "2") section = value
            var output: PairLine? = line
            if (section == "ENTITIES" || section == "BLOCKS" || (section == "TABLES" && lastValue == "LAYER")) {
                when (code) {
                    "420", "430" -> output = null
                    "62" -> {
                        val color = value.toIntOrNull()
                        if (color == 0 || color == 256) {
                            // ByBlock (0) and ByLayer (256) stay as they are.
                        } else if (color != null) {
                            output = output?.copy(value = if (color < 0) "-7" else "7")
                        }
                    }
                }
            }
            if (output != null) out += output
        }
        return out.joinToString("\r\n", postfix = "\r\n") { "${it!!.code}\r\n${it.value}" }
    }

    private fun plSourceRgb(color: Int?): Int? {
        if (color == null) return null
        val rgb = color and 0xFFFFFF
        // White gives no colour.
        return if (rgb == 0xFFFFFF) null else rgb
    }

    private fun fixedMapper(
        center: Point2,
        dst: Bounds,
        scale: Double,
        paperCenter: Point2 = Point2(dst.cx, dst.cy),
    ): Mapper {
        require(scale.isFinite() && scale > 0.0) { "Facteur d'échelle invalide." }
        return Mapper(sourceWindow(center, dst, scale, paperCenter), center, dst, scale, paperCenter.x, paperCenter.y)
    }

    private fun sourceWindow(
        center: Point2,
        dst: Bounds,
        scale: Double,
        paperCenter: Point2 = Point2(dst.cx, dst.cy),
    ) = Bounds(
        center.x + (dst.minX - paperCenter.x) / scale,
        center.y + (dst.minY - paperCenter.y) / scale,
        center.x + (dst.maxX - paperCenter.x) / scale,
        center.y + (dst.maxY - paperCenter.y) / scale,
    )

}
