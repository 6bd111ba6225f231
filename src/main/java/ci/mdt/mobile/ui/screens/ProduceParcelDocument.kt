package ci.mdt.mobile.ui.screens

import android.content.Context
import androidx.compose.runtime.MutableState
import ci.mdt.mobile.model.IdentificationLabel
import ci.mdt.mobile.model.Point2
import ci.mdt.mobile.templates.ParcelCrs
import ci.mdt.mobile.templates.ParcelDocuments
import ci.mdt.mobile.templates.ParcelInput
import ci.mdt.mobile.templates.ParcelOutput
import ci.mdt.mobile.ui.ProducedDocumentBundle
import ci.mdt.mobile.ui.produceDocumentBundle
import java.io.File

/**
 * Returns a preview file when folder is null, otherwise a bundle; the other half of the pair is
 * then null.
 */
internal suspend fun produceParcelDocument(
    registration: Boolean,
    output: ParcelOutput,
    currentCrs: String,
    autoCrs: ParcelCrs?,
    swap: Boolean,
    fields: Map<String, String>,
    context: Context,
    logoDir: File,
    contours: List<List<Point2>>,
    paths: List<List<Point2>>,
    labels: List<IdentificationLabel>,
    marker: Boolean,
    selectedDocuments: Set<String>,
    pathColors: List<Int>,
    pathLayers: List<String>,
    contourColors: List<Int>,
    folder: String?,
    cad: Boolean,
    projectDir: File,
    mode: String,
    overrides: MutableState<Map<String, String>>,
): Pair<File?, ProducedDocumentBundle?> {
    // Only registration outputs other than WORD resolve the CRS from the current setting; all
    // others use autoCrs as given, which may be null.
    val crs = if (registration && output != ParcelOutput.WORD) {
        crs(currentCrs, autoCrs, swap)
    } else {
        autoCrs
    }
    val map = fields.toMutableMap().also { entries ->
        if (
            registration &&
            crs != null &&
            !overrides.value.containsKey("projection")
        ) {
            // A user override of projection is left untouched. Zone 30 northern gives "UTM 30N".
            entries["projection"] =
                "UTM ${crs.zone}" + if (crs.northern) "N" else "S"
            // An existing non-blank systeme is kept; WGS 84 fills only a blank one.
            entries["systeme"] = entries["systeme"].orEmpty().ifBlank { "WGS 84" }
        }
    }
    // Registration documents carry no logo.
    val logo = if (!registration) {
        decodeLogo(context, logoDir, fields["logo"].orEmpty())
    } else {
        null
    }
    val indices = if (output in listOf(ParcelOutput.WORD, ParcelOutput.COMPLETE)) {
        references(fields["rattachement"].orEmpty())
    } else {
        emptyList()
    }

    try {
        val input = ParcelInput(
            contours,
            paths,
            labels,
            map,
            fields["scale"].orEmpty(),
            fields["mapScale"].orEmpty(),
            marker,
            crs,
            indices,
            selectedDocuments,
            logo,
            pathColors,
            pathLayers,
            contourColors,
        )

        // Without a target folder the documents are written as previews into the cache.
        return if (folder == null) {
            File(context.cacheDir, "apercus_parcellaires").let { dir ->
                ParcelDocuments.write(context, dir, registration, input, output, cad)
            } to null
        } else {
            null to produceDocumentBundle(
                context,
                File(projectDir, mode.uppercase()),
                folder,
            ) { dir ->
                ParcelDocuments.write(context, dir, registration, input, output, cad)
            }
        }
    } finally {
        // Runs after writing, even when writing throws, because input holds the bitmap.
        logo?.recycle()
    }
}
