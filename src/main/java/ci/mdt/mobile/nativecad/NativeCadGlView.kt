package ci.mdt.mobile.nativecad

import android.content.Context
import android.opengl.GLSurfaceView
import ci.mdt.mobile.cad.CadScene
import java.util.concurrent.CountDownLatch
import java.util.concurrent.atomic.AtomicLong
import java.util.concurrent.atomic.AtomicReference
import javax.microedition.khronos.egl.EGLConfig
import javax.microedition.khronos.opengles.GL10

/**
 * OpenGL ES 2.0 host for the native CAD renderer.
 */
class NativeCadGlView(context: Context) : GLSurfaceView(context) {
    private val rendererImpl = NativeRenderer()
    @Volatile private var geometryRef: NativeCadGeometry? = null
    private var uploadedGeometry: NativeCadGeometry? = null
    @Volatile private var sceneRef: CadScene? = null
    /**
     * Changes only when the scene instance changes. The GL thread compares it to tell a current
     * upload from a stale one.
     */
    @Volatile private var sceneGeneration: Long = 0L
    private var uploadedSceneGeneration: Long = -1L
    @Volatile private var lastVisibility: BooleanArray? = null
    @Volatile private var lastStyle = 0
    @Volatile private var interacting = false
    /**
     * Null means the engine has not been told yet, so the first apply always sends the state.
     */
    private var glInteractionState: Boolean? = null

    /**
     * Immutable snapshot replaced as a whole through a volatile field, so the GL thread never
     * reads a mix of two cameras.
     */
    private data class ViewportState(
        val centerWorldX: Double,
        val centerWorldY: Double,
        val scale: Double,
        val viewportCenterPxX: Double,
        val viewportCenterPxY: Double,
        val revision: Long
    )

    /**
     * Written and read on the GL thread only; -1 means nothing applied yet.
     */
    private var appliedViewportRevision: Long = -1L
    private var appliedSurfaceWidth: Int = -1
    private var appliedSurfaceHeight: Int = -1
    private val viewportRevisionCounter = AtomicLong(0L)
    @Volatile
    private var viewportState = ViewportState(
        centerWorldX = 0.0,
        centerWorldY = 0.0,
        scale = 1.0,
        viewportCenterPxX = 0.0,
        viewportCenterPxY = 0.0,
        revision = 0L
    )

    @Volatile private var notifiedViewportRevision = -1L
    private val pendingOverlay = AtomicReference<CadOverlayFrame?>(null)
    /**
     * -1 makes the next drawn frame report the first frame again.
     */
    @Volatile private var presentedSceneGeneration = -1L

    /** Reports whether the native renderer is ready; invoked on the UI thread. */
    var onRendererReady: ((Boolean) -> Unit)? = null

    /** Reports the first rendered frame for each scene generation. */
    var onFirstFramePresented: (() -> Unit)? = null

    /**
     * Reports the viewport applied to the native renderer, once per new
     * revision; invoked on the UI thread.
     */
    var onViewportPresented: ((Double, Double, Double, Double, Double) -> Unit)? = null

    /** Requests a new overlay frame; invoked on the UI thread. */
    var onOverlayFrameRequested: (() -> Unit)? = null

    /** Notifies when the surface changes and earlier overlay frames no longer apply. */
    var onSurfaceFrameInvalidated: (() -> Unit)? = null

    init {
        setEGLContextClientVersion(2)
        // Keep the EGL context, and with it the GPU resources, across pauses.
        preserveEGLContextOnPause = true
        setRenderer(rendererImpl)
        renderMode = RENDERMODE_WHEN_DIRTY
    }

    /** Uploads an already-prepared native snapshot when one is provided. */
    fun setScene(scene: CadScene?, preparedGeometry: NativeCadGeometry? = null) {
        // Identity, not equality: passing the same scene again keeps its generation.
        val sceneIdentityChanged = sceneRef !== scene
        sceneRef = scene
        if (sceneIdentityChanged) {
            sceneGeneration += 1L
            pendingOverlay.set(null)
        }
        if (scene == null) {
            geometryRef = null
            lastVisibility = null
            presentedSceneGeneration = sceneGeneration
            queueNative {
                // A newer non-null scene may have arrived before this runs; clearing then would
                // drop its geometry.
                if (sceneRef == null) {
                    rendererImpl.resetOverlay()
                    uploadedGeometry = null
                    NativeCadBridge.clearGeometry(it)
                }
            }
            return
        }
        // Without the native bridge a non-null scene is recorded but nothing is uploaded.
        if (!NativeCadBridge.available) return
        // Use the prepared snapshot or a cached one; geometry is never built
        // here. Without one the renderer is reported as not ready.
        val geometry = preparedGeometry ?: NativeCadGeometryCache.peek(scene)
            ?: run {
                geometryRef = null
                // The check drops the report if another scene was set before the post runs.
                post { if (sceneRef === scene) onRendererReady?.invoke(false) }
                return
            }
        geometryRef = geometry
        val generation = sceneGeneration
        // Forget the last committed visibility so the following sync reports it again.
        lastVisibility = null
        queueNative {
            // A later setScene may have replaced this scene before the GL thread runs this, so a
            // stale upload is skipped.
            if (sceneRef !== scene || geometryRef !== geometry) return@queueNative
            if (sceneIdentityChanged || uploadedGeometry !== geometry) rendererImpl.resetOverlay()
            // Uploads again for a new geometry or a new scene generation, even when the same
            // geometry instance is reused for another scene.
            if ((uploadedGeometry !== geometry || uploadedSceneGeneration != generation) &&
                !NativeCadBridge.setGeometry(it, geometry.records, geometry.layerNames.size)
            ) {
                uploadedGeometry = null
                post { if (geometryRef === geometry) onRendererReady?.invoke(false) }
                return@queueNative
            }
            uploadedGeometry = geometry
            uploadedSceneGeneration = generation
            // Force the viewport to be applied again for the new geometry.
            appliedViewportRevision = -1L
            NativeCadBridge.setStyle(it, lastStyle)
        }
        syncLayerVisibility()
        requestRender()
    }

    /** Queues an overlay frame for the current scene when its camera is valid. */
    fun setOverlayFrame(frame: CadOverlayFrame) {
        if (frame.scene !== sceneRef || geometryRef == null) return
        val camera = frame.camera
        // Zero-size or non-finite cameras are dropped here, so the GL thread never composes from
        // such a frame.
        if (camera.width <= 0 || camera.height <= 0 ||
            !camera.centerX.isFinite() || !camera.centerY.isFinite() ||
            !camera.scale.isFinite() || camera.scale <= 0.0 ||
            !camera.viewportCenterX.isFinite() || !camera.viewportCenterY.isFinite()
        ) return
        pendingOverlay.set(frame)
        // While the overlay is busy the frame stays pending and is picked up by a later draw.
        if (!rendererImpl.awaitingOverlay) requestRender()
    }

    /** Records scene layer visibility and requests a new overlay frame when it changes. */
    fun syncLayerVisibility() {
        val scene = sceneRef ?: return
        val geometry = geometryRef ?: return
        // Layers missing from the scene count as visible; hidden or frozen ones do not.
        val visibility = BooleanArray(geometry.layerNames.size)
        for (index in visibility.indices) {
            val layer = scene.layers[geometry.layerNames[index]]
            visibility[index] = layer == null || (layer.visible && !layer.frozen)
        }
        if (lastVisibility?.contentEquals(visibility) == true) return
        lastVisibility = visibility.copyOf()
        post { onOverlayFrameRequested?.invoke() }
    }

    /** Sets the interaction quality hint for the native renderer. */
    fun setInteraction(active: Boolean) {
        if (interacting == active) return
        interacting = active

        // The GL thread applies the new interaction state on the next frame.
        renderMode = RENDERMODE_WHEN_DIRTY
        requestRender()
    }

    /** Forwards the style to the native renderer. */
    fun setStyle(style: Int) {
        if (style == lastStyle) return
        lastStyle = style
        queueNative { NativeCadBridge.setStyle(it, style) }
    }

    /**
     * Records the latest camera. Non-finite values and non-positive scales are
     * ignored; the stored scale is clamped.
     */
    fun setViewport(
        centerWorldX: Double,
        centerWorldY: Double,
        scale: Double,
        viewportCenterPxX: Double,
        viewportCenterPxY: Double
    ) {
        if (!centerWorldX.isFinite() || !centerWorldY.isFinite() || !scale.isFinite() ||
            scale <= 0.0 || !viewportCenterPxX.isFinite() || !viewportCenterPxY.isFinite()
        ) return
        val current = viewportState
        if (current.centerWorldX == centerWorldX &&
            current.centerWorldY == centerWorldY &&
            current.scale == scale &&
            current.viewportCenterPxX == viewportCenterPxX &&
            current.viewportCenterPxY == viewportCenterPxY) return
        // The same counter numbers the composed viewports in onDrawFrame, so revisions from both
        // sources never repeat.
        val revision = viewportRevisionCounter.incrementAndGet()
        viewportState = ViewportState(
            centerWorldX,
            centerWorldY,
            scale.coerceIn(1e-8, 1e8),
            viewportCenterPxX,
            viewportCenterPxY,
            revision
        )
    }

    /**
     * Applies the viewport only once the surface dimensions are known, and
     * only when the viewport, surface size or interaction state changed.
     */
    private fun applyViewportOnGlThread(
        handle: Long,
        geometry: NativeCadGeometry?,
        viewport: ViewportState
    ) {
        if (handle == 0L || geometry == null) return
        // The interaction hint is sent even before the surface size is known.
        val interactionChanged = glInteractionState != interacting
        if (interactionChanged) {
            NativeCadBridge.setInteraction(handle, interacting)
            glInteractionState = interacting
        }
        val viewportWidth = rendererImpl.surfaceWidth
        val viewportHeight = rendererImpl.surfaceHeight
        // Returns before recording anything, so a later frame tries again.
        if (viewportWidth <= 0 || viewportHeight <= 0) return
        if (viewport.revision == appliedViewportRevision &&
            viewportWidth == appliedSurfaceWidth &&
            viewportHeight == appliedSurfaceHeight &&
            !interactionChanged
        ) return
        // The camera center is given at viewportCenterPx; convert it to the
        // world point at the middle of the surface.
        val visualViewportCenterX = viewportWidth * 0.5
        val visualViewportCenterY = viewportHeight * 0.5
        // The pixel offset from the camera's anchor to the surface middle becomes a world offset
        // by dividing by scale. For example, a 1000x800 surface, anchor (400, 300), scale 2 and
        // center (10, 20) give world (60, -30). Y is subtracted because pixel rows grow downward
        // while world Y grows upward.
        val worldX = viewport.centerWorldX +
            (visualViewportCenterX - viewport.viewportCenterPxX) / viewport.scale
        val worldY = viewport.centerWorldY -
            (visualViewportCenterY - viewport.viewportCenterPxY) / viewport.scale
        // The engine takes the center relative to the geometry origin, not in world coordinates.
        val localCenterX = worldX - geometry.originX
        val localCenterY = worldY - geometry.originY
        NativeCadBridge.setView(
            handle,
            localCenterX,
            localCenterY,
            viewport.scale
        )
        appliedViewportRevision = viewport.revision
        appliedSurfaceWidth = viewportWidth
        appliedSurfaceHeight = viewportHeight
    }

    /** Requests a new overlay frame and a render. */
    fun prewarmCurrentView() {
        post { onOverlayFrameRequested?.invoke() }
        requestRender()
    }

    private fun queueNative(action: (Long) -> Unit) {
        if (!NativeCadBridge.available) return
        try {
            // Runs on the GL thread; actions queued before the engine exists, or after release,
            // are dropped.
            queueEvent {
                val handle = rendererImpl.handle
                if (handle != 0L) action(handle)
            }
            requestRender()
        } catch (failure: Throwable) {
            return
        }
    }

    override fun onWindowVisibilityChanged(visibility: Int) {
        super.onWindowVisibilityChanged(visibility)
        // Clears the interaction flag so the next drawn frame sends the non-interactive state.
        if (visibility != VISIBLE && interacting) {
            interacting = false
            renderMode = RENDERMODE_WHEN_DIRTY
            requestRender()
        }
    }

    override fun onDetachedFromWindow() {
        interacting = false
        pendingOverlay.set(null)
        if (NativeCadBridge.available) {
            // The engine is destroyed on the GL thread that created it.
            try {
                // Waits until the GL thread has run the release, so the exit below cannot skip it.
                val released = CountDownLatch(1)
                queueEvent {
                    try { rendererImpl.release() } finally { released.countDown() }
                }
                released.await()
            }
            catch (failure: Throwable) { }
        }
        super.onDetachedFromWindow()
    }

    /**
     * Its callbacks run on the GL thread; UI callbacks are posted to the UI thread.
     */
    private inner class NativeRenderer : GLSurfaceView.Renderer {
        @Volatile var handle: Long = 0L
        private var overlaySurface: CadOverlaySurface? = null
        /** True while the overlay surface is busy with a submitted frame. */
        @Volatile internal var awaitingOverlay: Boolean = false
        private var composedFrame: CadOverlayFrame? = null
        private var composedViewport: ViewportState? = null
        private var composedVisibility: BooleanArray? = null
        /**
         * Zero until onSurfaceChanged; draws and viewport updates wait for a positive size.
         */
        @Volatile var surfaceWidth: Int = 0
            private set
        @Volatile var surfaceHeight: Int = 0
            private set

        override fun onSurfaceCreated(gl: GL10?, config: EGLConfig?) {
            if (!NativeCadBridge.available) return
            // Raise the priority of the render thread.
            try {
                android.os.Process.setThreadPriority(
                    android.os.Process.THREAD_PRIORITY_DISPLAY
                )
            } catch (failure: Throwable) {
                // The priority is only a hint; rendering goes on without it.
            }
            // Drops any engine left from an earlier call before creating a new one.
            release()
            handle = NativeCadBridge.createEngine()
            // The new engine has received nothing yet, so every cached "applied" value is reset.
            presentedSceneGeneration = -1L
            glInteractionState = null
            appliedViewportRevision = -1L
            appliedSurfaceWidth = -1
            appliedSurfaceHeight = -1
            if (handle == 0L || !NativeCadBridge.initGl(handle)) {
                release()
                post { onRendererReady?.invoke(false) }
                return
            }
            restoreState()
            // Report readiness only when the current geometry is already
            // uploaded; a failed upload has reported itself above.
            if (geometryRef == null || uploadedGeometry === geometryRef) {
                post { onRendererReady?.invoke(true) }
            }
        }

        override fun onSurfaceChanged(gl: GL10?, width: Int, height: Int) {
            surfaceWidth = width
            surfaceHeight = height
            // The overlay surface was sized for the old surface and is rebuilt on the next draw.
            resetOverlay()
            presentedSceneGeneration = -1L
            // Force the viewport to be applied again for the new surface.
            appliedViewportRevision = -1L
            if (handle != 0L) NativeCadBridge.resize(handle, width, height)
            post {
                onSurfaceFrameInvalidated?.invoke()
                onOverlayFrameRequested?.invoke()
            }
            requestRender()
        }

        override fun onDrawFrame(gl: GL10?) {
            val nativeHandle = handle
            // Frames are skipped while the uploaded geometry is not the current one.
            if (nativeHandle == 0L || uploadedGeometry == null ||
                uploadedGeometry !== geometryRef
            ) return
            // Any failure while composing drops the overlay and reports the
            // renderer as not ready.
            val viewport: ViewportState
            try {
                if (surfaceWidth <= 0 || surfaceHeight <= 0) return
                val overlay = overlaySurface ?: CadOverlaySurface(surfaceWidth, surfaceHeight) {
                    requestRender()
                }.also { overlaySurface = it }
                // Take the latest overlay frame; a pending one is submitted only
                // when the surface can accept it.
                val rendered = overlay.acquire()
                // awaitingOverlay stays true while the overlay cannot take a new frame, which
                // makes setOverlayFrame skip its render request.
                awaitingOverlay = !overlay.canSubmit()
                if (overlay.canSubmit()) {
                    // The frame is taken even when it is then discarded for another scene or
                    // surface size; it is not put back.
                    pendingOverlay.getAndSet(null)?.let { frame ->
                        if (frame.scene === sceneRef &&
                            frame.camera.width == surfaceWidth &&
                            frame.camera.height == surfaceHeight
                        ) {
                            awaitingOverlay = true
                            overlay.submit(frame)
                        }
                    }
                }
                // Nothing is drawn until a frame for the current scene has been rendered by the
                // overlay.
                if (rendered == null || rendered.scene !== sceneRef) return
                if (rendered !== composedFrame) {
                    val camera = rendered.camera
                    val geometry = checkNotNull(uploadedGeometry)
                    // Visibility comes from the frame's hidden layers, and is sent only when it
                    // differs from what was last sent.
                    val visibility = BooleanArray(geometry.layerNames.size) { layer ->
                        geometry.layerNames[layer] !in rendered.hiddenLayers
                    }
                    if (composedVisibility?.contentEquals(visibility) != true) {
                        NativeCadBridge.setLayerVisibility(nativeHandle, visibility)
                        composedVisibility = visibility
                    }
                    // Each new composed frame gets a fresh revision, so the viewport is applied
                    // again and reported once more.
                    composedViewport = ViewportState(
                        camera.centerX,
                        camera.centerY,
                        camera.scale,
                        camera.viewportCenterX,
                        camera.viewportCenterY,
                        viewportRevisionCounter.incrementAndGet()
                    )
                    composedFrame = rendered
                }
                // Kept outside the try block for the callbacks below.
                viewport = composedViewport ?: return
                // Draw the native geometry with the overlay frame's camera.
                applyViewportOnGlThread(nativeHandle, uploadedGeometry, viewport)
                NativeCadBridge.render(nativeHandle)
                overlay.draw()
            } catch (failure: RuntimeException) {
                failOverlay()
                return
            } catch (failure: OutOfMemoryError) {
                failOverlay()
                return
            }
            val generation = sceneGeneration
            // Report the first frame of the uploaded scene generation once it
            // has been drawn.
            if (nativeHandle != 0L && uploadedGeometry != null &&
                uploadedGeometry === geometryRef &&
                uploadedSceneGeneration == generation &&
                generation != presentedSceneGeneration
            ) {
                presentedSceneGeneration = generation
                post {
                    // Skipped if the scene changed before the post runs.
                    if (generation == sceneGeneration) onFirstFramePresented?.invoke()
                }
            }
            onViewportPresented?.let { callback ->
                if (viewport.revision != notifiedViewportRevision) {
                    notifiedViewportRevision = viewport.revision
                    post {
                        callback(
                            viewport.centerWorldX,
                            viewport.centerWorldY,
                            viewport.scale,
                            viewport.viewportCenterPxX,
                            viewport.viewportCenterPxY
                        )
                    }
                }
            }
        }

        private fun failOverlay() {
            resetOverlay()
            pendingOverlay.set(null)
            post { onRendererReady?.invoke(false) }
        }

        fun resetOverlay() {
            awaitingOverlay = false
            overlaySurface?.release()
            overlaySurface = null
            composedFrame = null
            composedViewport = null
            composedVisibility = null
        }

        fun release() {
            resetOverlay()
            val old = handle
            // With no engine, only the overlay is reset.
            if (old == 0L) return
            // Cleared first so later reads on this thread see no engine.
            handle = 0L
            uploadedGeometry = null
            uploadedSceneGeneration = -1L
            appliedViewportRevision = -1L
            appliedSurfaceWidth = -1
            appliedSurfaceHeight = -1
            NativeCadBridge.destroyEngine(old)
        }

        private fun restoreState() {
            val nativeHandle = handle
            if (nativeHandle == 0L) return
            // No current geometry: the new engine starts empty.
            val geometry = geometryRef ?: run {
                NativeCadBridge.clearGeometry(nativeHandle)
                return
            }
            // Upload the geometry snapshot captured above.
            if (!NativeCadBridge.setGeometry(
                    nativeHandle,
                    geometry.records,
                    geometry.layerNames.size
                )
            ) {
                uploadedGeometry = null
                post { onRendererReady?.invoke(false) }
                return
            }
            uploadedGeometry = geometry
            uploadedSceneGeneration = sceneGeneration
            // Restored only when the layer count still matches; null until syncLayerVisibility
            // runs after setScene.
            lastVisibility?.takeIf { it.size == geometry.layerNames.size }
                ?.let { NativeCadBridge.setLayerVisibility(nativeHandle, it.copyOf()) }
            NativeCadBridge.setStyle(nativeHandle, lastStyle)
        }
    }
}
