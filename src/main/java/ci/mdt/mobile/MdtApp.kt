/*
 * Root Compose UI of the app: one NavHost starting at "startup" holds every screen, and a Scaffold
 * shows a bottom bar only on the top-level routes. An incoming Uri is imported through
 * vm.attachCad. The import is then polled until it stops running, and the app routes to "home"
 * and, if there was no error, to "workspace". Tool routes are gated by ToolAccess and dossier
 * routes by dossierEnabled, and a disabled screen sends the user elsewhere instead of drawing. A
 * dialog driven by vm.savedArtifact sits over any route. Several exits share returnToWorkspace,
 * which reuses an existing workspace entry before creating one.
 */
package ci.mdt.mobile

import android.net.Uri
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Description
import androidx.compose.material.icons.filled.Folder
import androidx.compose.material.icons.filled.Home
import androidx.compose.material.icons.filled.LocationOn
import androidx.compose.material.icons.filled.Tune
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.navigation.NavHostController
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.currentBackStackEntryAsState
import androidx.navigation.compose.rememberNavController
import ci.mdt.mobile.security.MobileFeature
import ci.mdt.mobile.security.dossierEnabled
import ci.mdt.mobile.security.mobileFeatureEnabled
import ci.mdt.mobile.ui.openProducedFile
import ci.mdt.mobile.ui.screens.CadPreviewScreen
import ci.mdt.mobile.ui.screens.CoordinateScanScreen
import ci.mdt.mobile.ui.screens.DocumentScanScreen
import ci.mdt.mobile.ui.screens.DocumentsScreen
import ci.mdt.mobile.ui.screens.DossierScreen
import ci.mdt.mobile.ui.screens.DriverScreen
import ci.mdt.mobile.ui.screens.HomeScreen
import ci.mdt.mobile.ui.screens.LicenseStatusScreen
import ci.mdt.mobile.ui.screens.MapScreen
import ci.mdt.mobile.ui.screens.PdfPreviewScreen
import ci.mdt.mobile.ui.screens.SurveyPointsScreen
import ci.mdt.mobile.ui.screens.SurveyScreen
import ci.mdt.mobile.ui.screens.ToolsScreen
import ci.mdt.mobile.ui.screens.UserGuideScreen
import ci.mdt.mobile.ui.screens.WorkspaceScreen
import java.io.File
import kotlin.io.extension
import kotlinx.coroutines.delay

/**
 * N'affiche l'outil demandé que si le droit correspondant est actif. Sinon, le contenu
 * n'est pas composé et, si l'écran est encore la destination courante, la pile est
 * ramenée à "tools". L'effet est lié à la route : il ne se relance que si elle change.
 */
@Composable
private fun ToolAccess(
    feature: MobileFeature,
    route: String,
    nav: NavHostController,
    content: @Composable () -> Unit,
) {
    val allowed = mobileFeatureEnabled(feature)
    if (allowed) {
        content()
    } else {
        LaunchedEffect(route) {
            // Retire l'écran de la pile s'il est encore le courant ; ne touche à rien sinon.
            if (nav.currentDestination?.route == route) {
                // inclusive = false leaves "tools" as the current screen. If "tools" is not in the
                // stack, popBackStack returns false and the stack is left unchanged.
                nav.popBackStack("tools", inclusive = false)
            }
        }
    }
}

@Composable
fun MdtApp(vm: MdtViewModel, incoming: Uri?, onIncomingConsumed: (Uri) -> Unit = {}) {
    val nav = rememberNavController()
    val context = LocalContext.current
    val saved by vm.savedArtifact.collectAsState()
    val startupReady by vm.startupSessionReady.collectAsState()

    // Keyed on the Uri, so each new incoming file restarts the import flow, and a null Uri ends
    // the effect at once.
    LaunchedEffect(incoming) {
        if (incoming == null) return@LaunchedEffect
        vm.attachCad(incoming)
        // Polls every 40 ms. The wait only holds if running is already true when attachCad
        // returns; otherwise the loop ends at once and error is read before the import has
        // finished.
        while (vm.cadImport.value.running) delay(40)
        nav.navigate("home") {
            // Removing "startup" inclusively drops the spinner from the stack, so Back from home
            // cannot return to it. launchSingleTop avoids a second home entry when home is already
            // on top.
            popUpTo("startup") { inclusive = true }
            launchSingleTop = true
        }
        // N'ouvre l'espace de travail que si l'import a réussi ; sinon on reste sur l'accueil.
        if (vm.cadImport.value.error == null) {
            nav.navigate("workspace") { launchSingleTop = true }
        }
        // Reached only after navigation is done. The caller is told the Uri was handled only if
        // this effect is not cancelled first.
        onIncomingConsumed(incoming)
    }
    // Rebuilt on each recomposition, so the Dossier tab appears or disappears as dossierEnabled()
    // changes. The order of the adds is the order of the tabs.
    val bottomItems = buildList {
        add(BottomItem("home", "Accueil", Icons.Default.Home))
        if (dossierEnabled()) add(BottomItem("dossier", "Dossier", Icons.Default.Description))
        add(BottomItem("map", "Localis.", Icons.Default.LocationOn))
        add(BottomItem("documents", "Docs", Icons.Default.Folder))
        add(BottomItem("tools", "Outils", Icons.Default.Tune))
    }
    val backStack by nav.currentBackStackEntryAsState()
    val currentRoute = backStack?.destination?.route
    // The bar shows only on the routes listed above. Startup, workspace, previews and tool
    // sub-screens have none, and neither does "dossier" when it is disabled.
    val showBottomBar = bottomItems.any { it.route == currentRoute } // startup → pas de barre

    Scaffold(
        bottomBar = {
            if (showBottomBar) NavigationBar {
                bottomItems.forEach { item ->
                    NavigationBarItem(
                        selected = currentRoute == item.route,
                        onClick = {
                            nav.navigate(item.route) {
                                // Each tab switch pops back to "home" and saves the state of the
                                // popped tabs. restoreState brings a tab back as it was left, and
                                // launchSingleTop stops re-selecting a tab from stacking copies of
                                // it.
                                popUpTo("home") { saveState = true }
                                launchSingleTop = true
                                restoreState = true
                            }
                        },
                        icon = { Icon(item.icon, item.label) },
                        label = { Text(item.label) },
                    )
                }
            }
        },
    ) { padding ->
        NavHost(nav, startDestination = "startup") {
            composable("startup") {
                // Keyed on both values, so the effect reruns when the session becomes ready. When
                // a file is incoming, the effect at the top does the routing, which avoids two
                // competing navigations away from startup.
                LaunchedEffect(startupReady, incoming) {
                    // Un fichier entrant est routé par son propre effet.
                    if (startupReady && incoming == null) {
                        nav.navigate("home") {
                            popUpTo("startup") { inclusive = true }
                        }
                    }
                }
                Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                    CircularProgressIndicator()
                }
            }
            composable("home") {
                HomeScreen(
                    vm,
                    padding,
                    onOpenWorkspace = { returnToWorkspace(nav) },
                )
            }
            composable("workspace") {
                WorkspaceScreen(
                    vm,
                    onExit = { nav.navigate("home") { popUpTo("home") { inclusive = true } } },
                    onOpenDossier = { nav.navigate("dossier") },
                    onOpenTools = { nav.navigate("tools") },
                    onOpenMap = { nav.navigate("map") },
                )
            }
            composable("dossier") {
                // Checked again here because the route can be reached directly, for example from
                // the workspace, even when the tab is hidden.
                if (dossierEnabled()) {
                    DossierScreen(
                        vm,
                        padding,
                        onPreviewCad = {
                            vm.previewCad(it)
                            nav.navigate("preview_cad")
                        },
                        onPreviewPdf = {
                            vm.previewPdf(it)
                            nav.navigate("preview_pdf")
                        },
                        onOpenLot = { nav.navigate("dossier_lot") { launchSingleTop = true } },
                    )
                } else {
                    LaunchedEffect(Unit) {
                        // Removes "dossier" from the stack while going home, so Back cannot reopen
                        // the disabled screen.
                        nav.navigate("home") { popUpTo("dossier") { inclusive = true } }
                    }
                }
            }
            composable("dossier_lot") {
                if (dossierEnabled()) {
                    // Every callback passed to this WorkspaceScreen is closeLot, so any exit from
                    // the lot view removes only the dossier_lot entry and shows whatever lies
                    // beneath it.
                    val closeLot: () -> Unit = { nav.popBackStack("dossier_lot", inclusive = true) }
                    WorkspaceScreen(vm, closeLot, closeLot, closeLot, closeLot, closeLot)
                } else {
                    // When the dossier right is off, the entry removes itself without drawing
                    // anything.
                    LaunchedEffect(Unit) { nav.popBackStack("dossier_lot", inclusive = true) }
                }
            }
            composable("map") {
                MapScreen(
                    vm,
                    padding,
                )
            }
            composable("documents") {
                DocumentsScreen(
                    vm,
                    padding,
                    onPreviewCad = { vm.previewCad(it); nav.navigate("preview_cad") },
                    onPreviewPdf = { vm.previewPdf(it); nav.navigate("preview_pdf") },
                )
            }
            composable("tools") {
                ToolsScreen(
                    vm,
                    padding,
                    onSurvey = { nav.navigate("survey") },
                    onDriver = { nav.navigate("driver") },
                    onCoordinateScan = { nav.navigate("scan_coords") },
                    onDocumentScan = { nav.navigate("scan_doc") },
                    onWorkspace = { returnToWorkspace(nav) },
                    onLicense = { nav.navigate("license") },
                    onGuide = { nav.navigate("guide") },
                )
            }
            composable("license") {
                // Plain popBackStack, so License and Guide return to the screen that opened them,
                // normally "tools".
                LicenseStatusScreen(onBack = { nav.popBackStack() })
            }
            composable("guide") {
                UserGuideScreen(onBack = { nav.popBackStack() })
            }
            composable("survey") {
                // The route string must match this composable's own route, because ToolAccess
                // compares it with the current destination before popping.
                ToolAccess(MobileFeature.TERRAIN, "survey", nav) {
                    SurveyScreen(
                        vm,
                        onBack = { nav.popBackStack() },
                        onOpenPoints = { nav.navigate("survey_points") },
                    )
                }
            }
            composable("survey_points") {
                ToolAccess(MobileFeature.TERRAIN, "survey_points", nav) {
                    SurveyPointsScreen(vm, onBack = { nav.popBackStack() })
                }
            }
            composable("driver") {
                ToolAccess(MobileFeature.TERRAIN, "driver", nav) {
                    DriverScreen(vm, onBack = { nav.popBackStack() })
                }
            }
            composable("scan_coords") {
                // Coordinate and document scans are gated by SCAN; survey, survey points and
                // driver are gated by TERRAIN.
                ToolAccess(MobileFeature.SCAN, "scan_coords", nav) {
                    CoordinateScanScreen(
                        vm,
                        onBack = { nav.popBackStack() },
                        onOpenWorkspace = { returnToWorkspace(nav) },
                    )
                }
            }
            composable("scan_doc") {
                ToolAccess(MobileFeature.SCAN, "scan_doc", nav) {
                    DocumentScanScreen(vm, onBack = { nav.popBackStack() })
                }
            }
            composable("preview_cad") {
                // The preview state set by previewCad before navigating here is cleared when
                // leaving through this onBack.
                CadPreviewScreen(vm, onBack = {
                    vm.clearCadPreview()
                    nav.popBackStack()
                })
            }
            composable("preview_pdf") {
                PdfPreviewScreen(vm, onBack = {
                    vm.clearPdfPreview()
                    nav.popBackStack()
                })
            }
        }
    }
    // The dialog is composed outside the NavHost, so it appears over whatever route is current
    // whenever savedArtifact is non-null. Every button clears it, which hides the dialog.
    saved?.let { artifact ->
        val first = artifact.primaryFilePath?.let(::File)?.takeIf(File::isFile)
        AlertDialog(
            onDismissRequest = {
                vm.clearSavedArtifact()
                returnToWorkspace(nav)
            },
            icon = { Icon(Icons.Default.Description, contentDescription = null) },
            title = { Text("document enregistré dans le téléphone") },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(4.dp)) {
                    Text(artifact.title)
                    // For example, fileCount 3 shows "3 fichiers enregistrés". A single file shows
                    // the primary file's name, or the fallback when first is null.
                    Text(
                        if (artifact.fileCount > 1) {
                            "${artifact.fileCount} fichiers enregistrés"
                        } else {
                            first?.name ?: "Fichier enregistré"
                        },
                        style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                }
            },
            confirmButton = {
                TextButton({
                    // Shows the artifact's folder, then switches to the Documents tab.
                    // launchSingleTop reuses that tab if it is already on top.
                    vm.showDocumentsFolder(File(artifact.folderPath))
                    vm.clearSavedArtifact()
                    nav.navigate("documents") { launchSingleTop = true }
                }) { Text("OK") }
            },
            dismissButton = {
                Row {
                    first?.let { file ->
                        TextButton({
                            vm.clearSavedArtifact()
                            // Matched case-insensitively, so "plan.DXF" opens the CAD preview and
                            // "rapport.PDF" the PDF preview. Any other extension is passed to
                            // openProducedFile.
                            if (file.extension.equals("pdf", ignoreCase = true)) {
                                vm.previewPdf(file)
                                nav.navigate("preview_pdf")
                            } else if (file.extension.equals("dxf", ignoreCase = true) ||
                                file.extension.equals("dwg", ignoreCase = true)
                            ) {
                                vm.previewCad(file)
                                nav.navigate("preview_cad")
                            } else {
                                openProducedFile(context, file)
                            }
                        }) { Text("Ouvrir") }
                    }
                    TextButton({
                        // Unlike OK, this button and dismissal both lead back to the workspace
                        // rather than to Documents.
                        vm.clearSavedArtifact()
                        returnToWorkspace(nav)
                    }) { Text("Retour") }
                }
            },
        )
    }
}

/**
 * Prefers returning to an existing workspace entry so its state and the screens below it are kept.
 * For example, with the stack home, workspace, tools, the tools entry is popped. With home, tools,
 * popBackStack returns false and a workspace entry is pushed on top.
 */
private fun returnToWorkspace(nav: NavHostController) {
    if (!nav.popBackStack("workspace", inclusive = false)) {
        nav.navigate("workspace") { launchSingleTop = true }
    }
}
