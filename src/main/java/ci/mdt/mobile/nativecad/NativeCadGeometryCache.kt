/*
 * Caches the geometry built for one CadScene at a time, matched by object identity. A state record
 * keeps a soft reference to the last geometry and the last scene whose build failed. A workspace
 * record may hold that geometry strongly while its scene is in use. geometryFor looks in both
 * through peek, then builds under one lock.
 */
package ci.mdt.mobile.nativecad

import ci.mdt.mobile.cad.CadScene
import java.lang.ref.SoftReference
import java.util.concurrent.atomic.AtomicReference

object NativeCadGeometryCache {
    private val state = AtomicReference(State())
    private val workspace = AtomicReference(Workspace())
    private val buildLock = Any()

    private data class State(
        val scene: CadScene? = null,
        val geometry: SoftReference<NativeCadGeometry>? = null,
        val failedScene: CadScene? = null,
        val failedMessage: String? = null
    )

    private data class Workspace(
        val scene: CadScene? = null,
        val geometry: NativeCadGeometry? = null,
        val pressureReleased: Boolean = false
    )

    /** Geometry is retained strongly only while its records take at most a quarter of the maximum heap. */
    private fun NativeCadGeometry.withinRetentionBudget(): Boolean {
        // Counts four bytes per record: 1,000,000 records give 4,000,000 bytes, which passes only
        // when the maximum heap is at least 16,000,000 bytes.
        val byteSize = records.size * 4L
        return byteSize <= Runtime.getRuntime().maxMemory() / 4L
    }

    /**
     * Holds the scene in the workspace, keeping its geometry strongly referenced when it fits the budget.
     */
    fun retainWorkspace(scene: CadScene) {
        while (true) {
            val current = workspace.get()
            // The workspace already holds geometry for this scene, so the state's soft reference
            // is refreshed only if it points elsewhere. A lost compareAndSet here is not retried.
            if (current.scene === scene && current.geometry != null) {
                val retained = state.get()
                if (retained.scene !== scene || retained.geometry?.get() !== current.geometry) {
                    state.compareAndSet(retained, State(scene = scene, geometry = SoftReference(current.geometry)))
                }
                return
            } else if (current.scene !== scene || !current.pressureReleased) {
                val retained = state.get()
                val retainedGeometry = if (retained.scene === scene) retained.geometry?.get() else null
                val retentionGeometry = retainedGeometry?.takeIf { it.withinRetentionBudget() }
                if (workspace.compareAndSet(current, Workspace(scene = scene, geometry = retentionGeometry))) {
                    return
                }
                continue
            }
            return
        }
    }

    fun releaseWorkspace() {
        workspace.set(Workspace())
    }

    /** Drops the strongly retained geometry and marks the workspace as released. */
    fun releaseRetainedGeometry() {
        while (true) {
            val current = workspace.get()
            // copy keeps the scene, so a later retainWorkspace call for it does not hold the
            // geometry again.
            if (workspace.compareAndSet(current, current.copy(geometry = null, pressureReleased = true))) {
                return
            }
        }
    }

    /** Builds once for the scene under the build lock; a failed build is remembered for that scene. */
    fun geometryFor(scene: CadScene): NativeCadGeometry {
        peek(scene)?.let { return it }
        return synchronized(buildLock) {
            // The check is repeated under the lock so a waiting thread reuses a build that
            // finished in the meantime.
            peek(scene)?.let { return@synchronized it }
            val failed = state.get()
            // A failure is remembered only for this exact scene instance. Its message, or the
            // fallback text, is thrown again as IllegalStateException without rebuilding.
            if (failed.failedScene === scene) {
                error(failed.failedMessage ?: "Préparation OpenGL indisponible pour cette scène")
            }
            try {
                // The state swap fails if a put or clear changed the state since it was read.
                NativeCadGeometryBuilder.build(scene).also { built ->
                    state.compareAndSet(failed, State(scene = scene, geometry = SoftReference(built)))
                    val workspaceState = workspace.get()
                    if (workspaceState.scene === scene &&
                        !workspaceState.pressureReleased &&
                        built.withinRetentionBudget()
                    ) {
                        workspace.compareAndSet(workspaceState, workspaceState.copy(geometry = built))
                    }
                }
            } catch (throwable: Throwable) {
                // The existing geometry entry is kept beside the failure, and the original
                // throwable is rethrown.
                state.compareAndSet(failed, failed.copy(failedScene = scene, failedMessage = throwable.message))
                throw throwable
            }
        }
    }

    fun prepare(scene: CadScene): NativeCadGeometry = geometryFor(scene)

    fun peek(scene: CadScene): NativeCadGeometry? =
        workspace.get().takeIf { it.scene === scene }?.geometry
            ?: state.get().takeIf { it.scene === scene }?.geometry?.get()

    /**
     * Stores the geometry by soft reference and retains it strongly when the workspace holds this scene.
     */
    fun put(scene: CadScene, geometry: NativeCadGeometry) {
        // Replaces the state outright, which also drops any remembered failure.
        state.set(State(scene = scene, geometry = SoftReference(geometry)))
        val workspaceState = workspace.get()
        if (workspaceState.scene === scene &&
            !workspaceState.pressureReleased &&
            geometry.withinRetentionBudget()
        ) {
            workspace.compareAndSet(workspaceState, workspaceState.copy(geometry = geometry))
        }
    }

    fun clear() {
        state.set(State())
        releaseWorkspace()
    }
}
