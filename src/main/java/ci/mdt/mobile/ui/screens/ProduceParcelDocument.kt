package ci.mdt.mobile.ui.screens

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import androidx.compose.runtime.MutableState
import ci.mdt.mobile.model.IdentificationData
import ci.mdt.mobile.model.IdentificationLabel
import ci.mdt.mobile.model.IdentificationLot
import ci.mdt.mobile.model.Point2
import ci.mdt.mobile.model.SelectedLotData
import ci.mdt.mobile.templates.ParcelCrs
import ci.mdt.mobile.templates.ParcelDocuments
import ci.mdt.mobile.templates.ParcelInput
import ci.mdt.mobile.templates.ParcelOutput
import ci.mdt.mobile.templates.ParcelReference
import ci.mdt.mobile.ui.ProducedDocumentBundle
import ci.mdt.mobile.ui.produceDocumentBundle
import java.io.File
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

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
    val indices = if (output in listOf(ParcelOutput.WORD, ParcelOutput.COMPLETE)) {
        references(fields["rattachement"].orEmpty())
    } else {
        emptyList()
    }
    // Registration documents carry no logo.
    val logo = if (!registration) {
        decodeLogo(context, logoDir, fields["logo"].orEmpty())
    } else {
        null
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

/**
 * Produces this output in [scope]: a preview (PDF shown by onPreview, DXF by onOpenCad) when
 * [folder] is null, otherwise the documents copied to Téléchargements / folder (onSaved). Failures
 * end in [message] with [error] set.
 */
internal fun ParcelOutput.produceDocument(
    info: Map<String, String>,
    autoCrs: ParcelCrs?,
    identification: IdentificationData?,
    selected: SelectedLotData?,
    lots: List<IdentificationLot>,
    scope: CoroutineScope,
    busy: MutableState<Boolean>,
    message: MutableState<String>,
    error: MutableState<Boolean>,
    overrides: MutableState<Map<String, String>>,
    multi: MutableState<Boolean>,
    onSaved: (String, ProducedDocumentBundle) -> Unit,
    onOpenCad: (File) -> Unit,
    onPreview: (File) -> Unit,
    registration: Boolean,
    context: Context,
    logoDir: File,
    contours: List<List<Point2>>,
    cad: Boolean,
    projectDir: File,
    mode: String,
    folder: String? = null,
) {
    val output = this
    // Values typed in the form replace the project's; blank ones are left out so that the
    // template's defaults apply.
    val fields = (info + overrides.value).filterValues { it.isNotBlank() }
    // Several identified lots bring the identification's surroundings, one selected lot its own.
    val lotsSource = identification?.takeIf { multi.value }
    scope.launch {
        busy.value = true
        error.value = false
        message.value = ""
        runCatching {
            withContext(Dispatchers.IO) {
                produceParcelDocument(
                    registration, output, fields["projection"].orEmpty(), autoCrs,
                    autoCrs?.swap ?: selected?.swapXYForGeoref ?: false, fields, context, logoDir, contours,
                    lotsSource?.contextPaths ?: selected?.contextPaths.orEmpty(),
                    lotsSource?.labels ?: selected?.labels.orEmpty(),
                    lotsSource?.showLocatorCircles ?: true,
                    fields.filterValues { it == "true" }.keys,
                    lotsSource?.contextColors ?: selected?.contextColors.orEmpty(),
                    if (lotsSource != null) emptyList() else selected?.contextLayers.orEmpty(),
                    if (lotsSource != null) lots.map { it.color ?: Color.BLACK } else listOfNotNull(selected?.lotColor),
                    folder, cad, projectDir, mode, overrides,
                )
            }
        }.also { busy.value = false }
            .onSuccess { (file, bundle) ->
                if (bundle != null) {
                    message.value = "${output.label} : ${bundle.count} fichier(s) dans Téléchargements / $folder"
                    onSaved("Téléchargements / $folder", bundle)
                } else if (file != null) {
                    if (output == ParcelOutput.OPEN) onOpenCad(file) else onPreview(file)
                }
            }
            .onFailure {
                if (it is CancellationException) throw it
                reportError(error, message, it)
            }
    }
}

/**
 * The projection of the plan: blank or "auto" keeps the drawing's CRS; "UTM 30N", "30 S" or
 * "EPSG:32630" name a zone. Any other text is refused.
 */
internal fun crs(value: String, autoCrs: ParcelCrs?, swap: Boolean): ParcelCrs? {
    if (ParcelDocuments.automatic(value)) return autoCrs
    Regex("(?i)EPSG\\s*:?\\s*32([67])(\\d{2})").find(value)?.let {
        return ParcelCrs(it.groupValues[2].toInt(), it.groupValues[1] == "6", swap)
    }
    val match = Regex("(?i)^(?:UTM\\s*)?(\\d{1,2})\\s*([NS]?)$").find(value.trim())
    val zone = match?.groupValues?.get(1)?.toInt()
    require(zone != null && zone in 1..60) { "Projection invalide : $value. Indiquez par exemple UTM 30N." }
    return ParcelCrs(zone, !match.groupValues[2].equals("S", true), swap)
}

/** The DGI logo shipped with the templates, chosen by "Logo DGI". */
internal const val DGI_LOGO = "LOGO_DGI_REFERENCE.png"

/** The plan's logo: none when [name] is blank, else the DGI logo or the copied image in [logoDir]. */
internal fun decodeLogo(context: Context, logoDir: File, name: String): Bitmap? = when {
    name.isBlank() -> null
    name == DGI_LOGO -> context.assets.open("official_templates_v2/pl/pieces/$DGI_LOGO").use(BitmapFactory::decodeStream)
    else -> BitmapFactory.decodeFile(File(logoDir, name).path)
}

/**
 * Reference points of a TXT / CSV file, one "name X Y" per line, split on semicolons, tabs,
 * spaces or else commas (so "R1 385000,25 590000,5" keeps its decimal commas). Lines that do not end
 * in two numbers (headers) are skipped; a non-blank text without any point is refused.
 */
internal fun references(text: String): List<ParcelReference> {
    if (text.isBlank()) return emptyList()
    val points = text.lineSequence().map(String::trim).mapNotNull { line ->
        val separator = when {
            ';' in line -> ";"
            '\t' in line -> "\t"
            ' ' in line -> " "
            else -> ","
        }
        val parts = line.split(separator).map(String::trim).filter(String::isNotEmpty)
        val x = parts.getOrNull(parts.size - 2)?.replace(',', '.')?.toDoubleOrNull()
        val y = parts.lastOrNull()?.replace(',', '.')?.toDoubleOrNull()
        if (parts.size < 3 || x == null || y == null) null else ParcelReference(parts.dropLast(2).joinToString(" "), x, y)
    }.toList()
    require(points.isNotEmpty()) { "Aucun point de rattachement lisible (nom, X, Y) dans ce fichier." }
    return points
}
