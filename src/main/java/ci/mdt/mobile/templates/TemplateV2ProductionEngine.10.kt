package ci.mdt.mobile.templates

object TemplateV2ProductionEngine {

    /** Recalage ciblé sur l'identifiant DXF officiel (HANDLE), sans recherche par texte. */
    private fun alignTextByHandleRequired(
        raw: String,
        handle: String,
        x: Double,
        y: Double,
        verticalMiddle: Boolean = false
    ): String {
        val lines = normaliseDxf(raw).split('\n').toMutableList()
        var handleIndex = -1
        var i = 0
        while (i + 1 < lines.size) {
            if (lines[i].trim() == "5" && lines[i + 1].trim().equals(handle, true)) {
                handleIndex = i
                break
            }
            i += 2
        }
        if (handleIndex < 0) throw IllegalStateException("HANDLE officiel $handle introuvable : alignement interrompu pour éviter toute superposition inventée.")

        var start = handleIndex
        while (start >= 2 && lines[start - 2].trim() != "0") start -= 2
        if (start >= 2) start -= 2
        var end = handleIndex + 2
        while (end + 1 < lines.size && lines[end].trim() != "0") end += 2
        val type = lines.getOrElse(start + 1) { "" }.trim()
        if (!type.equals("TEXT", true)) throw IllegalStateException("Le HANDLE $handle n'est pas une entité TEXT modifiable.")

        val entity = lines.subList(start, end).toMutableList()
        fun setFirst(code: String, value: String) {
            var j = 2
            while (j + 1 < entity.size) {
                if (entity[j].trim() == code) { entity[j + 1] = value; return }
                j += 2
            }
            throw IllegalStateException("Le HANDLE $handle ne contient pas le groupe DXF $code attendu.")
        }
        setFirst("10", fmt(x)); setFirst("20", fmt(y))
        var j = 2
        while (j + 1 < entity.size) {
            if (entity[j].trim() in setOf("11", "21", "31", "72", "73")) { entity.removeAt(j); entity.removeAt(j) } else j += 2
        }
        val subMarkers = buildList {
            var k = 2
            while (k + 1 < entity.size) { if (entity[k].trim() == "100" && entity[k + 1].trim().equals("", true)) add(k); k += 2 }
        }
        if (subMarkers.size < 2) throw IllegalStateException("Structure TEXT officielle inattendue pour le HANDLE $handle.")
        entity.addAll(subMarkers[1], listOf("72", "1", "11", fmt(x), "21", fmt(y), "31", "0"))
        entity.addAll(subMarkers[1] + 10, listOf("73", if (verticalMiddle) "2" else "0"))
        return (lines.subList(0, start) + entity + lines.subList(end, lines.size)).joinToString("\n")
    }
    private fun textByHandleOrNull(raw: String, handle: String): String? {
        val lines = normaliseDxf(raw).split('\n')
        var i = 0
        while (i + 1 < lines.size) {
            if (lines[i].trim() == "5" && lines[i + 1].trim().equals(handle, true)) {
                var j = i + 2
                while (j + 1 < lines.size && lines[j].trim() != "0") { if (lines[j].trim() == "1") return lines[j + 1]; j += 2 }
                return null
            }
            i++
        }
        return null
    }

    private fun replaceTextByHandleRequired(raw: String, handle: String, value: String): String {
        val lines = normaliseDxf(raw).split('\n').toMutableList()
        var i = 0
        while (i + 1 < lines.size) {
            if (lines[i].trim() == "5" && lines[i + 1].trim().equals(handle, true)) {
                var j = i + 2
                while (j + 1 < lines.size && lines[j].trim() != "0") {
                    if (lines[j].trim() == "1") { lines[j + 1] = escapeDxf(value); return lines.joinToString("\n") }
                    j += 2
                }
                throw IllegalStateException("Le HANDLE $handle existe mais ne contient pas de texte modifiable dans le gabarit officiel.")
            }
            i++
        }
        throw IllegalStateException("HANDLE officiel $handle introuvable : génération interrompue pour éviter toute superposition inventée.")
    }

    private fun removeEntities(raw: String, layers: Set<String>, handles: Set<String> = emptySet()): String {
        val lines = normaliseDxf(raw).split('\n')
        val out = ArrayList<String>(lines.size)
        val layerSet = layers.map { it.uppercase() }.toSet()
        val handleSet = handles.map { it.uppercase() }.toSet()
        var i = 0
        var inEntities = false
        while (i + 1 < lines.size) {
            val code = lines[i].trim(); val value = lines[i + 1].trim()
            if (code == "2" && value.equals("ENTITIES", true)) inEntities = true
            if (inEntities && code == "0" && !value.equals("ENDSEC", true)) {
                var end = i + 2
                while (end + 1 < lines.size && lines[end].trim() != "0") end += 2
                var handle = ""
                var layer = "0"
                var j = i + 2
                while (j + 1 < end) {
                    when (lines[j].trim()) {
                        "8" -> layer = lines[j + 1].trim()
                        "5" -> handle = lines[j + 1].trim()
                    }
                    j += 2
                }
                // Entité ciblée : tout son bloc est sauté.
                if (layer.uppercase() in layerSet) { i = end; continue }
                if (handle.uppercase() in handleSet) { i = end; continue }
            }
            out += lines[i]; out += lines[i + 1]
            if (inEntities && code == "0" && value.equals("ENDSEC", true)) inEntities = false
            i += 2
        }
        if (i < lines.size) out += lines[i]
        return out.joinToString("\n")
    }

    private fun injectEntityString(raw: String, entity: String): String {
        if (entity.isBlank()) return raw
        val flat = normaliseDxf(raw)
        val start = flat.indexOf("2\nENTITIES")
        require(start >= 0) { "Section ENTITIES absente du gabarit officiel." }
        val end = flat.indexOf("0\nENDSEC", start)
        require(end >= 0) { "Fin de section ENTITIES introuvable dans le gabarit officiel." }
        return flat.substring(0, end) + entity + flat.substring(end)
    }

    private fun convertPlRasterProxiesToNative(raw0: String): String {
        var raw = raw0
        fun convert(handle: String, entityName: String, subclass: String): String {
            data class P(val c: String, val v: String)
            val lines = normaliseDxf(raw).split('\n')
            val pairs = buildList { var i = 0; while (i + 1 < lines.size) { add(P(lines[i], lines[i + 1])); i += 2 } }
            val start = pairs.indices.firstOrNull { i ->
                pairs[i].c.trim() == "0" && run {
                    var j = i + 1; var h = ""; while (j < pairs.size && pairs[j].c.trim() != "0") { if (pairs[j].c.trim() == "5") h = pairs[j].v.trim(); j++ }; h.equals(handle, true)
                }
            } ?: return raw
            var end = start + 1
            while (end < pairs.size && pairs[end].c.trim() != "0") end++
            val block = pairs.subList(start, end).toMutableList()
            val proxyMarker = block.indexOfFirst { it.c.trim() == "100" && (it.v.trim() == "AcDbProxyEntity" || it.v.trim() == "AcDbProxyObject") }
            val subclassMarker = block.indexOfFirst { it.c.trim() == "100" && it.v.trim() == subclass }
            check(subclassMarker >= 0) { "Sous-classe $subclass introuvable pour $handle" }
            val out = ArrayList<P>(pairs.size)
            out += pairs.subList(0, start)
            out += P(block[0].c, entityName)
            val payloadEnd = if (proxyMarker >= 0) proxyMarker else subclassMarker
            // Données du proxy conservées sans les groupes binaires 160/310.
            var k = 1
            while (k < payloadEnd) {
                val code = block[k].c.trim()
                if (code != "160" && code != "310") out += block[k]
                k++
            }
            var supportIndex = subclassMarker
            while (supportIndex < block.size) {
                out += block[supportIndex]
                supportIndex++
            }
            out += pairs.subList(end, pairs.size)
            return out.joinToString("\n") { "${it.c}\n${it.v}" }
        }
        raw = convert("1558", "IMAGE", "AcDbRasterImage")
        raw = convert("1557", "IMAGEDEF", "AcDbRasterImageDef")
        raw = convert("1559", "IMAGEDEF_REACTOR", "AcDbRasterImageDefReactor")
        raw = convert("", "IMAGE", "AcDbRasterImage")
        raw = convert("", "IMAGE", "AcDbRasterImage")
        raw = convert("", "IMAGEDEF", "AcDbRasterImageDef")
        raw = convert("", "IMAGEDEF", "AcDbRasterImageDef")
        raw = convert("", "IMAGEDEF_REACTOR", "AcDbRasterImageDefReactor")
        raw = convert("1560", "IMAGEDEF_REACTOR", "AcDbRasterImageDefReactor")
        return raw
    }

}
