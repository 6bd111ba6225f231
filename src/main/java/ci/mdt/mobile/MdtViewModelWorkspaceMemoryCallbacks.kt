/*
 * Releases the native CAD geometry cache on low-memory callbacks or trim levels of RUNNING_LOW and
 * above, and ignores configuration changes.
 */
package ci.mdt.mobile

import android.content.ComponentCallbacks2
import android.content.res.Configuration

import ci.mdt.mobile.nativecad.NativeCadGeometryCache

// POST: La memoire transitoire est liberee.
class MdtViewModelWorkspaceMemoryCallbacks : ComponentCallbacks2 {
    override fun onConfigurationChanged(newConfig: Configuration) = Unit

    override fun onLowMemory() { NativeCadGeometryCache.releaseRetainedGeometry() }

    override fun onTrimMemory(level: Int) {
        // UI_HIDDEN counts as above RUNNING_LOW, so it is excluded by name and only hiding the UI
        // keeps the cached geometry.
        if (level >= ComponentCallbacks2.TRIM_MEMORY_RUNNING_LOW &&
            level != ComponentCallbacks2.TRIM_MEMORY_UI_HIDDEN
        ) {
            NativeCadGeometryCache.releaseRetainedGeometry()
        }
    }
}
