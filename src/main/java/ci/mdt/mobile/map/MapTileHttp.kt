/*
 * Downloads one map tile over HTTP and classifies the outcome as a MapTileDownload. The response
 * code and the "blankTile" header go to MapTileSource.status, whose verdict decides whether to
 * read the body, report the tile missing or ask for a retry. Any IOException becomes Retry,
 * including the one raised by the size cap, and an opened connection is disconnected in finally.
 */
package ci.mdt.mobile.map

import java.io.ByteArrayOutputStream
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL

/** Téléchargement HTTP des tuiles avec classification réseau. */
internal object MapTileHttp {
    /**
     * Tente de télécharger une tuile et classe le résultat réseau.
     *
     * @param url URL de la tuile.
     * @return tuile valide, absente, ou soumise à retry.
     */
    fun read(url: String): MapTileDownload {
        // Declared outside try so that finally can disconnect it even when reading throws.
        var connection: HttpURLConnection? = null
        return try {
            val current = URL(url).openConnection() as HttpURLConnection
            connection = current
            current.connectTimeout = 8_000
            current.readTimeout = 12_000
            current.setRequestProperty("User-Agent", "MDT-Mobile/2.0")
            when (
                MapTileSource.status(
                    current.responseCode,
                    current.getHeaderField("blankTile"),
                )
            ) {
                MapTileSource.Status.IMAGE -> current.inputStream.use { stream ->
                    val output = ByteArrayOutputStream()
                    val buffer = ByteArray(8_192)
                    while (true) {
                        val read = stream.read(buffer)
                        if (read < 0) break
                        // Caps the body at 2,097,152 bytes (2 MiB). A larger tile throws once the
                        // running total would pass the cap, and the catch returns Retry instead of
                        // a truncated image.
                        if (output.size() + read > 2_097_152) {
                            throw IOException("Tuile trop volumineuse")
                        }
                        output.write(buffer, 0, read)
                    }
                    val bytes = output.toByteArray()
                    // An empty body counts as transient and yields Retry, never an empty Image.
                    if (bytes.isEmpty()) {
                        MapTileDownload.Retry
                    } else {
                        MapTileDownload.Image(bytes)
                    }
                }
                MapTileSource.Status.MISSING -> MapTileDownload.Missing
                MapTileSource.Status.RETRY -> MapTileDownload.Retry
            }
        } catch (_: IOException) {
            MapTileDownload.Retry
        } finally {
            connection?.disconnect()
        }
    }
}
