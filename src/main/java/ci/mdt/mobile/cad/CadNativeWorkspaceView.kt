/*
 * Shows a CAD scene with an optional native OpenGL view stacked under a canvas overlay, and falls
 * back to the canvas when the native bridge is missing, the GPU fails, paper mode is on, or the
 * scene is cheap enough for the faithful canvas. Setting a scene resets the prepared geometry and
 * asks for GPU geometry. Preparation runs one scene at a time on a shared background thread, and
 * its result is posted back and applied only if the overlay still shows that scene.
 * applyRendererForScene is rerun after every state change to decide which layer draws the base
 * plan and the background. onCadPresented fires once per non-empty scene, from the first GL frame
 * or from a canvas animation frame.
 */
package ci.mdt.mobile.cad

import android.content.Context
import android.graphics.Color
import android.os.Process
import android.util.Log
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.core.view.isVisible
import ci.mdt.mobile.model.CadMode
import ci.mdt.mobile.model.DrawTool
import ci.mdt.mobile.model.IdentificationData
import ci.mdt.mobile.model.Point2
import ci.mdt.mobile.model.SketchEntity
import ci.mdt.mobile.nativecad.NativeCadBridge
import ci.mdt.mobile.nativecad.NativeCadGeometry
import ci.mdt.mobile.nativecad.NativeCadGeometryCache
import ci.mdt.mobile.nativecad.NativeCadGlView
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

/**
 * Couche GPU native + overlay canvas pour le plan CAD.
 */
class CadNativeWorkspaceView(context: Context) : FrameLayout(context) {
    private val nativeAvailable = NativeCadBridge.available
    /**
     * Without the native bridge no GL view exists, so every later glView?. call does nothing and
     * the overlay draws alone.
     */
    private val glView = if (nativeAvailable) NativeCadGlView(context) else null
    val overlay = CadCanvasView(context)
    /**
     * glReady and glFailed are both false until the renderer reports; after that they are always
     * set to opposite values.
     */
    private var glReady = false
    private var glFailed = false
    /**
     * True only between the GL first-frame callback and the next surface invalidation, scene
     * change or renderer report; it decides whether the canvas may stop drawing the base plan.
     */
    private var glScenePresented = false
    /**
     * Holds at most one waiting scene, so a newer request overwrites an older one and intermediate
     * scenes are never prepared.
     */
    private var pendingPreparation: CadScene? = null
    private var preparedScene: CadScene? = null
    private var preparedGeometry: NativeCadGeometry? = null
    private var preparingScene: CadScene? = null
    /**
     * Compared by identity, so a scene whose preparation returned null is not retried until a
     * different scene instance is set.
     */
    private var failedPreparation: CadScene? = null
    private var paperModeFlag = false
    /**
     * Last logged renderer line, kept so the same state is not logged twice in a row.
     */
    private var reportedRendererState: String? = null
    private var presentationPending = false

    /** Appele quand le plan compose est reellement affichable (GPU pret ou canvas dessine). */
    var onCadPresented: (() -> Unit)? = null

    /** True tant que la presentation du plan n'a pas encore ete signalee. */
    val isCadPresentationPending: Boolean
        get() = presentationPending

    /**
     * Vrai si la scene doit etre rendue par le canvas plutot que par le GPU.
     */
    private fun preferFaithfulCanvas(scene: CadScene): Boolean =
        prefersFaithfulCanvas(scene)

    /**
     * Every condition for native rendering except renderer readiness; this also drives GL view
     * visibility while the GPU is still starting.
     */
    private fun wantsNative(scene: CadScene): Boolean =
        nativeAvailable && !glFailed && failedPreparation !== scene && !paperModeFlag &&
            scene.entities.isNotEmpty() && !preferFaithfulCanvas(scene)

    private fun shouldUseNative(scene: CadScene): Boolean =
        glReady && wantsNative(scene)

    /**
     * Checks the last locally prepared pair first, then the shared cache, and never starts work.
     */
    private fun peekGeometry(target: CadScene): NativeCadGeometry? =
        if (preparedScene === target) preparedGeometry else NativeCadGeometryCache.peek(target)

    /**
     * Returns geometry at once when it is already known and records it as prepared; otherwise it
     * queues the target, unless that target failed or is already in flight, and returns null,
     * leaving the posted worker callback to deliver the result later.
     */
    private fun requestGeometry(target: CadScene): NativeCadGeometry? {
        peekGeometry(target)?.let {
            preparedScene = target
            preparedGeometry = it
            return it
        }
        if (failedPreparation === target) return null
        if (preparingScene !== target) {
            pendingPreparation = target
            startNextPreparation()
        }
        return null
    }

    private fun startNextPreparation() {
        // Only one preparation runs at a time; the posted callback calls this again to drain the
        // queue.
        if (preparingScene != null) return
        val target = pendingPreparation ?: return
        pendingPreparation = null
        // Drops a pending target that is stale or no longer eligible, for example after paper mode
        // was enabled, without a trip to the worker.
        if (overlay.scene !== target || !shouldUseNative(target)) return
        preparingScene = target
        geometryWorker.execute {
            // The priority change is wrapped separately so a failure there does not abort the
            // preparation.
            runCatching { Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND) }
            // Any exception from prepare becomes null and is handled as a failed preparation.
            val geometry = runCatching { NativeCadGeometryCache.prepare(target) }.getOrNull()
            // The result is handled on the UI thread, where every field of this view is read and
            // written.
            post {
                preparingScene = null
                // A result for a replaced scene is discarded, but preparingScene is still cleared
                // and the queue keeps moving.
                if (overlay.scene === target) {
                    if (geometry != null) {
                        preparedScene = target
                        preparedGeometry = geometry
                        failedPreparation = null
                        // Rechecked because GL readiness or paper mode may have changed while the
                        // worker ran.
                        if (shouldUseNative(target)) {
                            glView?.setScene(target, geometry)
                            glView?.syncLayerVisibility()
                            syncViewportNow()
                        }
                    } else {
                        failedPreparation = target
                    }
                    // Runs on success and on failure; on failure the state becomes
                    // canvas_geometry_error and the canvas presentation is signalled.
                    applyRendererForScene(target)
                    notifyCanvasPresentationIfNeeded()
                }
                startNextPreparation()
            }
        }
    }

    /**
     * Defers the callback to the overlay's next animation frame so the canvas has had a chance to
     * draw first.
     */
    private fun notifyCanvasPresentationIfNeeded() {
        if (!presentationPending) return
        overlay.postOnAnimation {
            // Rechecked because the GL first frame may already have reported presentation, and
            // skipped while the GPU owns the base plan.
            if (!presentationPending || !overlay.renderCadSceneBase) return@postOnAnimation
            presentationPending = false
            onCadPresented?.invoke()
        }
    }

    /** Choisit le rendu affiche sans jamais laisser un gpu capable masquer le plan. */
    private fun applyRendererForScene(scene: CadScene) {
        val nativeWanted = wantsNative(scene)
        val geometry = if (nativeWanted) peekGeometry(scene) else null
        val enableNative = nativeWanted && glReady && geometry != null
        // Example: GL ready and geometry prepared but no frame shown yet gives enableNative true
        // and nativeOn false, so the canvas keeps drawing the plan and background while recording
        // overlay frames; after onFirstFramePresented, nativeOn becomes true and the canvas drops
        // the base plan.
        val nativeOn = enableNative && glScenePresented
        // The GL view stays visible while waiting for the GPU so that it can present its first
        // frame.
        glView?.isVisible = nativeWanted
        // Quand le GPU presente la scene, l'overlay canvas ne redessine pas le plan de base.
        overlay.renderCadSceneBase = !nativeOn
        // Les textes restent dans l'overlay canvas, jamais dans une texture GPU.
        overlay.renderCadTextOnGpu = false
        // Overlay frames are recorded only when GL has geometry to composite them with; they reach
        // the GL view through onCadOverlayRecorded.
        overlay.recordCadOverlay = enableNative
        overlay.drawCadBackground = !nativeOn || paperModeFlag
        // The first matching case wins, so a GPU error is reported ahead of a geometry error.
        val state = when {
            nativeOn -> "opengl"
            glFailed -> "canvas_gpu_error"
            failedPreparation === scene -> "canvas_geometry_error"
            nativeWanted -> "canvas_waiting_gpu"
            else -> "canvas"
        }
        val line = "$state entities=${scene.entities.size} segments=${geometry?.segmentCount ?: 0}"
        // The counts are part of the line, so a different scene in the same state is still logged.
        if (line != reportedRendererState) {
            reportedRendererState = line
            Log.i("MDT-CAD", line)
        }
        // Clears the GL scene and forces a canvas redraw so that the plan stays visible.
        if (!nativeWanted) {
            glView?.setScene(null)
            overlay.invalidate()
        }
    }

    init {
        setBackgroundColor(Color.rgb(6, 20, 31))
        glView?.let { gl ->
            gl.onOverlayFrameRequested = { overlay.invalidate() }
            // After losing the surface, the canvas draws the base plan again until the next first
            // frame.
            gl.onSurfaceFrameInvalidated = {
                glScenePresented = false
                applyRendererForScene(overlay.scene)
            }
            // The GL path signals presentation directly, without waiting for an animation frame.
            gl.onFirstFramePresented = {
                glScenePresented = true
                applyRendererForScene(overlay.scene)
                if (presentationPending) {
                    presentationPending = false
                    onCadPresented?.invoke()
                }
            }
            // On failure the prepared and pending geometry is dropped; then, if native use is
            // possible, cached geometry is handed over at once or a preparation is queued.
            gl.onRendererReady = { ok ->
                glReady = ok
                glFailed = !ok
                glScenePresented = false
                if (!ok) {
                    preparedScene = null
                    preparedGeometry = null
                    pendingPreparation = null
                }
                val geometry = if (shouldUseNative(overlay.scene)) {
                    requestGeometry(overlay.scene)
                } else null
                geometry?.let { gl.setScene(overlay.scene, it) }
                applyRendererForScene(overlay.scene)
                if (geometry != null) {
                    gl.syncLayerVisibility()
                    syncViewportNow()
                    // Prewarming comes after the viewport sync so the warmed view matches the
                    // current viewport.
                    gl.prewarmCurrentView()
                } else if (overlay.scene.entities.isNotEmpty()) {
                    // Pas de geometrie GPU disponible : le canvas dessine le plan.
                    notifyCanvasPresentationIfNeeded()
                }
            }
            // Added before the overlay, so the GL view lies underneath it.
            addView(
                gl,
                LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT),
            )
        }
        // The canvas is the full renderer until applyRendererForScene decides otherwise.
        overlay.renderCadSceneBase = true
        overlay.drawCadBackground = true
        overlay.onCadOverlayRecorded = { frame -> glView?.setOverlayFrame(frame) }
        // An overlay recording failure disables native rendering for every scene until the
        // renderer reports ready again.
        overlay.onCadOverlayFailure = {
            glReady = false
            glFailed = true
            glScenePresented = false
            applyRendererForScene(overlay.scene)
            notifyCanvasPresentationIfNeeded()
        }
        // Overlay viewport and interaction changes are mirrored to the GL view.
        overlay.onViewportChanged = { cx, cy, scale, vw, vh ->
            glView?.setViewport(cx, cy, scale, vw, vh)
        }
        overlay.onInteractionChanged = { active ->
            glView?.setInteraction(active)
        }
        addView(overlay, LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
    }

    var scene: CadScene
        get() = overlay.scene
        set(value) {
            // Compared by identity; assigning the same instance updates the overlay but resets
            // nothing.
            val changed = overlay.scene !== value
            overlay.scene = value
            if (!changed) return
            glScenePresented = false
            preparedScene = null
            preparedGeometry = null
            pendingPreparation = null
            failedPreparation = null
            // An empty scene has nothing to present, so no presentation callback is expected for
            // it.
            presentationPending = value.entities.isNotEmpty()
            if (!nativeAvailable) {
                notifyCanvasPresentationIfNeeded()
                return
            }
            // The canvas path requests no geometry; if GL is simply not ready yet, onRendererReady
            // requests it later.
            if (preferFaithfulCanvas(value) || paperModeFlag || !glReady) {
                // Trajectoire canvas : dessin immédiat, pas de preparation GPU en arrière-plan.
                applyRendererForScene(value)
                notifyCanvasPresentationIfNeeded()
                return
            }
            val geometry = requestGeometry(value)
            if (geometry == null) {
                // Geometry is being prepared or previously failed, so the GL view is cleared and
                // does not keep showing the previous scene.
                glView?.setScene(null)
                applyRendererForScene(value)
                notifyCanvasPresentationIfNeeded()
                return
            }
            // Cached geometry goes to GL at once; presentation is then reported by the GL first
            // frame.
            glView?.setScene(value, geometry)
            applyRendererForScene(value)
            if (shouldUseNative(value)) {
                glView?.syncLayerVisibility()
                syncViewportNow()
                glView?.prewarmCurrentView()
            }
        }

    var paperMode: Boolean
        get() = paperModeFlag
        set(value) {
            if (paperModeFlag == value) return
            paperModeFlag = value
            setBackgroundColor(if (value) Color.WHITE else Color.rgb(6, 20, 31))
            overlay.paperPreviewMode = value
            glView?.isVisible = !value
            // Paper mode forces the canvas with flags set directly; leaving it repeats the same
            // steps as onRendererReady.
            if (value) {
                overlay.recordCadOverlay = false
                glView?.setScene(null)
                overlay.renderCadSceneBase = true
                overlay.renderCadTextOnGpu = false
                overlay.drawCadBackground = true
            } else {
                val useNative = shouldUseNative(overlay.scene)
                val geometry = if (useNative) requestGeometry(overlay.scene) else null
                geometry?.let { glView?.setScene(overlay.scene, it) }
                applyRendererForScene(overlay.scene)
                if (useNative) {
                    glView?.syncLayerVisibility()
                    syncViewportNow()
                    glView?.prewarmCurrentView()
                }
            }
            overlay.invalidate()
        }

    /**
     * These properties and callbacks are stored only in the overlay and do not affect renderer
     * selection.
     */
    var userPoints: List<Point2>
        get() = overlay.userPoints
        set(value) { overlay.userPoints = value }

    var sketch: List<SketchEntity>
        get() = overlay.sketch
        set(value) { overlay.sketch = value }

    var mode: CadMode
        get() = overlay.mode
        set(value) { overlay.mode = value }

    var drawTool: DrawTool
        get() = overlay.drawTool
        set(value) { overlay.drawTool = value }

    var measurePoints: List<Point2>
        get() = overlay.measurePoints
        set(value) { overlay.measurePoints = value }

    var measureClosed: Boolean
        get() = overlay.measureClosed
        set(value) { overlay.measureClosed = value }

    var measurePolygonByInterior: Boolean
        get() = overlay.measurePolygonByInterior
        set(value) { overlay.measurePolygonByInterior = value }

    var identification: IdentificationData?
        get() = overlay.identification
        set(value) { overlay.identification = value }

    var idSelectionLots: List<List<Point2>>
        get() = overlay.idSelectionLots
        set(value) { overlay.idSelectionLots = value }

    var coordinateEditSelection: Boolean
        get() = overlay.coordinateEditSelection
        set(value) { overlay.coordinateEditSelection = value }

    var preferClosedPolygonSelection: Boolean
        get() = overlay.preferClosedPolygonSelection
        set(value) { overlay.preferClosedPolygonSelection = value }

    var preferSectionContourSelection: Boolean
        get() = overlay.preferSectionContourSelection
        set(value) { overlay.preferSectionContourSelection = value }

    var onSketchCreate: ((SketchEntity) -> Unit)?
        get() = overlay.onSketchCreate
        set(value) { overlay.onSketchCreate = value }

    var onSketchDelete: ((String) -> Unit)?
        get() = overlay.onSketchDelete
        set(value) { overlay.onSketchDelete = value }

    var onSceneDelete: ((Int, CadEntity) -> Unit)?
        get() = overlay.onSceneDelete
        set(value) { overlay.onSceneDelete = value }

    var onAddPoint: ((Point2) -> Unit)?
        get() = overlay.onAddPoint
        set(value) { overlay.onAddPoint = value }

    var onCoordinate: ((Point2) -> Unit)?
        get() = overlay.onCoordinate
        set(value) { overlay.onCoordinate = value }

    var onPolygonMeasure: ((CadPolygonMeasureResult) -> Unit)?
        get() = overlay.onPolygonMeasure
        set(value) { overlay.onPolygonMeasure = value }

    var onSelection: ((String, String) -> Unit)?
        get() = overlay.onSelection
        set(value) { overlay.onSelection = value }

    var onLotSelection: ((List<Point2>, String, String) -> Unit)?
        get() = overlay.onLotSelection
        set(value) { overlay.onLotSelection = value }

    fun setContentInsets(leftPx: Int = 0, topPx: Int = 0, rightPx: Int = 0, bottomPx: Int = 0) =
        overlay.setContentInsets(leftPx, topPx, rightPx, bottomPx)

    fun fitExtents() {
        overlay.fitExtents()
        // The GL viewport is synced explicitly right after the overlay changes its own.
        syncViewportNow()
    }

    fun fitPoints(points: List<Point2>) {
        overlay.fitPoints(points)
        syncViewportNow()
    }

    fun viewportSnapshot(): DoubleArray = overlay.viewportSnapshot()

    fun restoreViewport(centerX: Double, centerY: Double, scale: Double) {
        overlay.restoreViewport(centerX, centerY, scale)
        syncViewportNow()
    }

    fun draftPointsSnapshot(): List<Point2> = overlay.draftPointsSnapshot()
    fun restoreDraftPoints(points: List<Point2>) = overlay.restoreDraftPoints(points)
    fun setCoordinateQueryMarker(point: Point2?) = overlay.setCoordinateQueryMarker(point)

    fun replaceScenePreservingViewport(value: CadScene) {
        // Must run before the assignment so the overlay keeps its viewport when the new scene
        // arrives.
        overlay.preserveViewportForNextScene()
        scene = value
    }

    fun undoCurrent() = overlay.undoCurrent()
    fun redoCurrent() = overlay.redoCurrent()
    fun finishCurrent() = overlay.finishCurrent()
    fun coordinateEditTarget() = overlay.coordinateEditTarget()
    fun clearSelection() = overlay.clearSelection()
    fun clearMeasureSnap() = overlay.clearMeasureSnap()
    fun deleteSelection() = overlay.deleteSelection()

    /**
     * Layer visibility is refreshed in both renderers so they stay consistent.
     */
    fun refreshLayerVisibility() {
        glView?.syncLayerVisibility()
        overlay.refreshCadStyle()
    }

    private fun syncViewportNow() {
        val vp = overlay.viewportSnapshot()
        // Indices follow setViewport's order, as in onViewportChanged: cx, cy, scale, vw, vh; a
        // shorter snapshot is ignored.
        if (vp.size >= 5) {
            glView?.setViewport(vp[0], vp[1], vp[2], vp[3], vp[4])
        }
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        // Apres mesure : resynchronise le viewport GPU et pre-dessine la vue courante.
        post {
            syncViewportNow()
            if (shouldUseNative(overlay.scene)) {
                glView?.prewarmCurrentView()
            }
        }
    }

    companion object {
        /**
         * A single daemon thread shared by every instance, so preparations from all views run one
         * after another and never keep the process alive.
         */
        private val geometryWorker: ExecutorService = Executors.newSingleThreadExecutor { runnable ->
            Thread(runnable, "MDT-Geometry").apply { isDaemon = true }
        }

        /** True si la scene peut viser le moteur GPU natif (hors trajectoire canvas faithful). */
        fun shouldPrepareNativeGeometry(scene: CadScene): Boolean =
            NativeCadBridge.available && scene.entities.isNotEmpty() &&
                !prefersFaithfulCanvas(scene)

        /**
         * Prefere le canvas faithful pour les scenes vides, legeres ou moderees,
         * d'apres une estimation du cout de dessin des entites.
         */
        private fun prefersFaithfulCanvas(scene: CadScene): Boolean {
            // Example: 100 polylines of 50 points give 5000 and 50 circles add 4800, so 9800 stays
            // within budget and the canvas is kept; 146 circles alone give 14016 and switch to
            // native.
            if (scene.entities.isEmpty()) return true
            // More than 6000 entities go native without scanning.
            if (scene.entities.size > 6000) return false
            var estimated = 0L
            var textCount = 0
            for (entity in scene.entities) {
                estimated += when (entity) {
                    is CadEntity.Polyline -> entity.points.size.toLong().coerceAtLeast(2L)
                    is CadEntity.Circle -> 96L
                    is CadEntity.Arc -> 48L
                    is CadEntity.Text -> 6L * entity.text.length.coerceAtLeast(1)
                    else -> 1L
                }
                // More than 1500 texts go native even when the estimate is small.
                if (entity is CadEntity.Text) {
                    textCount++
                    if (textCount > 1500) return false
                }
                // Stops scanning as soon as the budget is exceeded.
                if (estimated > 14_000L) return false
            }
            return true
        }
    }
}
