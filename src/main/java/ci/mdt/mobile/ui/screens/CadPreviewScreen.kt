/*
 * Shows a CAD drawing chosen by the view model's preview path. It decodes a DXF or DWG file off
 * the main thread into a scene and hands that scene to a native workspace view hosted in Compose.
 * A spinner shows while the file loads, and any failure replaces the drawing with a message. A
 * file counts as a paper sheet when its name, its folder or its grandparent folder matches fixed
 * patterns; this switches the view to paper mode and changes the header text.
 */
package ci.mdt.mobile.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import ci.mdt.mobile.MdtViewModel
import ci.mdt.mobile.cad.CadNativeWorkspaceView
import ci.mdt.mobile.cad.CadScene
import ci.mdt.mobile.cad.DwgIsolatedNativeDecoder
import ci.mdt.mobile.cad.DxfSceneDecoder
import androidx.core.content.FileProvider
import java.io.File
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

@Composable
fun CadPreviewScreen(vm: MdtViewModel, onBack: () -> Unit) {
    val context = LocalContext.current
    val path by vm.previewCadPath.collectAsState()
    // Recomputed only when the path changes; a null path gives a null file.
    val file = remember(path) { path?.let(::File) }
    // Every name test ignores case, so "apercu_dt_01.dxf" counts as paper. A null parent folder
    // makes those tests false rather than throwing.
    val isPaper = remember(path) {
        file?.let { f ->
            f.name.startsWith("APERÇU_DT", true) ||
                f.name.startsWith("APERCU_DT", true) ||
                f.name.startsWith("APERÇU_PL", true) ||
                f.name.startsWith("APERCU_PL", true) ||
                f.name.equals("CALQUE_DT.dxf", true) ||
                f.name.equals("PLAN_LOCALISATION.dxf", true) ||
                f.name.equals("PLAN_IMMATRICULATION.dxf", true) ||
                f.name.equals("PLAN_DE_SITUATION.dxf", true) ||
                f.parentFile?.name.equals("DT", true) ||
                f.parentFile?.name.equals("Plan_localisation", true) ||
                f.parentFile?.parentFile?.name.equals("Plan_localisation", true)
        } ?: false
    }
    // Both states are keyed by path, so a new path starts from an empty scene and no error.
    var scene by remember(path) { mutableStateOf<CadScene?>(null) }
    var error by remember(path) { mutableStateOf<String?>(null) }
    // Not keyed by path, so the zoom button keeps reaching the live view; the AndroidView update
    // block reassigns it on each recomposition.
    var workspaceView by remember { mutableStateOf<CadNativeWorkspaceView?>(null) }

    // A new path cancels the running load and starts another.
    LaunchedEffect(path) {
        scene = null
        error = null
        // A missing path and a directory both land here.
        if (file == null || !file.isFile) {
            error = "Plan introuvable"
            return@LaunchedEffect
        }
        // The extension test ignores case, so "PLAN.DWG" takes the DWG branch.
        val ext = file.extension
        val supported = ext.equals("dxf", true) || ext.equals("dwg", true)
        if (!supported) {
            error = "Ce fichier n'est pas un dessin DXF ou DWG."
            return@LaunchedEffect
        }
        runCatching {
            withContext(Dispatchers.IO) {
                // The earlier check guarantees that any non-DWG file here is DXF. The DXF reader
                // takes a content URI built through the FileProvider authority packageName +
                // ".files", while the DWG reader takes the file directly.
                val loadedScene = if (!ext.equals("dwg", true)) {
                    val uri = FileProvider.getUriForFile(context, context.packageName + ".files", file)
                    DxfSceneDecoder.read(context, uri)
                } else {
                    DwgIsolatedNativeDecoder.read(context, file).scene
                }
                // A drawing with no entities is reported through the error path rather than shown
                // blank.
                if (loadedScene.entities.isEmpty()) {
                    throw IllegalArgumentException("Aucune entité affichable dans ce dessin.")
                }
                // Geometry caches are built on the IO thread before the scene is published to the
                // UI.
                loadedScene.prepareGeometryCaches()
                loadedScene
            }
        }.onSuccess { scene = it }
            .onFailure {
                // Cancellation is rethrown so that a load cut short by a path change or by leaving
                // the screen is not shown as an error.
                if (it is CancellationException) throw it
                error = it.message ?: "Lecture impossible"
            }
    }

    Column(
        Modifier
            .fillMaxSize()
            .statusBarsPadding()
            .navigationBarsPadding(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        // The production title appears only for paper files whose name starts with "APERCU_"
        // without the cedilla; other files show their own name.
        MdtHeader(
            title = if (isPaper && file?.name?.startsWith("APERCU_", ignoreCase = true) == true) {
                "Aperçu avant production"
            } else {
                file?.name ?: "Visualisation du plan"
            },
            subtitle = if (isPaper) "Feuille blanche · gabarit MDT" else file?.parentFile?.name ?: "Plan produit",
            onBack = onBack,
            actions = {
                IconButton(
                    onClick = { workspaceView?.fitExtents() },
                    enabled = scene != null,
                    content = ComposableSingletonsCadPreviewScreenKt.zoomExtentsIcon
                )
            }
        )
        // An error takes precedence over any scene, and the spinner shows only while neither is
        // set.
        if (error != null) {
            Box(Modifier.fillMaxSize().padding(24.dp), contentAlignment = Alignment.TopStart) {
                Text(error!!)
            }
        } else if (scene == null) {
            Box(Modifier.fillMaxSize().padding(24.dp), contentAlignment = Alignment.TopStart) {
                CircularProgressIndicator()
            }
        } else {
            // The factory configures the view once. The update block re-applies paper mode, the
            // overlay file and the scene on each recomposition, so a newly loaded scene reaches
            // the existing view.
            AndroidView(
                modifier = Modifier.fillMaxSize(),
                factory = {
                    CadNativeWorkspaceView(it).also { view ->
                        workspaceView = view
                        view.paperMode = isPaper
                        view.overlay.paperDocumentFile = if (isPaper) file else null
                        view.scene = scene!!
                    }
                },
                update = { view ->
                    workspaceView = view
                    view.paperMode = isPaper
                    view.overlay.paperDocumentFile = if (isPaper) file else null
                    view.scene = scene!!
                }
            )
        }
    }
}
