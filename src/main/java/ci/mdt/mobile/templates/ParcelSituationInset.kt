package ci.mdt.mobile.templates

import android.content.Context
import ci.mdt.mobile.geo.GeoMath
import ci.mdt.mobile.model.Point2
import java.io.IOException
import java.util.Locale
import kotlin.math.abs
import kotlin.math.ceil
import kotlin.math.hypot
import org.json.JSONException

/** Carton de situation du plan d'immatriculation : le terrain réduit à une échelle de situation et repéré. */
internal object ParcelSituationInset {
    /**
     * Dessine le terrain dans [box] et renvoie l'échelle retenue, ou null sans système de
     * coordonnées : le terrain ne peut alors pas être situé et le carton reste vide.
     */
    @Throws(IOException::class, JSONException::class)
    fun draw(
        context: Context,
        sheet: ParcelSheet,
        crs: ParcelCrs?,
        points: List<Point2>,
        box: ParcelBox,
        mapScale: String,
    ): Double? {
        val reference = crs ?: return null
        val field = ParcelDocuments.bounds(points)
        // Échelle à laquelle le terrain remplit le carton.
        val fit = maxOf(field.w * 1_000.0 / box.w, field.h * 1_000.0 / box.h)
        val scale = if (ParcelDocuments.automatic(mapScale)) {
            // Comme le plan de situation : le terrain occupe au plus le quart du carton, sur la
            // liste d'échelles de ps.json.
            val scales = ParcelDocuments.template(context, "ps").getJSONArray("scales")
            val automatic = maxOf(500.0, fit * 4.0)
            (0 until scales.length()).map { scales.getDouble(it) }.firstOrNull { it >= automatic } ?: ceil(automatic / 1_000.0) * 1_000.0
        } else {
            ParcelDocuments.scaleValue(mapScale).also {
                require(it >= fit) { "Le terrain dépasse du plan de situation. Utilisez Auto ou au moins 1/${ceil(fit).toLong()}." }
            }
        }
        val frame = ParcelDocuments.window(box, field.center, scale)
        ParcelDocuments.addPath(sheet, points + points.first(), frame, box, scale, "IMM_SITUATION", 25)
        val local = ParcelDocuments.bounds(points.map { box.project(it, frame, 1_000.0 / scale) })
        ParcelPlanLayouts.circleClipped(sheet, local.center, hypot(local.w, local.h) * 0.7 + 3.0, box)
        val centre = GeoMath.cadUtmToLatLon(field.center.x, field.center.y, reference.zone, reference.northern, reference.swap)
        // Position géographique du terrain, en bas du carton.
        val latitude = "%.5f° %s".format(Locale.FRANCE, abs(centre.latitude), if (centre.latitude >= 0.0) "N" else "S")
        val longitude = "%.5f° %s".format(Locale.FRANCE, abs(centre.longitude), if (centre.longitude >= 0.0) "E" else "O")
        sheet.text("$latitude   $longitude", Point2(box.x0 + 1.5, box.y0 + 1.5), 1.6, box.w - 3.0, layer = "IMM_SITUATION")
        return scale
    }
}
