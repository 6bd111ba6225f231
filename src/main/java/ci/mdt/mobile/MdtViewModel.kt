/*
 * Holds the workspace state behind the app's screens: the project list, the PL revisions, the
 * current project and several one-shot UI signals, each as a private or internal MutableStateFlow
 * behind a read-only StateFlow. Projects and revisions are loaded and saved through ProjectStore
 * and PlRevisionStore on the IO dispatcher. Edits to the current project go through update, which
 * replaces _current at once and schedules a debounced save plus list refresh in projectSaveJob;
 * several methods that rename, delete or replace the project cancel that job first. One CAD scene
 * is cached in memory, keyed by project id and CAD URI, and retained in NativeCadGeometryCache
 * until it is released. Project listings are deduplicated by a SHA-256 fingerprint of each
 * project's source drawing, stored in a file beside the project.
 */
package ci.mdt.mobile

import android.app.Application
import android.net.Uri
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import ci.mdt.mobile.cad.CadSaveAsEngine
import ci.mdt.mobile.cad.CadScene
import ci.mdt.mobile.cad.DwgIsolatedNativeDecoder
import ci.mdt.mobile.cad.GeneratedCadExport
import ci.mdt.mobile.data.DocumentScaleSettings
import ci.mdt.mobile.data.DocumentScaleStore
import ci.mdt.mobile.data.PlRevisionStore
import ci.mdt.mobile.data.ProjectStore
import ci.mdt.mobile.data.SignerPreferences
import ci.mdt.mobile.data.WorkspaceSessionSnapshot
import ci.mdt.mobile.data.WorkspaceSessionStore
import ci.mdt.mobile.io.UriAccess
import ci.mdt.mobile.model.Borne
import ci.mdt.mobile.model.DtInfo
import ci.mdt.mobile.model.IdentificationData
import ci.mdt.mobile.model.PlInfo
import ci.mdt.mobile.model.PlRevision
import ci.mdt.mobile.model.Point2
import ci.mdt.mobile.model.ProjectState
import ci.mdt.mobile.model.SelectedLotData
import ci.mdt.mobile.model.SketchEntity
import ci.mdt.mobile.model.automaticDtCentre
import ci.mdt.mobile.model.withAutomaticCentre
import ci.mdt.mobile.nativecad.NativeCadGeometryCache
import java.io.File
import java.io.InputStream
import java.security.MessageDigest
import java.util.Locale
import kotlin.text.Charsets
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

class MdtViewModel(app: Application) : AndroidViewModel(app) {
    internal val store = ProjectStore(app)
    internal val plRevisionStore = PlRevisionStore(app)
    private val signerPrefs = SignerPreferences(app)
    private val workspaceSessionStore = WorkspaceSessionStore(app)
    private val documentScaleStore = DocumentScaleStore(app)
    internal val _projects = MutableStateFlow<List<ProjectState>>(emptyList()); val projects: StateFlow<List<ProjectState>> = _projects.asStateFlow()
    private val _plRevisions = MutableStateFlow<List<PlRevision>>(emptyList()); val plRevisions: StateFlow<List<PlRevision>> = _plRevisions.asStateFlow()
    internal val _current = MutableStateFlow<ProjectState?>(null); val current: StateFlow<ProjectState?> = _current.asStateFlow()
    internal val _cadImport = MutableStateFlow(CadImportUiState()); val cadImport: StateFlow<CadImportUiState> = _cadImport.asStateFlow()
    private val _savedArtifact = MutableStateFlow<SavedArtifact?>(null); val savedArtifact: StateFlow<SavedArtifact?> = _savedArtifact.asStateFlow()
    private val _documentsFolderPath = MutableStateFlow<String?>(null); val documentsFolderPath: StateFlow<String?> = _documentsFolderPath.asStateFlow()
    private val _previewCadPath = MutableStateFlow<String?>(null); val previewCadPath: StateFlow<String?> = _previewCadPath.asStateFlow()
    private val _previewPdfPath = MutableStateFlow<String?>(null); val previewPdfPath: StateFlow<String?> = _previewPdfPath.asStateFlow()
    private val _startupSessionReady = MutableStateFlow(false); val startupSessionReady: StateFlow<Boolean> = _startupSessionReady.asStateFlow()
    private val _resumeWorkspaceOnStartup = MutableStateFlow(false); val resumeWorkspaceOnStartup: StateFlow<Boolean> = _resumeWorkspaceOnStartup.asStateFlow()
    /**
     * The pending debounced save started by update. It is cancelled before any path here that
     * saves or replaces the current project, so an older copy is not written over a newer one.
     */
    internal var projectSaveJob: Job? = null
    private val workspaceMemoryCallbacks = MdtViewModelWorkspaceMemoryCallbacks()
    /**
     * One-slot scene cache. It is valid only while both the project id and the CAD URI match a
     * lookup, with a null URI compared as an empty string.
     */
    private var cachedWorkspaceProjectId: String? = null
    private var cachedWorkspaceCadUri: String? = null
    private var cachedWorkspaceScene: CadScene? = null
    /**
     * Sticky flag. Once any cacheWorkspaceScene call for the same key passes modified = true, it
     * stays true until the key changes or the cache is cleared.
     */
    private var cachedWorkspaceModified: Boolean = false
    /**
     * One-shot focus request. requestWorkspaceFocus sets it for one project, and the next
     * consumeWorkspaceFocus clears it whatever the project.
     */
    private var workspaceFocusProjectId: String? = null
    private var workspaceFocusPoints: List<Point2>? = null

    fun workspaceSession(projectId: String, cadUri: String?): WorkspaceSessionSnapshot? = workspaceSessionStore.forProject(projectId, cadUri)

    fun documentScaleSettings(projectId: String, defaultPlScale: Int = 2500): DocumentScaleSettings = documentScaleStore.load(projectId, defaultPlScale)

    fun saveDtScales(projectId: String, mainScale: Int, mainAuto: Boolean, situationScale: Int, situationAuto: Boolean) {
        documentScaleStore.saveDt(projectId, mainScale, mainAuto, situationScale, situationAuto)
    }

    fun savePlScale(projectId: String, scale: Int, auto: Boolean) {
        documentScaleStore.savePl(projectId, scale, auto)
    }

    fun saveWorkspaceSession(snapshot: WorkspaceSessionSnapshot) { workspaceSessionStore.save(snapshot) }

    fun cachedWorkspaceScene(projectId: String, cadUri: String?): CadScene? =
        if (cachedWorkspaceProjectId == projectId && cachedWorkspaceCadUri.orEmpty() == cadUri.orEmpty()) cachedWorkspaceScene else null

    /**
     * A null scene is ignored and leaves the cache as it was. When the key changes, the modified
     * flag is reset before the new flag is OR-ed in. For example, with (A, u1) cached as modified,
     * a call for (B, u2, modified = false) leaves the flag false.
     */
    fun cacheWorkspaceScene(projectId: String, cadUri: String?, scene: CadScene?, modified: Boolean = false) {
        if (scene == null) return
        if (cachedWorkspaceProjectId != projectId || cachedWorkspaceCadUri.orEmpty() != cadUri.orEmpty()) {
            cachedWorkspaceScene = null
            cachedWorkspaceModified = false
        }
        cachedWorkspaceModified = cachedWorkspaceModified || modified
        cachedWorkspaceProjectId = projectId
        cachedWorkspaceCadUri = cadUri
        cachedWorkspaceScene = scene
        NativeCadGeometryCache.retainWorkspace(scene)
    }

    fun workspaceSceneIsModified(projectId: String, cadUri: String?): Boolean =
        cachedWorkspaceProjectId == projectId &&
            cachedWorkspaceCadUri.orEmpty() == cadUri.orEmpty() &&
            cachedWorkspaceModified

    /**
     * Points with NaN or infinite coordinates are dropped. If none remain, the call does nothing
     * and any earlier request stays in place.
     */
    fun requestWorkspaceFocus(projectId: String, points: List<Point2>?) {
        val clean = points.orEmpty().filter { it.x.isFinite() && it.y.isFinite() }
        if (clean.isEmpty()) return
        workspaceFocusProjectId = projectId
        workspaceFocusPoints = clean.toList()
    }

    /**
     * A request made for another project is discarded rather than kept, so it cannot surface later
     * for that project.
     */
    fun consumeWorkspaceFocus(projectId: String): List<Point2>? {
        if (workspaceFocusProjectId != projectId) {
            workspaceFocusProjectId = null
            workspaceFocusPoints = null
            return null
        }
        return workspaceFocusPoints.also {
            workspaceFocusProjectId = null
            workspaceFocusPoints = null
        }
    }

    internal fun clearWorkspaceSceneCache() {
        NativeCadGeometryCache.releaseWorkspace()
        cachedWorkspaceProjectId = null
        cachedWorkspaceCadUri = null
        cachedWorkspaceScene = null
        cachedWorkspaceModified = false
    }

    /**
     * The signer names saved in preferences override whatever names the stored project carries.
     */
    internal fun withPersistentSigners(project: ProjectState): ProjectState =
        project.copy(pl = project.pl.copy(chefService = signerPrefs.chef(), signataire = signerPrefs.signataire()))

    /**
     * refresh only launches a coroutine, so startupSessionReady becomes true before the project
     * list has loaded. The callbacks registered here are unregistered in onCleared.
     */
    init {
        getApplication<Application>().registerComponentCallbacks(workspaceMemoryCallbacks)
        refresh()
        _resumeWorkspaceOnStartup.value = false
        _startupSessionReady.value = true
    }

    fun createBlank(name: String? = null) { clearWorkspaceSceneCache(); val p = withPersistentSigners(store.createBlank(name)); store.save(p); _current.value = p; refresh() }

    override fun onCleared() {
        getApplication<Application>().unregisterComponentCallbacks(workspaceMemoryCallbacks)
        NativeCadGeometryCache.releaseWorkspace()
        super.onCleared()
    }

    /**
     * When the requested project is already current, the in-memory copy is reused, so edits still
     * waiting for the debounced save are kept. The method returns false, and changes nothing, when
     * the store cannot load the id. The scene cache is kept when the same project is reopened.
     */
    suspend fun openProjectAsync(id: String): Boolean {
        val cached = _current.value?.takeIf { it.id == id }
        val opened = withContext(Dispatchers.IO) {
            cached ?: store.load(id)
        } ?: return false
        if (_current.value?.id != id) clearWorkspaceSceneCache()
        _current.value = withPersistentSigners(opened)
        _projects.value = withContext(Dispatchers.IO) { deduplicateCadProjects(store.list()) }
        return true
    }

    suspend fun exportRecentProject(
        projectId: String,
        format: CadSaveAsEngine.Format,
        forSave: Boolean = false
    ): File {
        // Only DXF, DWG and PDF are accepted. Any other format makes require throw
        // IllegalArgumentException with this message.
        require(format == CadSaveAsEngine.Format.DXF || format == CadSaveAsEngine.Format.DWG || format == CadSaveAsEngine.Format.PDF) {
            "Format indisponible depuis les dossiers récents."
        }
        val cached = _current.value?.takeIf { it.id == projectId }
        val project = cached ?: withContext(Dispatchers.IO) { store.load(projectId) }
            ?: error("Le dossier n'existe plus.")
        val context = getApplication<Application>()
        // The scene is taken from the first available source: the cached workspace scene, then a
        // DXF read on IO, then the DWG decoder, and finally an empty scene. A project with a
        // cadUri must have either a file at the URI's path or a cached scene. A project without a
        // cadUri goes on with an empty source.
        val sourceCachedScene = cachedWorkspaceScene(project.id, project.cadUri)
        val sourceUri = project.cadUri?.let(Uri::parse)
        val source = sourceUri?.path?.let(::File)?.takeIf { it.isFile }
        require(project.cadUri == null || source != null || sourceCachedScene != null) {
            "Le fichier source du dessin est introuvable."
        }
        val sourceScene = when {
            sourceCachedScene != null -> sourceCachedScene
            source?.extension?.lowercase(Locale.ROOT) == "dxf" -> withContext(Dispatchers.IO) {
                readSourceScene(source)
            }
            source?.extension?.lowercase(Locale.ROOT) == "dwg" -> DwgIsolatedNativeDecoder.read(context, requireNotNull(source)).scene
            else -> CadScene()
        }
        // The active scene is built on the Default dispatcher. An empty result stops the export
        // with the "empty drawing" error before any folder or file is created.
        val activeScene = withContext(Dispatchers.Default) {
            exportRecentProjectActive(sourceScene, project)
        }
        require(activeScene.entities.isNotEmpty()) { "Le dessin est vide." }
        val output = File(store.projectDir(project.id), "Exports/Recents").apply { mkdirs() }
        // When saving, the name comes from store.nextDrawingName, which receives the files already
        // in Exports/Recents. Otherwise the project name is used.
        val rawName = if (forSave) {
            store.nextDrawingName(project, output.listFiles()?.toList().orEmpty())
        } else project.name
        // A blank name falls back to the CAD display name without its extension, and then to
        // "Dessin 1". Backslash, slash, colon, asterisk, question mark, quote, angle brackets and
        // pipe each become "_", so "Lot 12/B" gives "Lot 12_B".
        val drawingName = rawName.ifBlank { project.cadDisplayName?.substringBeforeLast('.') ?: "Dessin 1" }
            .replace(Regex("[\\\\/:*?\\\"<>|]"), "_").trim().ifBlank { "Dessin 1" }
        val file = GeneratedCadExport.uniqueFile(output, drawingName, format.extension)
        // True only with fewer than two bornes, no sketch, and either no cached scene or an
        // unmodified one. The flag is read directly here; that is consistent because a non-null
        // sourceCachedScene means the cache key matches this project.
        val pristineDrawing = project.bornes.size < 2 &&
            project.sketch.isEmpty() &&
            (sourceCachedScene == null || !cachedWorkspaceModified)
        withContext(Dispatchers.IO) {
            writeRecentExport(format, context, activeScene, file, source, pristineDrawing)
        }
        return file
    }

    /**
     * The project is rebuilt from the parent project: it keeps the parent's id, takes the
     * revision's PL with the current signers, and uses the parent's bornes or selected lot when
     * the revision has none. It returns false if either the revision or its parent cannot be
     * loaded.
     */
    suspend fun openPlRevision(id: String): Boolean {
        val project = withContext(Dispatchers.IO) {
            val revision = plRevisionStore.load(id) ?: return@withContext null
            val parent = store.load(revision.sourceProjectId) ?: return@withContext null
            parent.copy(
                pl = revision.pl.copy(chefService = signerPrefs.chef(), signataire = signerPrefs.signataire()),
                bornes = revision.bornes.ifEmpty { parent.bornes },
                selectedLot = revision.selectedLot ?: parent.selectedLot
            )
        } ?: return false
        // Writes any pending debounced save before the current project is replaced.
        val previous = _current.value?.takeIf { projectSaveJob?.isActive == true }
        // previous is captured before the cancel because isActive turns false once the job is
        // cancelled.
        projectSaveJob?.cancel()
        if (previous != null) withContext(Dispatchers.IO) { store.save(previous) }
        if (_current.value?.id != project.id) clearWorkspaceSceneCache()
        _current.value = project
        return true
    }

    /**
     * Fire-and-forget: the Boolean result of openProjectAsync is discarded.
     */
    fun openProject(id: String) {
        viewModelScope.launch { openProjectAsync(id) }
    }
    /**
     * The pending save is cancelled before store.delete so it cannot write the project back
     * afterwards. The saved workspace session and scale settings for the id are cleared as well.
     */
    fun deleteProject(id: String) { if (_current.value?.id == id) projectSaveJob?.cancel(); store.delete(id); workspaceSessionStore.clearIfProject(id); documentScaleStore.clear(id); if (_current.value?.id == id) { _current.value = null; clearWorkspaceSceneCache() }; refresh() }

    fun renameProject(id: String, newName: String): Boolean {
        // Whitespace is trimmed and collapsed, then the name is cut to 80 characters, so "  Lot
        // 7 " becomes "Lot 7". A blank result returns false.
        val clean = newName.trim().replace(Regex("\\s+"), " ").take(80)
        if (clean.isBlank()) return false
        val cached = _current.value?.takeIf { it.id == id }
        if (cached != null) {
            if (cached.name == clean) return true
            val project = cached.copy(name = clean, updatedAt = System.currentTimeMillis())
            _current.value = project
            projectSaveJob?.cancel()
            viewModelScope.launch(Dispatchers.IO) {
                store.save(project)
                val projects = deduplicateCadProjects(store.list())
                withContext(Dispatchers.Main) { _projects.value = projects }
            }
            return true
        }
        // For a project that is not current, true is returned before the load runs, so an unknown
        // id still reports success. The name is saved only if it differs.
        viewModelScope.launch(Dispatchers.IO) {
            val project = store.load(id) ?: return@launch
            if (project.name != clean) store.save(project.copy(name = clean, updatedAt = System.currentTimeMillis()))
            val projects = deduplicateCadProjects(store.list())
            withContext(Dispatchers.Main) { _projects.value = projects }
        }
        return true
    }

    fun attachCad(uri: Uri) {
        val context = getApplication<Application>()
        // A blank display name becomes a timestamped "PLAN_" name. The read permission is
        // persisted before the loading state is shown and the suspend overload is launched.
        val incomingName = UriAccess.displayName(context, uri).ifBlank { "PLAN_${System.currentTimeMillis()}" }
        UriAccess.tryPersistReadPermission(context, uri)
        _cadImport.value = CadImportUiState(true, "Ouverture de $incomingName")
        viewModelScope.launch {
            attachCad(context, uri, incomingName)
        }
    }

    /**
     * Computes a fingerprint for each stored project in turn, which can mean hashing source files
     * and writing fingerprint files. It returns the fully loaded project, or the list entry if
     * that load fails, and compares hashes case-insensitively.
     */
    internal fun findExistingProjectForCad(incomingHash: String): ProjectState? {
        store.list().forEach { project ->
            val existingHash = projectCadFingerprint(project) ?: return@forEach
            if (existingHash.equals(incomingHash, ignoreCase = true)) {
                return store.load(project.id) ?: project
            }
        }
        return null
    }

    private fun cadFingerprintFile(projectId: String): File =
        File(store.projectDir(projectId), ".cad.sha256")

    internal fun persistCadFingerprint(projectId: String, hash: String) {
        // 64 characters is the length of a hex SHA-256 digest; any other length is ignored. Write
        // failures are swallowed, and the hash is stored in lowercase.
        if (hash.length != 64) return
        runCatching { cadFingerprintFile(projectId).writeText(hash.lowercase(Locale.ROOT)) }
    }

    private fun projectCadFingerprint(project: ProjectState): String? {
        // A stored value is used only if it trims to exactly 64 lowercase hex characters.
        // Otherwise it is recomputed from the source file.
        cadFingerprintFile(project.id).takeIf { it.isFile }?.let { fingerprint ->
            val cached = runCatching { fingerprint.readText().trim().lowercase(Locale.ROOT) }.getOrNull()
            if (cached != null && cached.matches(Regex("[0-9a-f]{64}"))) return cached
        }
        // No stored fingerprint: hash the source drawing and remember the result.
        val uri = project.cadUri?.let(Uri::parse) ?: return null
        val source = uri.path?.let(::File)?.takeIf { it.isFile } ?: return null
        // The result is null when there is no cadUri, the URI path is not an existing file, or the
        // read fails. In that case nothing is stored and the next call tries again.
        val hash = runCatching { source.inputStream().buffered(262144).use(::sha256) }.getOrNull()
        if (hash != null) persistCadFingerprint(project.id, hash)
        return hash
    }

    /**
     * The original order is kept. Blank drawings and projects without a fingerprint are always
     * kept. For a repeated fingerprint only the first project is kept, because Set.add returns
     * false for later ones: [A(h1), B(h2), C(h1)] becomes [A, B].
     */
    internal fun deduplicateCadProjects(projects: List<ProjectState>): List<ProjectState> {
        val seen = mutableSetOf<String>()
        return projects.filter { project ->
            if (project.blankDrawing) return@filter true
            val fingerprint = projectCadFingerprint(project) ?: return@filter true
            seen.add(fingerprint)
        }
    }

    /**
     * Reads until read returns -1 and leaves closing the stream to the caller. Each byte becomes
     * two lowercase hex digits, giving 64 characters.
     */
    internal fun sha256(input: InputStream): String = MessageDigest.getInstance("SHA-256").run {
        val buffer = ByteArray(262144)
        while (true) {
            val read = input.read(buffer)
            if (read <= 0) break
            update(buffer, 0, read)
        }
        digest().joinToString("") { "%02x".format(it) }
    }

    fun clearCadImportError() {
        // The state is reset only when an error is shown, so an import still in progress is left
        // alone.
        if (_cadImport.value.error != null) _cadImport.value = CadImportUiState()
    }

    /** Copies the picked CAD file into the project's Plans folder, naming it after the format its content matches. */
    internal fun importCadToProject(projectId: String, uri: Uri, originalName: String): File {
        val context = getApplication<Application>()
        // Any character other than ASCII letters and digits, the accented range À to ÿ, dot,
        // underscore, space and hyphen becomes "_", so "plan#1.dwg" becomes "plan_1.dwg".
        val safeName = originalName.replace(Regex("[^A-Za-z0-9À-ÿ._ -]"), "_").trim()
            .ifBlank { "PLAN_${System.currentTimeMillis()}" }
        // The claimed extension only chooses the error message. The saved extension always comes
        // from the file's content.
        val claimedExtension = safeName.substringAfterLast('.', "").lowercase(Locale.ROOT)
        val folder = File(store.projectDir(projectId), "Plans").apply { mkdirs() }
        val temp = File(folder, ".import_${System.currentTimeMillis()}.tmp")
        UriAccess.copyToFile(context, uri, temp)
        // DWG is tested first because the DXF test accepts any file whose first block contains
        // "SECTION". On a failed match the temporary copy is deleted, then error throws
        // IllegalStateException.
        val actualExtension = when {
            temp.looksLikeDwg() -> "dwg"
            temp.looksLikeDxf() -> "dxf"
            else -> when (claimedExtension) {
                "dwg", "dxf" -> {
                    temp.delete()
                    error("Le contenu du fichier ne correspond pas à son extension .$claimedExtension.")
                }
                else -> {
                    temp.delete()
                    error("Ce fichier n'est pas reconnu comme DWG ou DXF.")
                }
            }
        }
        // Without a dot the whole name is the base. A name such as ".dwg" leaves an empty base,
        // which becomes "PLAN". A "plan.DXF" file whose content is DWG is saved as "plan.dwg".
        val baseName = safeName.substringBeforeLast('.', safeName).ifBlank { "PLAN" }
        // An existing file is never overwritten; a second import of the same name gets a timestamp
        // suffix instead.
        val target = File(folder, "$baseName.$actualExtension").let { first ->
            if (!first.exists()) first else File(folder, "${baseName}_${System.currentTimeMillis()}.$actualExtension")
        }
        // If renameTo fails, the copy overwrites the target and the temporary file is removed
        // afterwards.
        if (!temp.renameTo(target)) {
            temp.copyTo(target, true)
            temp.delete()
        }
        return target
    }

    // DWG files start with an "AC10" version tag.
    private fun File.looksLikeDwg(): Boolean {
        // A single read of up to 8 bytes must return at least 6. Any I/O error counts as not DWG.
        return runCatching {
            inputStream().use { input ->
                val header = ByteArray(8)
                val read = input.read(header)
                read >= 6 && String(header, 0, read, Charsets.US_ASCII).startsWith("AC10")
            }
        }.getOrDefault(false)
    }

    /**
     * Only the first read of up to 4096 bytes is examined. ISO-8859-1 maps every byte to a
     * character, so binary content decodes without error. An empty file is not DXF.
     */
    private fun File.looksLikeDxf(): Boolean {
        return runCatching {
            inputStream().use { input ->
                val header = ByteArray(4096)
                val read = input.read(header)
                if (read <= 0) return@use false
                val text = String(header, 0, read, Charsets.ISO_8859_1)
                text.startsWith("AutoCAD Binary DXF") || text.contains("SECTION", ignoreCase = true)
            }
        }.getOrDefault(false)
    }

    /**
     * Each update method returns null when no project is current and Unit once the change is
     * handed to update, so callers can tell whether the edit applied.
     */
    fun updateBornes(bornes: List<Borne>): Unit? { val p=_current.value ?: return null

        update(p.copy(bornes=bornes))
        return Unit }
    fun updateSketch(sketch: List<SketchEntity>): Unit? {
        val p = _current.value ?: return null

        update(p.copy(sketch = sketch))
        return Unit
    }
    fun updateDt(dt: DtInfo): Unit? { val p=_current.value ?: return null

        // The DT is passed through withAutomaticCentre before it is stored.
        update(p.copy(dt = dt.withAutomaticCentre()))
        return Unit }

    fun updatePl(pl: PlInfo): Unit? { val p=_current.value ?: return null

        update(p.copy(pl=pl))
        return Unit }

    fun currentChefService(): String = signerPrefs.chef()

    fun currentSignataire(): String = signerPrefs.signataire()

    /**
     * Blank names are replaced by fixed default names. The preferences are saved even when no
     * project is current, and the current project's PL then receives the same names.
     */
    fun updateSigners(chef: String, signataire: String) {
        val normalizedChef = chef.trim().ifBlank { "M. Paul MARTIN" }
        val normalizedSignataire = signataire.trim().ifBlank { "M. Louis BERNARD" }
        signerPrefs.save(normalizedChef, normalizedSignataire)
        val project = _current.value ?: return
        update(project.copy(pl = project.pl.copy(chefService = normalizedChef, signataire = normalizedSignataire)))
    }

    fun updateSelectedLot(selectedLot: SelectedLotData?): Unit? {
        val p = _current.value ?: return null
        // A null lot clears only selectedLot and leaves the DT and PL fields that were filled from
        // an earlier lot.
        if (selectedLot == null) {
            update(p.copy(selectedLot = null))
            return Unit
        }
        // Only the quartier label is trimmed. Every blank label keeps the existing field, so a
        // blank quartier with lot "12" sets lot 12 and leaves the lotissement and PL quartier
        // unchanged. livreFoncier is recomputed by automaticDtCentre from its old value and the
        // resulting quartier.
        val quartierLabel = selectedLot.quartierLabel.trim()
        val quartier = quartierLabel.ifBlank { p.dt.lotissement }
        update(
            p.copy(
                dt = p.dt.copy(
                    livreFoncier = automaticDtCentre(p.dt.livreFoncier, quartier),
                    ilot = selectedLot.ilotLabel.ifBlank { p.dt.ilot },
                    lot = selectedLot.lotLabel.ifBlank { p.dt.lot },
                    section = selectedLot.sectionLabel.ifBlank { p.dt.section },
                    lotissement = quartier
                ),
                pl = p.pl.copy(
                    lot = selectedLot.lotLabel.ifBlank { p.pl.lot },
                    ilot = selectedLot.ilotLabel.ifBlank { p.pl.ilot },
                    quartier = quartierLabel.ifBlank { p.pl.quartier },
                    lieuDit = quartierLabel.ifBlank { p.pl.lieuDit },
                    section = selectedLot.sectionLabel.ifBlank { p.pl.section },
                    parcelle = selectedLot.parcelleLabel.ifBlank { p.pl.parcelle }
                ),
                selectedLot = selectedLot
            )
        )
        return Unit
    }

    fun updateIdentification(identification: IdentificationData?): Unit? {
        val p = _current.value ?: return null

        update(p.copy(identification = identification))
        return Unit
    }
    /**
     * Returns the current project when there is one. Otherwise it clears the scene cache, makes a
     * new blank project current and refreshes the lists.
     */
    fun ensureProject(): ProjectState {
        _current.value?.let { return it }
        clearWorkspaceSceneCache()
        val p=store.createBlank()
        _current.value=p
        refresh()
        return p
    }

    /**
     * Returns null when no project is current. The pending save is cancelled because this method
     * saves the current state itself. The PL stored in the project is the one plRevisionStore.save
     * returns, not the requested one. The raison sociale is normalized as in renameProject, and a
     * blank result keeps the old name.
     */
    suspend fun persistPlSnapshot(pl: PlInfo, renameFromRaisonSociale: Boolean = false): ProjectState? {
        val current = _current.value ?: return null
        val raison = pl.raisonSociale.trim().replace(Regex("\\s+"), " ").take(80)
        projectSaveJob?.cancel()
        val saved = withContext(Dispatchers.IO) {
            plRevisionStore.save(source = current, requested = pl)
        }
        val project = current.copy(
            name = if (renameFromRaisonSociale && raison.isNotBlank()) raison else current.name,
            pl = saved.pl,
            updatedAt = System.currentTimeMillis()
        )
        _current.value = project
        val (projects, revisions) = withContext(Dispatchers.IO) {
            store.save(project)
            deduplicateCadProjects(store.list()) to plRevisionStore.list()
        }
        _projects.value = projects
        _plRevisions.value = revisions
        return project
    }

    fun projectStore(): ProjectStore = store
    /**
     * Paths are stored as absolute strings. Each clear method below resets its one-shot signal to
     * null.
     */
    fun announceSaved(title: String, primaryFile: File?, folder: File, fileCount: Int = 1) { _savedArtifact.value = SavedArtifact(title, primaryFile?.absolutePath, folder.absolutePath, fileCount) }
    fun clearSavedArtifact() { _savedArtifact.value = null }
    fun showDocumentsFolder(folder: File?) { _documentsFolderPath.value = folder?.absolutePath }
    fun clearDocumentsFolder() { _documentsFolderPath.value = null }
    fun previewCad(file: File) { _previewCadPath.value = file.absolutePath }
    fun clearCadPreview() { _previewCadPath.value = null }
    fun previewPdf(file: File) { _previewPdfPath.value = file.absolutePath }
    fun clearPdfPreview() { _previewPdfPath.value = null }

    /**
     * Each call cancels the previous job, so a burst of edits leads to a single write of the last
     * state. Edits at 0, 100 and 250 ms each reschedule the save, which runs once at about 430 ms.
     */
    private fun update(p: ProjectState) {
        val updated = p.copy(updatedAt = System.currentTimeMillis())
        _current.value = updated
        projectSaveJob?.cancel()
        projectSaveJob = viewModelScope.launch {
            delay(180)
            val projects = withContext(Dispatchers.IO) {
                store.save(updated)
                deduplicateCadProjects(store.list())
            }
            _projects.value = projects
        }
    }
    /**
     * Both lists are read on IO because deduplication may hash source files. The results are
     * assigned after the IO work returns.
     */
    private fun refresh() {
        viewModelScope.launch {
            val (projects, revisions) = withContext(Dispatchers.IO) {
                deduplicateCadProjects(store.list()) to plRevisionStore.list()
            }
            _projects.value = projects
            _plRevisions.value = revisions
        }
    }
}
