package ci.mdt.mobile.ui.screens

import android.content.Context
import android.net.Uri
import ci.mdt.mobile.io.UriAccess
import java.io.File

// Copies the picked image into the app's coordinate scan source folder
internal suspend fun materializeCoordinateImage(ctx: Context, uri: Uri): File =
        UriAccess.materializeImage(ctx, uri, File(ctx.filesDir, "Scan_sources/coordonnees"), "COORD")
