package ci.mdt.mobile.ui.screens

import android.content.Context
import android.net.Uri
import ci.mdt.mobile.io.UriAccess
import java.io.File

/**
 * The returned file can be null, so callers need to handle a missing logo.
 */
private suspend fun materializeParcelLogo(
    context: Context,
    uri: Uri,
    target: File,
): File? = UriAccess.materializeImage(context, uri, target, "PS_LOGO")
