/*
 * Bundles a scene, its camera and a recorded picture; by default, hiddenLayers holds the names of
 * layers that are not visible or are frozen.
 */
package ci.mdt.mobile.nativecad

import android.graphics.Picture
import ci.mdt.mobile.cad.CadScene

data class CadOverlayFrame(
    val scene: CadScene,
    val camera: CadFrameCamera,
    val picture: Picture,
    val hiddenLayers: Set<String> = scene.layers
        .filterValues { layer -> !(layer.visible && !layer.frozen) }
        .keys
)
