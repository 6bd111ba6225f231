/*
 * Composes the offline user guide and finds its WebView in the activity's view tree. It then
 * checks that the view loaded the help page bundled in the app assets, that this page is the
 * French user guide, and that the back button calls onBack.
 */
package ci.mdt.mobile.ui.screens

import android.webkit.WebView
import androidx.activity.ComponentActivity
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class UserGuideScreenTest {
    @get:Rule
    val compose = createAndroidComposeRule<ComponentActivity>()

    @Test
    fun guideLoadsTheOfflinePageAndBackLeaves() {
        var left = false
        compose.setContent { UserGuideScreen(onBack = { left = true }) }
        compose.waitForIdle()
        val webView = findWebView(compose.activity.window.decorView)
        assertEquals("file:///android_asset/help/index.html", shadowOf(webView).lastLoadedUrl)
        val page = compose.activity.assets.open("help/index.html").bufferedReader().use { it.readText() }
        assertTrue(page.contains("Guide d'utilisation"))
        compose.onNodeWithContentDescription("Retour").performClick()
        assertTrue(left)
    }

    /**
     * Depth-first: a leaf that is not a WebView fails the cast, and a group with no match makes
     * firstNotNullOf throw; runCatching turns both into null so the search moves on, while a tree
     * with no WebView still throws at the top.
     */
    private fun findWebView(view: android.view.View): WebView =
        view as? WebView ?: (view as android.view.ViewGroup).let { group ->
            (0 until group.childCount).firstNotNullOf { runCatching { findWebView(group.getChildAt(it)) }.getOrNull() }
        }
}
