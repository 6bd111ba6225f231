package ci.mdt.mobile.ui.screens

import android.content.Context
import android.net.Uri
import ci.mdt.mobile.io.UriAccess
import java.io.File

/**
 * Copies the chosen image into [target] under a PS_LOGO name.
 */
internal suspend fun materializeParcelLogo(
    context: Context,
    uri: Uri,
    target: File,
): File = UriAccess.materializeImage(context, uri, target, "PS_LOGO")
