/*
 * Renders the license status screen and reads the device code from LicenseManager for the same
 * activity. It checks that the code is shown, that the copy button puts exactly that text as the
 * clipboard's first item, and that the screen reports no active license.
 */
package ci.mdt.mobile.ui.screens

import android.content.ClipboardManager
import androidx.activity.ComponentActivity
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import ci.mdt.mobile.security.LicenseManager
import ci.mdt.mobile.ui.theme.MdtTheme
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class LicenseStatusScreenTest {
    @get:Rule
    val compose = createAndroidComposeRule<ComponentActivity>()

    @Test
    fun showsAndCopiesTheDeviceCode() {
        compose.setContent { MdtTheme { LicenseStatusScreen(onBack = {}) } }
        val code = LicenseManager.deviceCode(compose.activity)
        compose.onNodeWithText(code).assertExists()
        compose.onNodeWithText("Copier le code appareil").performScrollTo().performClick()
        val clipboard = compose.activity.getSystemService(ClipboardManager::class.java)
        assertEquals(code, clipboard!!.primaryClip!!.getItemAt(0).text.toString())
        compose.onNodeWithText("Aucune licence active").assertExists()
    }
}
