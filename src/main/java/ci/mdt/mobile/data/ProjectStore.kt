/*
 * Stores drawing projects as JSON files in an app-private "projects" folder, one `<id>.json` per
 * project. The bulky context geometry and labels of the selected lot and of the identification go
 * into a `<id>.heavyctx` side file. A `<id>.heavyctx.at` marker holds the revision key that side
 * file was written for. save writes the side file only when that key changes, then writes the main
 * JSON with those context arrays left empty. fromJson merges the side file back only when its
 * timestamps match the main file; list skips it, load uses it, and every write goes through a temp
 * file.
 */
package ci.mdt.mobile.data

import android.content.Context
import ci.mdt.mobile.cad.IdentificationEngine
import ci.mdt.mobile.model.Borne
import ci.mdt.mobile.model.DtInfo
import ci.mdt.mobile.model.IdentificationData
import ci.mdt.mobile.model.IdentificationLabel
import ci.mdt.mobile.model.IdentificationLot
import ci.mdt.mobile.model.PlInfo
import ci.mdt.mobile.model.Point2
import ci.mdt.mobile.model.ProjectState
import ci.mdt.mobile.model.SelectedLotData
import ci.mdt.mobile.model.SketchEntity
import ci.mdt.mobile.model.withAutomaticDates
import java.io.File
import java.util.Locale
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

class ProjectStore(private val context: Context) {
    /**
     * The folder is created when the store is built; the result of mkdirs is ignored, so later
     * reads and writes fail if it could not be made.
     */
    private val dir = File(context.filesDir, "projects").apply { mkdirs() }

    /**
     * Returns "Dessin N". The used set holds the trimmed, lowercased names of every other project
     * file plus the lowercased base names of `files`. The project's current name is kept if it has
     * that form and is free; otherwise the smallest free N from 1 is taken. Example: used {"dessin
     * 1", "dessin 3"} and no keepable name gives "Dessin 2".
     */
    fun nextDrawingName(project: ProjectState? = null, files: List<File> = emptyList()): String {
        // The project's own file is left out so its current name does not count as taken and can
        // be kept.
        val usedNames = (dir.listFiles { file -> file.extension == "json" }
            ?.asSequence()
            .orEmpty()
            .filter { file -> file.nameWithoutExtension != project?.id }
            .mapNotNull(::readDrawingName)
            .toMutableSet()
        ).also { names ->
            files.forEach { file -> names += file.nameWithoutExtension.lowercase(Locale.ROOT) }
        }
        // The regex must match the whole trimmed name with a capital D and no leading zero, so
        // "Dessin 01" or "dessin 2" are renumbered; the free check is case-insensitive because
        // both sides are lowercased.
        project?.name?.trim()
            ?.takeIf { name ->
                name.matches(Regex("Dessin [1-9][0-9]*")) &&
                    name.lowercase(Locale.ROOT) !in usedNames
            }?.let { return it }
        // The sequence is endless but finite used names guarantee a match; numbers used by
        // non-matching names such as "Plan 2" do not block anything.
        return generateSequence(1) { it + 1 }
            .first { number -> "dessin $number" !in usedNames }
            .let { "Dessin $it" }
    }

    /**
     * Files that cannot be read or parsed give null and are skipped; a file with no name
     * contributes "", which never equals a candidate.
     */
    private fun readDrawingName(file: File): String? = runCatching {
        JSONObject(file.readText()).optString("name").trim().lowercase(Locale.ROOT)
    }.getOrNull()

    @Synchronized
    fun createBlank(name: String? = null): ProjectState {
        val now = System.currentTimeMillis()
        val project = ProjectState(
            id = UUID.randomUUID().toString(),
            name = name?.trim()?.takeIf(String::isNotEmpty) ?: nextDrawingName(),
            createdAt = now,
            updatedAt = now,
            lastOpenedAt = now,
            blankDrawing = true
        )
        // save stamps its own updatedAt, so the stored value can differ slightly from the one in
        // the returned object.
        save(project)
        return project
    }

    private fun heavyContextFile(id: String): File = File(dir, "$id.heavyctx")
    private fun heavyContextMarker(id: String): File = File(dir, "$id.heavyctx.at")

    /**
     * Writes to a sibling ".tmp" file, deletes the old target, then renames the temp file into
     * place. If the rename fails, it copies the temp file over and removes it. It throws
     * IllegalStateException when an existing target cannot be deleted.
     */
    private fun atomicWrite(file: File, text: String) {
        file.parentFile?.mkdirs()
        val temp = File(file.parentFile, "${file.name}.tmp")
        temp.writeText(text)
        if (file.exists() && !file.delete()) error("Impossible de remplacer ${file.name}")
        if (!temp.renameTo(file)) {
            temp.copyTo(file, overwrite = true)
            temp.delete()
        }
    }

    /**
     * The revision key is built from selectedLot.selectedAt and identification.createdAt, with 0
     * for an absent part. Example: selectedAt 1700 and no identification gives "S:1700|I:0".
     * Context arrays are therefore rewritten only when one of these timestamps changes; edits to
     * them under the same timestamps are not written.
     */
    private fun saveHeavyContextIfChanged(project: ProjectState) {
        val selectedRevision = project.selectedLot?.selectedAt ?: 0L
        val identificationRevision = project.identification?.createdAt ?: 0L
        val revisionKey = "S:$selectedRevision|I:$identificationRevision"
        val marker = heavyContextMarker(project.id)
        val heavyFile = heavyContextFile(project.id)
        val existingMarker = marker.takeIf(File::isFile)
        // Both checks are needed: a matching marker with a missing side file still forces a
        // rewrite.
        if (existingMarker?.readText() == revisionKey && heavyFile.isFile) return
        // With nothing heavy left, stale side data is removed so a later load cannot pick it up.
        if (project.selectedLot == null && project.identification == null) {
            heavyFile.delete()
            marker.delete()
            return
        }

        // The side file holds only the context arrays, labels and the timestamp used for matching;
        // every other field stays in the main JSON.
        val heavy = JSONObject()
        project.selectedLot?.let { selected ->
            heavy.put("selectedLot", JSONObject().apply {
                put("selectedAt", selected.selectedAt)
                put("contextPaths", JSONArray().apply { selected.contextPaths.forEach { put(pointsToJson(it)) } })
                put("contextColors", JSONArray().apply { selected.contextColors.forEach { put(it) } })
                put("contextKinds", JSONArray().apply { selected.contextKinds.forEach { put(it) } })
                put("contextLayers", JSONArray().apply { selected.contextLayers.forEach { put(it) } })
                put("labels", JSONArray().apply { selected.labels.forEach { put(labelToJson(it)) } })
            })
        }
        project.identification?.let { identification ->
            heavy.put("identification", JSONObject().apply {
                put("createdAt", identification.createdAt)
                put("contextPaths", JSONArray().apply { identification.contextPaths.forEach { put(pointsToJson(it)) } })
                put("contextColors", JSONArray().apply { identification.contextColors.forEach { put(it) } })
                put("labels", JSONArray().apply { identification.labels.forEach { put(labelToJson(it)) } })
            })
        }

        atomicWrite(heavyFile, heavy.toString())
        // The marker is written after the side file, so an interrupted write leaves a mismatched
        // key and the next save writes again.
        atomicWrite(marker, revisionKey)
    }

    @Synchronized
    fun save(project: ProjectState) {
        val existingOpenedAt = runCatching {
            JSONObject(File(dir, "${project.id}.json").readText()).optLong("lastOpenedAt")
        }.getOrDefault(0L)
        val stored = project.copy(
            updatedAt = System.currentTimeMillis(),
            lastOpenedAt = maxOf(project.lastOpenedAt, existingOpenedAt)
        )
        // The side file goes first because toJson writes the context arrays empty; the main file
        // alone would lose them.
        saveHeavyContextIfChanged(stored)
        val target = File(dir, "${stored.id}.json")
        atomicWrite(target, stored.toJson().toString())
    }

    @Synchronized
    fun markOpened(id: String): Long {
        val file = File(dir, "$id.json")
        val json = JSONObject(file.readText())
        val now = System.currentTimeMillis()
        // newest covers every listed project, including this one, using lastOpenedAt or else
        // updatedAt. Example: now 1000 and another project at 1005 gives 1006.
        val newest = list().maxOfOrNull { summary ->
            if (summary.lastOpenedAt > 0L) summary.lastOpenedAt else summary.updatedAt
        }
        // Keep the opened project strictly the most recent one.
        val openedAt = maxOf(now, newest?.plus(1L) ?: 0L)
        json.put("lastOpenedAt", openedAt)
        atomicWrite(file, json.toString())
        return openedAt
    }

    /**
     * Returns null when the file is missing or unreadable, or when it has no "id", because
     * fromJson's getString throws; the side-file context is merged in.
     */
    fun load(id: String): ProjectState? = runCatching {
        fromJson(JSONObject(File(dir, "$id.json").readText()))
    }.getOrNull()

    /**
     * Files that fail to parse are dropped, and context arrays come back empty because the side
     * file is not read. Results are ordered newest first by lastOpenedAt, or by updatedAt when
     * lastOpenedAt is 0.
     */
    fun list(): List<ProjectState> = dir.listFiles { f -> f.extension == "json" }
        .orEmpty()
        .mapNotNull { runCatching { fromJson(JSONObject(it.readText()), loadHeavyContext = false) }.getOrNull() }
        .sortedByDescending { if (it.lastOpenedAt > 0L) it.lastOpenedAt else it.updatedAt }

    /**
     * Delete results are ignored; the folder returned by projectDir is not removed here.
     */
    fun delete(id: String) {
        File(dir, "$id.json").delete()
        heavyContextFile(id).delete()
        heavyContextMarker(id).delete()
    }

    /**
     * Uses the external app files folder when available, else internal storage; the folder is
     * created on every call.
     */
    fun projectDir(id: String): File =
        File(context.getExternalFilesDir(null) ?: context.filesDir, "MDT/$id").apply { mkdirs() }

    /**
     * Absent optional values are written as JSONObject.NULL so the keys stay present; fromJson
     * treats them as null. org.json's put rejects NaN or infinite doubles with a JSONException, so
     * coordinates and measures must be finite for the save to succeed.
     */
    private fun ProjectState.toJson(): JSONObject = JSONObject().apply {
        put("id", id)
        put("name", name)
        put("createdAt", createdAt)
        put("updatedAt", updatedAt)
        put("lastOpenedAt", lastOpenedAt)
        put("cadUri", cadUri ?: JSONObject.NULL)
        put("cadDisplayName", cadDisplayName ?: JSONObject.NULL)
        put("blankDrawing", blankDrawing)
        put("bornes", JSONArray().apply {
            bornes.forEach { b -> put(JSONObject().apply {
                put("id", b.id)
                put("x", b.x); put("y", b.y)
                put("utmZone", b.utmZone); put("northern", b.northern)
                put("latitude", b.latitude ?: JSONObject.NULL)
                put("longitude", b.longitude ?: JSONObject.NULL)
                put("ellipsoidAltitude", b.ellipsoidAltitude ?: JSONObject.NULL)
                put("mslAltitude", b.mslAltitude ?: JSONObject.NULL)
                put("accuracyH", b.accuracyH ?: JSONObject.NULL)
                put("accuracyV", b.accuracyV ?: JSONObject.NULL)
                put("satellites", b.satellites)
                put("usedSatellites", b.usedSatellites)
                put("readingsH", b.readingsH)
                put("readingsV", b.readingsV)
                put("capturedAt", b.capturedAt)
            }) }
        })
        put("sketch", JSONArray().apply {
            // A sketch entity's points are stored inline as x/y objects; the same layout is read
            // back in fromJson.
            sketch.forEach { e -> put(JSONObject().put("id", e.id).put("type", e.type).put("radius", e.radius).put("text", e.text)
                .put("points", JSONArray().apply { e.points.forEach { p -> put(JSONObject().put("x", p.x).put("y", p.y)) } })) }
        })
        put("dt", JSONObject().apply {
            put("centre", dt.centre); put("ilot", dt.ilot); put("lot", dt.lot); put("titreFoncier", dt.titreFoncier)
            put("morcellementTf", dt.morcellementTf); put("section", dt.section); put("livreFoncier", dt.livreFoncier)
            put("cedant", dt.cedant); put("demandeur", dt.demandeur); put("lotissement", dt.lotissement)
            put("cabinet", dt.cabinet); put("dateBornage", dt.dateBornage); put("dateConsultation", dt.dateConsultation)
            put("dateBornageAutomatic", dt.dateBornageAutomatic); put("dateConsultationAutomatic", dt.dateConsultationAutomatic)
        })
        put("pl", JSONObject().apply {
            put("raisonSociale", pl.raisonSociale); put("promoteur", pl.promoteur); put("natureOccupation", pl.natureOccupation)
            put("natureActivite", pl.natureActivite); put("ncc", pl.ncc); put("ville", pl.ville); put("commune", pl.commune)
            put("quartier", pl.quartier); put("lieuDit", pl.lieuDit); put("lot", pl.lot); put("ilot", pl.ilot)
            put("section", pl.section); put("parcelle", pl.parcelle); put("proprietaire", pl.proprietaire)
            put("cellulaire", pl.cellulaire); put("chefService", pl.chefService); put("signataire", pl.signataire)
            put("dossier", pl.dossier); put("numeroPlan", pl.numeroPlan); put("dateDresse", pl.dateDresse)
            put("dateDresseAutomatic", pl.dateDresseAutomatic)
            put("photoEnabled", pl.photoEnabled); put("photoPath", pl.photoPath); put("lastSavedAt", pl.lastSavedAt)
            put("lastScale", pl.lastScale); put("revisionId", pl.revisionId)
            put("revisionSelectedAt", pl.revisionSelectedAt)
        })
        put("selectedLot", selectedLot?.let { selected -> JSONObject().apply {
            put("lot", pointsToJson(selected.lot))
            put("center", JSONObject().put("x", selected.center.x).put("y", selected.center.y))
            // These context arrays are written empty on purpose; their content lives in the side
            // file keyed by selectedAt.
            put("contextPaths", JSONArray())
            put("contextColors", JSONArray())
            put("contextKinds", JSONArray())
            put("contextLayers", JSONArray())
            put("labels", JSONArray())
            put("lotColor", selected.lotColor ?: JSONObject.NULL)
            put("utmZone", selected.utmZone)
            put("northern", selected.northern)
            put("swapXYForGeoref", selected.swapXYForGeoref)
            put("sourceName", selected.sourceName)
            put("sourceLayer", selected.sourceLayer)
            put("sourceHandle", selected.sourceHandle)
            put("lotLabel", selected.lotLabel)
            put("ilotLabel", selected.ilotLabel)
            put("quartierLabel", selected.quartierLabel)
            put("sectionLabel", selected.sectionLabel)
            put("parcelleLabel", selected.parcelleLabel)
            put("selectedAt", selected.selectedAt)
        } } ?: JSONObject.NULL)
        put("identification", identification?.let { data -> JSONObject().apply {
            put("lot", pointsToJson(data.lot))
            put("center", JSONObject().put("x", data.center.x).put("y", data.center.y))
            put("frameSize", data.frameSize)
            put("circleRadius", data.circleRadius)
            // As for the selected lot, context arrays and labels are left empty here and stored in
            // the side file keyed by createdAt.
            put("contextPaths", JSONArray())
            put("contextColors", JSONArray())
            put("labels", JSONArray())
            put("lotColor", data.lotColor ?: JSONObject.NULL)
            put("utmZone", data.utmZone)
            put("northern", data.northern)
            put("swapXYForGeoref", data.swapXYForGeoref)
            put("sourceName", data.sourceName)
            put("lotLabel", data.lotLabel)
            put("ilotLabel", data.ilotLabel)
            put("showLocatorCircles", data.showLocatorCircles)
            // effectiveLots is what gets written under "lots", and fromJson reads it back into the
            // `lots` field.
            put("lots", JSONArray().apply {
                data.effectiveLots.forEach { identificationLot ->
                    put(JSONObject().apply {
                        put("points", pointsToJson(identificationLot.points))
                        put("lotLabel", identificationLot.lotLabel)
                        put("ilotLabel", identificationLot.ilotLabel)
                        put("color", identificationLot.color ?: JSONObject.NULL)
                    })
                }
            })
            put("createdAt", data.createdAt)
        } } ?: JSONObject.NULL)
    }

    private fun pointsToJson(points: List<Point2>): JSONArray = JSONArray().apply {
        points.forEach { point -> put(JSONObject().put("x", point.x).put("y", point.y)) }
    }

    private fun labelToJson(label: IdentificationLabel): JSONObject = JSONObject().apply {
        put("text", label.text)
        put("x", label.point.x)
        put("y", label.point.y)
        put("color", label.color ?: JSONObject.NULL)
        put("height", label.height)
        put("rotation", label.rotation)
        put("role", label.role)
    }

    /**
     * Missing x or y become NaN through optDouble. A color that is absent or JSON null becomes
     * null. Height and rotation default to 0.
     */
    private fun labelFromJson(q: JSONObject): IdentificationLabel = IdentificationLabel(
        text = q.optString("text"),
        point = Point2(q.optDouble("x"), q.optDouble("y")),
        color = q.takeIf { it.has("color") && !it.isNull("color") }?.optInt("color"),
        height = q.optDouble("height", 0.0),
        rotation = q.optDouble("rotation", 0.0),
        role = q.optString("role")
    )

    /**
     * A null array yields an empty list, and entries that are not objects are skipped.
     */
    private fun pointsFromJson(a: JSONArray?): List<Point2> {
        val array = a ?: JSONArray()
        return (0 until array.length()).mapNotNull { j ->
            array.optJSONObject(j)?.let { point -> Point2(point.optDouble("x"), point.optDouble("y")) }
        }
    }

    /**
     * With loadHeavyContext false, arrayFor returns null, so all context arrays and labels stay
     * empty. With true, an unreadable side file becomes null, and the arrays fall back to those in
     * the main JSON.
     */
    private fun fromJson(o: JSONObject, loadHeavyContext: Boolean = true): ProjectState {
        val dt = o.optJSONObject("dt") ?: JSONObject()
        val pl = o.optJSONObject("pl") ?: JSONObject()
        val heavyContext = if (!loadHeavyContext) null else runCatching {
            val file = heavyContextFile(o.optString("id")).takeIf(File::isFile)
            file?.let { JSONObject(it.readText()) }
        }.getOrNull()
        val selected = o.optJSONObject("selectedLot")?.let { q ->
            val c = q.optJSONObject("center") ?: return@let null
            // The opposite defaults (MIN vs MAX) make a missing timestamp on either side never
            // match. Example: side 1700 and main 1700 uses the side file; main 1800 ignores it.
            val heavy = heavyContext?.optJSONObject("selectedLot")?.takeIf {
                it.optLong("selectedAt", Long.MIN_VALUE) == q.optLong("selectedAt", Long.MAX_VALUE)
            }
            fun arrayFor(key: String): JSONArray? = if (!loadHeavyContext) null else
                heavy?.optJSONArray(key) ?: q.optJSONArray(key)
            val contextPaths = arrayFor("contextPaths")?.let { arr ->
                (0 until arr.length()).map { index -> pointsFromJson(arr.optJSONArray(index)) }
            }.orEmpty()
            // Entries that are not integers become -1.
            val contextColors = arrayFor("contextColors")?.let { arr ->
                (0 until arr.length()).map { index -> arr.optInt(index, -1) }
            }.orEmpty()
            val contextKinds = arrayFor("contextKinds")?.let { arr ->
                (0 until arr.length()).map { index -> arr.optString(index) }
            }.orEmpty()
            val contextLayers = arrayFor("contextLayers")?.let { arr ->
                (0 until arr.length()).map { index -> arr.optString(index) }
            }.orEmpty()
            val labels = arrayFor("labels")?.let { arr ->
                (0 until arr.length()).mapNotNull { index -> arr.optJSONObject(index)?.let(::labelFromJson) }
            }.orEmpty()
            SelectedLotData(
                lot = pointsFromJson(q.optJSONArray("lot")),
                center = Point2(c.optDouble("x"), c.optDouble("y")),
                contextPaths = contextPaths,
                contextColors = contextColors,
                labels = labels,
                lotColor = q.takeIf { it.has("lotColor") && !it.isNull("lotColor") }?.optInt("lotColor"),
                utmZone = q.optInt("utmZone", 0),
                northern = q.optBoolean("northern", true),
                swapXYForGeoref = q.optBoolean("swapXYForGeoref", false),
                sourceName = q.optString("sourceName"),
                sourceLayer = q.optString("sourceLayer"),
                sourceHandle = q.optString("sourceHandle"),
                lotLabel = q.optString("lotLabel"),
                ilotLabel = q.optString("ilotLabel"),
                quartierLabel = q.optString("quartierLabel"),
                sectionLabel = q.optString("sectionLabel"),
                parcelleLabel = q.optString("parcelleLabel"),
                contextKinds = contextKinds,
                contextLayers = contextLayers,
                selectedAt = q.optLong("selectedAt", 0L)
            )
        }
        val identification = o.optJSONObject("identification")?.let { q ->
            val c = q.optJSONObject("center") ?: return@let null
            // Same matching rule as for the selected lot, keyed on createdAt instead of
            // selectedAt.
            val heavy = heavyContext?.optJSONObject("identification")?.takeIf {
                it.optLong("createdAt", Long.MIN_VALUE) == q.optLong("createdAt", Long.MAX_VALUE)
            }
            fun arrayFor(key: String): JSONArray? = if (!loadHeavyContext) null else
                heavy?.optJSONArray(key) ?: q.optJSONArray(key)
            val contextPaths = arrayFor("contextPaths")?.let { arr ->
                (0 until arr.length()).map { index -> pointsFromJson(arr.optJSONArray(index)) }
            }.orEmpty()
            val contextColors = arrayFor("contextColors")?.let { arr ->
                (0 until arr.length()).map { index -> arr.optInt(index, -1) }
            }.orEmpty()
            val labels = arrayFor("labels")?.let { arr ->
                (0 until arr.length()).mapNotNull { index -> arr.optJSONObject(index)?.let(::labelFromJson) }
            }.orEmpty()
            // Lots entries that are not objects are skipped; a missing "lots" array gives an empty
            // list.
            val identificationLots = q.optJSONArray("lots")?.let { arr ->
                (0 until arr.length()).mapNotNull { index ->
                    arr.optJSONObject(index)?.let { item ->
                        IdentificationLot(
                            points = pointsFromJson(item.optJSONArray("points")),
                            lotLabel = item.optString("lotLabel"),
                            ilotLabel = item.optString("ilotLabel"),
                            color = item.takeIf { it.has("color") && !it.isNull("color") }?.optInt("color")
                        )
                    }
                }
            }.orEmpty()
            IdentificationData(
                lot = pointsFromJson(q.optJSONArray("lot")),
                center = Point2(c.optDouble("x"), c.optDouble("y")),
                frameSize = q.optDouble("frameSize", IdentificationEngine.ID_FRAME_SIZE_METERS),
                circleRadius = q.optDouble("circleRadius", IdentificationEngine.ID_CIRCLE_RADIUS_METERS),
                contextPaths = contextPaths,
                contextColors = contextColors,
                labels = labels,
                lotColor = q.takeIf { it.has("lotColor") && !it.isNull("lotColor") }?.optInt("lotColor"),
                utmZone = q.optInt("utmZone", 0),
                northern = q.optBoolean("northern", true),
                swapXYForGeoref = q.optBoolean("swapXYForGeoref", false),
                sourceName = q.optString("sourceName"),
                lotLabel = q.optString("lotLabel"),
                ilotLabel = q.optString("ilotLabel"),
                showLocatorCircles = q.optBoolean("showLocatorCircles", true),
                lots = identificationLots,
                createdAt = q.optLong("createdAt", 0L)
            )
        }
        // A missing "id" throws here; load and list catch it. The default name applies only when
        // the key is absent, so an empty name stays empty.
        return ProjectState(
            id = o.getString("id"),
            name = o.optString("name", "Dossier MDT"),
            createdAt = o.optLong("createdAt"),
            updatedAt = o.optLong("updatedAt"),
            lastOpenedAt = o.optLong("lastOpenedAt"),
            cadUri = o.optString("cadUri").takeIf { it.isNotBlank() && it != "null" },
            cadDisplayName = o.optString("cadDisplayName").takeIf { it.isNotBlank() && it != "null" },
            blankDrawing = o.optBoolean("blankDrawing", true),
            bornes = o.optJSONArray("bornes")?.let { a -> (0 until a.length()).map { i ->
                val b = a.getJSONObject(i)
                Borne(
                    id = b.optInt("id", i + 1), x = b.optDouble("x"), y = b.optDouble("y"), utmZone = b.optInt("utmZone", 0), northern = b.optBoolean("northern", true),
                    latitude = b.optNullableDouble("latitude"),
                    longitude = b.optNullableDouble("longitude"),
                    ellipsoidAltitude = b.optNullableDouble("ellipsoidAltitude"),
                    mslAltitude = b.optNullableDouble("mslAltitude"),
                    accuracyH = b.optNullableDouble("accuracyH")?.toFloat(),
                    accuracyV = b.optNullableDouble("accuracyV")?.toFloat(),
                    satellites = b.optInt("satellites", 0),
                    usedSatellites = b.optInt("usedSatellites", 0),
                    readingsH = b.optInt("readingsH", 0),
                    readingsV = b.optInt("readingsV", 0),
                    capturedAt = b.optLong("capturedAt", 0L)
                )
            } }.orEmpty(),
            sketch = o.optJSONArray("sketch")?.let { a -> (0 until a.length()).map { i -> val e=a.getJSONObject(i); SketchEntity(e.optString("id"), e.optString("type"), e.optJSONArray("points")?.let { p -> (0 until p.length()).map { j -> val q=p.getJSONObject(j); Point2(q.optDouble("x"), q.optDouble("y")) } }.orEmpty(), e.optDouble("radius"), e.optString("text")) } }.orEmpty(),
            dt = run {
                // For files without the automatic flags, a date counts as automatic when its
                // stored text is blank.
                val dateBornage = dt.optString("dateBornage")
                val dateConsultation = dt.optString("dateConsultation")
                DtInfo(
                    dt.optString("centre", "BINGERVILLE"), dt.optString("ilot"), dt.optString("lot"), dt.optString("titreFoncier"), dt.optString("morcellementTf"), dt.optString("section"), dt.optString("livreFoncier"),
                    dt.optString("cedant"), dt.optString("demandeur"), dt.optString("lotissement"), dt.optString("cabinet"), dateBornage, dateConsultation,
                    dateBornageAutomatic = dt.optBoolean("dateBornageAutomatic", dateBornage.isBlank()),
                    dateConsultationAutomatic = dt.optBoolean("dateConsultationAutomatic", dateConsultation.isBlank())
                ).withAutomaticDates()
            },
            pl = run {
                val dateDresse = pl.optString("dateDresse")
                // Arguments are positional and must follow PlInfo's constructor order. The service
                // head and signatory fall back to their defaults when missing or blank, and the
                // scale defaults to 2500.
                PlInfo(
                    pl.optString("raisonSociale"), pl.optString("promoteur"), pl.optString("natureOccupation"), pl.optString("natureActivite"), pl.optString("ncc"), pl.optString("ville", "ABIDJAN"), pl.optString("commune", "BINGERVILLE"), pl.optString("quartier"), pl.optString("lieuDit"), pl.optString("lot"), pl.optString("ilot"), pl.optString("section"), pl.optString("parcelle"), pl.optString("proprietaire"), pl.optString("cellulaire"), pl.optString("chefService", "M. Paul EXEMPLE").ifBlank { "M. Paul EXEMPLE" }, pl.optString("signataire", "M. Marc MODELE").ifBlank { "M. Marc MODELE" }, pl.optString("dossier"), pl.optString("numeroPlan"), dateDresse, pl.optBoolean("photoEnabled", false), pl.optString("photoPath"), pl.optLong("lastSavedAt", 0L), pl.optInt("lastScale", 2500), pl.optString("revisionId"),
                    pl.optLong("revisionSelectedAt", 0L),
                    dateDresseAutomatic = pl.optBoolean("dateDresseAutomatic", dateDresse.isBlank())
                ).withAutomaticDates()
            },
            selectedLot = selected,
            identification = identification
        )
    }
    /**
     * Returns null for a missing key, a JSON null or a value optDouble cannot read as a number; a
     * numeric string such as "12.5" still parses.
     */
    private fun JSONObject.optNullableDouble(key: String): Double? =
        if (!has(key) || isNull(key)) null else optDouble(key, Double.NaN).takeUnless { it.isNaN() }
}
