/*
 * Keeps saved revisions of a PL on local storage and reads them back. Each revision is split into
 * two JSON files named after its id: a small metadata file listed in bulk by list(), and a context
 * file read only when load() asks for the heavy data. save() builds a PlRevision from the current
 * ProjectState and writes both files through atomicWrite, metadata first. fromJson() rebuilds a
 * revision from the metadata and, if asked, the matching context file, using defaults for any
 * missing keys.
 */
package ci.mdt.mobile.data

import android.content.Context
import ci.mdt.mobile.model.Borne
import ci.mdt.mobile.model.IdentificationLabel
import ci.mdt.mobile.model.PlInfo
import ci.mdt.mobile.model.PlRevision
import ci.mdt.mobile.model.Point2
import ci.mdt.mobile.model.ProjectState
import ci.mdt.mobile.model.SelectedLotData
import ci.mdt.mobile.model.withAutomaticDates
import java.io.File
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

/**
 * Stockage local des révisions de PL, dans le dossier `pl_revisions`.
 *
 * Structure sur disque :
 *  - `<id>.json` : métadonnées légères (PL, bornes, polygone, centre et
 *    propriétés du lot sélectionné).
 *  - `<id>.ctx`  : données lourdes du lot sélectionné (contextPaths,
 *    contextColors, contextKinds, contextLayers, labels). Chargé uniquement
 *    par [load], jamais quand on liste l'historique.
 */
class PlRevisionStore(context: Context) {
    /**
     * Created once per store instance. mkdirs() is called here so that listFiles() and the file
     * writes find an existing directory.
     */
    private val dir = File(context.filesDir, "pl_revisions").apply { mkdirs() }

    /**
     * Both file names come from the same id, so a metadata file and a context file belong together
     * only through their shared base name.
     */
    private fun metaFile(id: String) = File(dir, "$id.json")

    private fun contextFile(id: String) = File(dir, "$id.ctx")

    // ---- sauvegarde ----
    /**
     * Enregistre une révision du PL à partir du projet source. Réutilise le
     * `revisionId` du PL s'il est renseigné, sinon en génère un nouveau.
     */
    @Synchronized
    fun save(
        source: ProjectState,
        requested: PlInfo,
    ): PlRevision {
        // One timestamp is used for both the revision's savedAt and the PL's lastSavedAt, so the
        // two values always match.
        val now = System.currentTimeMillis()
        // Spaces around the id are trimmed, and a blank id gets a random UUID. For example, " r1 "
        // becomes "r1". Reusing an existing id overwrites that revision's files instead of adding
        // a new entry.
        val cleanRevisionId = requested.revisionId.trim().ifBlank { UUID.randomUUID().toString() }
        // Date de sélection du lot courant, sinon celle déjà portée par le PL.
        val lotSelectedAt = source.selectedLot?.selectedAt ?: requested.revisionSelectedAt
        // withAutomaticDates() is applied first. copy() then sets lastSavedAt, revisionId and
        // revisionSelectedAt, so these three values win over anything it filled in.
        val sealedPl =
            requested.withAutomaticDates().copy(
                lastSavedAt = now,
                revisionId = cleanRevisionId,
                revisionSelectedAt = lotSelectedAt,
            )
        // Bornes and the selected lot are taken from the source project as they are. Only the PL
        // is rebuilt.
        val revision =
            PlRevision(
                id = cleanRevisionId,
                sourceProjectId = source.id,
                savedAt = now,
                pl = sealedPl,
                bornes = source.bornes,
                selectedLot = source.selectedLot,
            )
        // When there is no selected lot, writeHeavy deletes any context file left under this id by
        // an earlier save. Without that, load() could attach stale context data to the new
        // metadata.
        atomicWrite(metaFile(cleanRevisionId), metaJson(revision).toString())
        // `.ctx` écrit après le `.json` (supprimé s'il n'y a pas de lot sélectionné).
        writeHeavy(cleanRevisionId, source.selectedLot)
        return revision
    }

    // ---- liste (métadonnées légères uniquement) ----
    fun list(): List<PlRevision> =
        (dir.listFiles { f -> f.extension == "json" } ?: emptyArray())
            .mapNotNull { f ->
                runCatching { fromJson(JSONObject(f.readText()), heavy = false) }.getOrNull()
            }.sortedByDescending { it.savedAt }

    // ---- rechargement complet (métadonnées + données lourdes) ----
    fun load(id: String): PlRevision? =
        runCatching { fromJson(JSONObject(metaFile(id).readText()), heavy = true) }.getOrNull()

    /**
     * The booleans returned by delete() are ignored, so deleting an id whose files are missing
     * does nothing and raises no error.
     */
    fun delete(id: String) {
        metaFile(id).delete()
        contextFile(id).delete()
    }

    /**
     * Writes content to a sibling temp file, then moves it onto the target. The target is not
     * touched until the temp file holds the full text.
     */
    private fun atomicWrite(
        path: File,
        content: String,
    ) {
        path.parentFile?.mkdirs()
        // The temp file name is the target name plus ".tmp", for example "r1.json.tmp". Its
        // extension is "tmp", so list() does not pick it up.
        val tmp = File(path.parentFile, path.name + ".tmp")
        tmp.writeText(content)
        // La cible est retirée avant le renommage ; copie en repli si renameTo échoue.
        if (path.exists() && !path.delete()) {
            throw IllegalStateException("Impossible de remplacer ${path.name}")
        }
        // If the rename still fails, the temp file is copied over the target and then removed.
        if (!tmp.renameTo(path)) {
            tmp.copyTo(path, overwrite = true)
            tmp.delete()
        }
    }

    // ---- (dé)sérialisation ----
    private fun metaJson(r: PlRevision): JSONObject =
        JSONObject().apply {
            // This key is what fromJson uses to find the context file, so it must match the file's
            // base name.
            put("id", r.id)
            put("sourceProjectId", r.sourceProjectId)
            put("savedAt", r.savedAt)
            put("pl", plJson(r.pl))
            put("bornes", JSONArray().also { arr -> r.bornes.forEach { arr.put(borneJson(it)) } })
            // A missing lot is stored as an explicit JSON null. On reading, optJSONObject returns
            // null for it and the revision gets no selected lot.
            put("selectedLot", r.selectedLot?.let(::selectedMetaJson) ?: JSONObject.NULL)
        }

    private fun plJson(p: PlInfo): JSONObject =
        JSONObject().apply {
            put("raisonSociale", p.raisonSociale)
            put("promoteur", p.promoteur)
            put("natureOccupation", p.natureOccupation)
            put("natureActivite", p.natureActivite)
            put("ncc", p.ncc)
            put("ville", p.ville)
            put("commune", p.commune)
            put("quartier", p.quartier)
            put("lieuDit", p.lieuDit)
            put("lot", p.lot)
            put("ilot", p.ilot)
            put("section", p.section)
            put("parcelle", p.parcelle)
            put("proprietaire", p.proprietaire)
            put("cellulaire", p.cellulaire)
            put("chefService", p.chefService)
            put("signataire", p.signataire)
            put("dossier", p.dossier)
            put("numeroPlan", p.numeroPlan)
            put("dateDresse", p.dateDresse)
            put("photoEnabled", p.photoEnabled)
            put("photoPath", p.photoPath)
            put("lastSavedAt", p.lastSavedAt)
            put("lastScale", p.lastScale)
            put("revisionId", p.revisionId)
            // Date de sélection du lot au moment de la sauvegarde
            put("revisionSelectedAt", p.revisionSelectedAt)
        }

    /**
     * Missing keys read as empty strings, except for the defaults given here. The ville and
     * commune defaults apply only when the key is absent, while chefService and signataire also
     * replace a blank value. lastScale falls back to 2500 and the dates to 0L.
     */
    private fun plFrom(j: JSONObject): PlInfo =
        PlInfo(
            raisonSociale = j.optString("raisonSociale"),
            promoteur = j.optString("promoteur"),
            natureOccupation = j.optString("natureOccupation"),
            natureActivite = j.optString("natureActivite"),
            ncc = j.optString("ncc"),
            ville = j.optString("ville", "ABIDJAN"),
            commune = j.optString("commune", "BINGERVILLE"),
            quartier = j.optString("quartier"),
            lieuDit = j.optString("lieuDit"),
            lot = j.optString("lot"),
            ilot = j.optString("ilot"),
            section = j.optString("section"),
            parcelle = j.optString("parcelle"),
            proprietaire = j.optString("proprietaire"),
            cellulaire = j.optString("cellulaire"),
            chefService = j.optString("chefService", "M. Paul DUPONT").ifBlank { "M. Paul DUPONT" },
            signataire = j.optString("signataire", "M. Marc LEROY").ifBlank { "M. Marc LEROY" },
            dossier = j.optString("dossier"),
            numeroPlan = j.optString("numeroPlan"),
            dateDresse = j.optString("dateDresse"),
            photoEnabled = j.optBoolean("photoEnabled", false),
            photoPath = j.optString("photoPath"),
            lastSavedAt = j.optLong("lastSavedAt", 0L),
            lastScale = j.optInt("lastScale", 2500),
            revisionId = j.optString("revisionId"),
            // Date de sélection du lot conservée avec la révision (0L si absente)
            revisionSelectedAt = j.optLong("revisionSelectedAt", 0L),
            false,
        ).withAutomaticDates()

    /**
     * Null coordinates are written as JSON null so that optDoubleOrNull reads them back as null.
     */
    private fun borneJson(b: Borne): JSONObject =
        JSONObject().apply {
            put("id", b.id)
            put("x", b.x)
            put("y", b.y)
            put("utmZone", b.utmZone)
            put("northern", b.northern)
            put("latitude", b.latitude ?: JSONObject.NULL)
            put("longitude", b.longitude ?: JSONObject.NULL)
        }

    /**
     * A missing x or y reads as NaN. Missing id, utmZone and northern fall back to 1, 0 and true.
     */
    private fun borneFrom(j: JSONObject): Borne =
        Borne(
            id = j.optInt("id", 1),
            x = j.optDouble("x"),
            y = j.optDouble("y"),
            utmZone = j.optInt("utmZone", 0),
            northern = j.optBoolean("northern", true),
            latitude = j.optDoubleOrNull("latitude"),
            longitude = j.optDoubleOrNull("longitude"),
        )

    /**
     * Partie légère du SelectedLotData : polygone du lot, centre et propriétés.
     * Les contextPaths, contextColors/Kinds/Layers et les labels vont dans le `.ctx`.
     */
    private fun selectedMetaJson(s: SelectedLotData): JSONObject =
        JSONObject().apply {
            // The lot polygon and its center are kept in the metadata because they are cheap. All
            // context lists go to the context file.
            put("lot", pointsJson(s.lot))
            put("center", pointJson(s.center))
            put("lotColor", s.lotColor ?: JSONObject.NULL)
            put("utmZone", s.utmZone)
            put("northern", s.northern)
            put("swapXYForGeoref", s.swapXYForGeoref)
            put("sourceName", s.sourceName)
            put("sourceLayer", s.sourceLayer)
            put("sourceHandle", s.sourceHandle)
            put("lotLabel", s.lotLabel)
            put("ilotLabel", s.ilotLabel)
            put("quartierLabel", s.quartierLabel)
            put("sectionLabel", s.sectionLabel)
            put("parcelleLabel", s.parcelleLabel)
            put("selectedAt", s.selectedAt)
        }

    /**
     * A null lot means the revision has no context data, so the file is deleted rather than
     * written empty.
     */
    private fun writeHeavy(
        id: String,
        s: SelectedLotData?,
    ) {
        if (s == null) {
            contextFile(id).delete()
            return
        }
        val json =
            JSONObject().apply {
                put("selectedAt", s.selectedAt)
                put("contextPaths", JSONArray().also { arr -> s.contextPaths.forEach { arr.put(pointsJson(it)) } })
                // Colors are stored as ints. fromJson reads any entry that is not a number back as
                // -1.
                put("contextColors", JSONArray().also { arr -> s.contextColors.forEach { arr.put(it.toInt()) } })
                put("contextKinds", JSONArray().also { arr -> s.contextKinds.forEach { arr.put(it) } })
                put("contextLayers", JSONArray().also { arr -> s.contextLayers.forEach { arr.put(it) } })
                put("labels", JSONArray().also { arr -> s.labels.forEach { arr.put(labelJson(it)) } })
            }
        // Goes through the same temp-file path as the metadata, after it.
        atomicWrite(contextFile(id), json.toString())
    }

    /**
     * When heavy is false, ctx stays null and the five context lists come back empty. When heavy
     * is true but the context file is missing, they are also empty. A context file holding invalid
     * JSON throws here, so load() returns null.
     */
    private fun fromJson(
        j: JSONObject,
        heavy: Boolean,
    ): PlRevision {
        // The id from inside the metadata, not the file name, decides which context file is read.
        val id = j.optString("id")
        val sel = j.optJSONObject("selectedLot")
        // On ne relit le `.ctx` que quand la révision est réellement chargée : la
        // liste de l'historique n'a pas à payer les paths/labels lourds de chacune.
        val ctx = if (heavy) contextFile(id).takeIf { it.isFile }?.let { JSONObject(it.readText()) } else null
        // The whole block runs only when the metadata holds a selectedLot object. Otherwise the
        // revision's selectedLot is null.
        val selected =
            sel?.let {
                SelectedLotData(
                    lot = pointsFrom(it.optJSONArray("lot")),
                    center = (it.optJSONObject("center") ?: JSONObject()).let { c -> Point2(c.optDouble("x"), c.optDouble("y")) },
                    contextPaths =
                        ctx
                            ?.optJSONArray("contextPaths")
                            ?.let { a -> (0 until a.length()).map { i -> pointsFrom(a.optJSONArray(i)) } }
                            .orEmpty(),
                    contextColors =
                        ctx
                            ?.optJSONArray("contextColors")
                            ?.let { a -> (0 until a.length()).map { i -> a.optInt(i, -1) } }
                            .orEmpty(),
                    labels = ctx?.optJSONArray("labels")?.let { a -> (0 until a.length()).mapNotNull { a.optJSONObject(it)?.let(::labelFrom) } }.orEmpty(),
                    lotColor = it.optIntOrNull("lotColor"),
                    utmZone = it.optInt("utmZone", 0),
                    northern = it.optBoolean("northern", true),
                    swapXYForGeoref = it.optBoolean("swapXYForGeoref", false),
                    sourceName = it.optString("sourceName"),
                    sourceLayer = it.optString("sourceLayer"),
                    sourceHandle = it.optString("sourceHandle"),
                    lotLabel = it.optString("lotLabel"),
                    ilotLabel = it.optString("ilotLabel"),
                    quartierLabel = it.optString("quartierLabel"),
                    sectionLabel = it.optString("sectionLabel"),
                    parcelleLabel = it.optString("parcelleLabel"),
                    contextKinds =
                        ctx?.optJSONArray("contextKinds")?.let { a ->
                            (0 until a.length()).map { i -> a.optString(i) }
                        }.orEmpty(),
                    contextLayers =
                        ctx?.optJSONArray("contextLayers")?.let { a ->
                            (0 until a.length()).map { i -> a.optString(i) }
                        }.orEmpty(),
                    // Date de sélection du lot ; 0L si absente
                    selectedAt = it.optLong("selectedAt", 0L),
                )
            }
        // A missing savedAt reads as 0, which sorts that revision last in list(). A missing pl
        // object yields a PlInfo built only from defaults.
        return PlRevision(
            id = id,
            sourceProjectId = j.optString("sourceProjectId"),
            savedAt = j.optLong("savedAt"),
            pl = plFrom(j.optJSONObject("pl") ?: JSONObject()),
            bornes =
                j.optJSONArray("bornes")?.let { a -> (0 until a.length()).mapNotNull { a.optJSONObject(it)?.let(::borneFrom) } }.orEmpty(),
            selectedLot = selected,
        )
    }

    /**
     * Point2 is stored as an object with x and y. pointsFrom reads the same shape back.
     */
    private fun pointJson(p: Point2): JSONObject = JSONObject().put("x", p.x).put("y", p.y)

    private fun pointsJson(pts: List<Point2>): JSONArray = JSONArray().also { arr -> pts.forEach { arr.put(pointJson(it)) } }

    /**
     * A null array gives an empty list. Entries that are not objects are dropped rather than
     * turned into NaN points.
     */
    private fun pointsFrom(a: JSONArray?): List<Point2> {
        val arr = a ?: JSONArray()
        return (0 until arr.length()).mapNotNull { arr.optJSONObject(it)?.let { p -> Point2(p.optDouble("x"), p.optDouble("y")) } }
    }

    /**
     * A null color is written as JSON null, which optIntOrNull in labelFrom turns back into null.
     */
    private fun labelJson(l: IdentificationLabel): JSONObject =
        JSONObject().apply {
            put("text", l.text)
            put("x", l.point.x)
            put("y", l.point.y)
            put("color", l.color ?: JSONObject.NULL)
            put("height", l.height)
            put("rotation", l.rotation)
            put("role", l.role)
        }

    /**
     * Missing numeric keys read as NaN and missing strings as "".
     */
    private fun labelFrom(j: JSONObject): IdentificationLabel =
        IdentificationLabel(
            text = j.optString("text"),
            point = Point2(j.optDouble("x"), j.optDouble("y")),
            color = j.optIntOrNull("color"),
            height = j.optDouble("height"),
            rotation = j.optDouble("rotation"),
            role = j.optString("role"),
        )

    /**
     * Returns null for a missing key, a JSON null or a value that is not a number. For example,
     * "latitude": null gives null and 5.3 gives 5.3.
     */
    private fun JSONObject.optDoubleOrNull(name: String): Double? = if (has(name) && !isNull(name)) optDouble(name).takeUnless { it.isNaN() } else null

    /**
     * Returns null only for a missing key or a JSON null. A present value that optInt cannot
     * parse, such as "abc", comes back as 0.
     */
    private fun JSONObject.optIntOrNull(name: String): Int? = if (has(name) && !isNull(name)) optInt(name) else null
}
