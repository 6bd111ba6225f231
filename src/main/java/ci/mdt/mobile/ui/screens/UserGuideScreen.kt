/*
 * Shows a bundled HTML help page from the app assets in a WebView under a top bar titled in
 * French. The system back gesture and the toolbar arrow both call one handler, which steps back
 * through the page history before calling onBack. The WebView instance is kept in remembered state
 * so that the back handler and the disposal effect can reach it. It is torn down when the screen
 * leaves composition.
 */
package ci.mdt.mobile.ui.screens

import android.webkit.WebSettings
import android.webkit.WebView
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.ArrowBack
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.viewinterop.AndroidView

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun UserGuideScreen(onBack: () -> Unit) {
    // Stays null until the AndroidView factory runs, so a back press before then goes straight to
    // onBack.
    var webView by remember { mutableStateOf<WebView?>(null) }

    // Navigate back inside the WebView history first, leave the screen otherwise.
    fun handleSystemBack() {
        val target = webView
        if (target != null && target.canGoBack()) {
            target.goBack()
        } else {
            onBack()
        }
    }

    BackHandler(onBack = ::handleSystemBack)

    // Keyed on Unit, so the teardown registers once and runs only when the screen leaves
    // composition. Each step is wrapped in runCatching so that one throwing does not skip the
    // later ones, which end with destroy.
    DisposableEffect(Unit) {
        onDispose {
            webView?.apply {
                runCatching { stopLoading() }
                runCatching { loadUrl("about:blank") }
                runCatching { clearHistory() }
                runCatching { removeAllViews() }
                runCatching { destroy() }
            }
        }
    }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("Guide d'utilisation") },
                navigationIcon = {
                    IconButton(onClick = ::handleSystemBack) {
                        Icon(Icons.AutoMirrored.Rounded.ArrowBack, contentDescription = "Retour")
                    }
                },
            )
        },
    ) { innerPadding ->
        AndroidView(
            factory = { context ->
                WebView(context).apply {
                    settings.javaScriptEnabled = false
                    settings.allowFileAccess = true
                    settings.allowContentAccess = false
                    // With LOAD_NO_CACHE, each load reads the page again instead of using cached
                    // copies.
                    settings.cacheMode = WebSettings.LOAD_NO_CACHE
                    // Pinch zoom works while the on-screen zoom buttons stay hidden, and wide
                    // viewport with overview mode fits the page width to the screen.
                    settings.builtInZoomControls = true
                    settings.displayZoomControls = false
                    settings.loadWithOverviewMode = true
                    settings.useWideViewPort = true
                    settings.loadsImagesAutomatically = true
                    loadUrl("file:///android_asset/help/index.html")
                    // Publishes the instance to handleSystemBack and onDispose. The update lambda
                    // keeps it current on recomposition.
                    webView = this
                }
            },
            update = { webView = it },
            modifier = Modifier
                .fillMaxSize()
                .padding(innerPadding),
        )
    }
}
