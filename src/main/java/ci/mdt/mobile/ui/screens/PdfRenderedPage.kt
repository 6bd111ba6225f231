package ci.mdt.mobile.ui.screens

import android.graphics.Bitmap

/**
 * One rendered page bitmap, with the document's total page count.
 */
private data class PdfRenderedPage(val bitmap: Bitmap, val pageCount: Int)
