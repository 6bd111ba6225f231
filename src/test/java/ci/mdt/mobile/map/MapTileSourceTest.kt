/*
 * Covers the tile URLs built by MapTileSource, how it classifies HTTP answers, and the parent
 * tiles and crop rectangles used to stand in for a missing child tile. It also runs
 * MapTileHttp.read against a local server.
 */
package ci.mdt.mobile.map

import ci.mdt.mobile.model.MapStyle
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class MapTileSourceTest {
    @Test
    fun urlsFollowStyleAndLabels() {
        assertEquals("https://tile.openstreetmap.org/3/4/5.png", MapTileSource.url(MapStyle.PLAN, false, 3, 4, 5))
        // With labels, the URL points at a reference layer whose path takes z/y/x rather than
        // z/x/y.
        assertTrue(MapTileSource.url(MapStyle.PLAN, true, 3, 4, 5).contains("Reference/World_Boundaries_and_Places/MapServer/tile/3/5/4"))
    }

    @Test
    fun statusTreatsBlankTilesAsMissing() {
        // The second argument is the blankTile value. "true", even padded or capitalised, marks
        // the tile missing, and so does a 204. A 503 asks for a retry.
        assertEquals(MapTileSource.Status.MISSING, MapTileSource.status(200, " TRUE "))
        assertEquals(MapTileSource.Status.MISSING, MapTileSource.status(204, null))
        assertEquals(MapTileSource.Status.IMAGE, MapTileSource.status(200, "false"))
        assertEquals(MapTileSource.Status.RETRY, MapTileSource.status(503, null))
        // A server on a free local port answers every path with 200 and blankTile true. read must
        // therefore report Missing despite the three body bytes.
        val server = HttpServer.create(InetSocketAddress("localhost", 0), 0)
        server.createContext("/") { exchange ->
            exchange.responseHeaders.add("blankTile", "true")
            exchange.sendResponseHeaders(200, 3)
            exchange.responseBody.use { it.write(byteArrayOf(1, 2, 3)) }
        }
        server.start()
        try {
            assertEquals(MapTileDownload.Missing, MapTileHttp.read("http://localhost:${server.address.port}/1/0/0"))
        } finally {
            server.stop(0)
        }
    }

    @Test
    fun parentsAndCropCoverTheChildTile() {
        val parents = MapTileSource.parents(10, 5, 6)
        // For tile z10 (5, 6) there are eight parents, nearest first, and a z1 tile has none.
        assertEquals(8, parents.size)
        val p = parents[1]
        assertEquals(MapTileSource.Parent(8, 1, 1, 1, 2, 4), p)
        // The z8 parent is two levels up, so its tile splits 4 ways per axis: 256 / 4 = 64 px, the
        // child offset (1, 2) gives left 64 and top 128, and right and bottom are 128 and 192. A
        // zero-width image gives no crop.
        assertEquals(MapTileSource.Crop(64, 128, 128, 192), MapTileSource.crop(p, 256, 256))
        assertTrue(MapTileSource.parents(1, 0, 0).isEmpty())
        assertNull(MapTileSource.crop(p, 0, 256))
    }
}
