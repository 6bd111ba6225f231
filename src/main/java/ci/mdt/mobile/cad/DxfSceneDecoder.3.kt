/*
 * Decodes DXF group pairs into per-entity records, rebuilding old-style POLYLINE sequences as
 * single records, and builds the placement transform for inserted content. Pairs come from a
 * PairReader one at a time, and a code-0 pair read one step too far is pushed back so the next
 * record starts with it. readEntityRecord gathers a POLYLINE header, its VERTEX records and
 * SEQEND, then emits one LWPOLYLINE, MDT_POLYLINE3D or MDT_MESH_EDGES record whose second pair,
 * with code -1, keeps the name POLYLINE. ocs derives an entity's axes from its extrusion groups,
 * and combineOcs uses them to map insertion parameters into a Transform joined with the receiver.
 */
package ci.mdt.mobile.cad

import android.content.Context
import android.net.Uri
import ci.mdt.mobile.model.Point2
import java.io.File
import java.io.InputStream
import java.util.LinkedHashSet
import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.max
import kotlin.math.min
import kotlin.math.sin

class DxfSceneDecoder {

    /**
     * Pairs are consumed in order; push hands a pair back so that the next record read begins with
     * the code-0 pair that ended the previous one.
     */
    private interface PairReader : AutoCloseable {
        val pairCount: Long
        fun next(): P?
        fun push(pair: P)
    }

    /**
     * A file URI is opened directly only when its path is an existing regular file; other schemes
     * go through the content resolver, and any exception yields null.
     */
    private fun open(context: Context, uri: Uri): InputStream? =
        runCatching {
            if (uri.scheme.equals("file", ignoreCase = true)) {
                uri.path?.let(::File)?.takeIf(File::isFile)?.inputStream()
            } else { context.contentResolver.openInputStream(uri) }
        }.getOrNull()

    /**
     * Collects the first pair and every following pair up to the next code-0 pair, which is pushed
     * back, or up to the end of input.
     */
    private fun readRecord(r: PairReader, first: P): List<P> {
        val list = ArrayList<P>(24)
        list += first
        while (true) {
            val pair = r.next() ?: break
            if (pair.code == 0) { r.push(pair); break }
            list += pair
            // The size is checked after adding, so a record may hold 500000 pairs and the 500001st
            // throws.
            if (list.size > MAX_RECORD_PAIRS) throw IllegalArgumentException("Entité DXF anormalement volumineuse (>500 000 groupes).")
        }
        return list
    }

    /**
     * Lit une entité ; une POLYLINE est regroupée avec ses VERTEX et son SEQEND.
     *
     *  - une polyligne simple devient une LWPOLYLINE (ou MDT_POLYLINE3D si elle est 3D) ;
     *  - une grille M×N devient des arêtes de grille, refermées selon les drapeaux ;
     *  - un maillage polyface devient un ensemble d'arêtes (indices lus par code 7x).
     */
    private fun readEntityRecord(r: PairReader, first: P): List<P> {
        // Names are trimmed and compared ignoring case, so " polyline" also takes the grouped
        // path.
        if (!first.value.trim().equals("POLYLINE", true)) return readRecord(r, first)
        val head = ArrayList<P>(64)
        head += first
        while (true) {
            val pair = r.next() ?: break
            if (pair.code == 0) { r.push(pair); break }
            head += pair
        }

        data class Vertex(val p: Point2, val z: Double, val bulge: Double, val flags: Int)
        val vertices = ArrayList<Vertex>()
        val faceEdges = ArrayList<IntArray>()
        // Pairs with non-zero codes between records are skipped; SEQEND is consumed with its
        // groups, while any other entity name is pushed back and ends the sequence.
        while (true) {
            val pair = r.next() ?: break
            if (pair.code != 0) continue
            val name = pair.value.trim().uppercase()
            if (name == "VERTEX") {
                val vr = readRecord(r, pair)
                val flags = vi(vr, 70, 0)
                // Flag 128 without 64 marks a face record: zero entries are dropped, so groups
                // 71=1, 72=2, 73=3, 74=0 give the face [1, 2, 3].
                if ((flags and 128) != 0 && (flags and 64) == 0) {
                    val raw = intArrayOf(vi(vr, 71, 0), vi(vr, 72, 0), vi(vr, 73, 0), vi(vr, 74, 0))
                    val indices = raw.filter { it != 0 }.toIntArray()
                    if (indices.size >= 2) faceEdges += indices
                } else {
                    val x = vd(vr, 10, Double.NaN)
                    val y = vd(vr, 20, Double.NaN)
                    vertices += Vertex(Point2(x, y), vd(vr, 30, 0.0), vd(vr, 42, 0.0), flags)
                }
            } else {
                if (name == "SEQEND") readRecord(r, pair) else r.push(pair)
                break
            }
        }

        val headFlags = vi(head, 70, 0)
        val isPolyface = (headFlags and 64) != 0
        val isMesh = (headFlags and 16) != 0
        // Header coordinate and bulge groups are removed so they cannot mix with the per-vertex
        // groups written below.
        val baseTags = head.filterNot { it.code == 10 || it.code == 20 || it.code == 30 || it.code == 42 }
        // Because && binds tighter than ||, a mesh or polyface with no vertices also lands here
        // and comes back as its header tags under the name POLYLINE.
        if (!isPolyface && !isMesh || vertices.isEmpty()) {
            val out = ArrayList<P>(head.size + vertices.size * 3)
            out += baseTags
            if (vertices.isNotEmpty()) {
                // Réécrite en LWPOLYLINE (ou MDT_POLYLINE3D) : chaque sommet en groupes 10/20,
                // suivis du groupe 42 quand il porte un bulge.
                val isMesh3D = (headFlags and 8) != 0
                // Flag 8 selects MDT_POLYLINE3D; the -1 pair at index 1 records the source name.
                out[0] = P(0, if (isMesh3D) "MDT_POLYLINE3D" else "LWPOLYLINE")
                out.add(1, P(-1, "POLYLINE"))
                val elevation = vd(head, 30, 0.0)
                // For a 2D polyline, a non-zero header group 30 is written as group 38.
                if (!isMesh3D && kotlin.math.abs(elevation) > 1e-15) out += P(38, elevation.toString())
                vertices.forEach { v ->
                    out += P(10, v.p.x.toString())
                    out += P(20, v.p.y.toString())
                    if (kotlin.math.abs(v.bulge) > 1e-15) out += P(42, v.bulge.toString())
                }
            }
            return out
        }

        val out = ArrayList<P>(head.size + vertices.size * 8)
        out += P(0, "MDT_MESH_EDGES")
        out += P(-1, "POLYLINE")
        out += baseTags.drop(1)
        val seen = LinkedHashSet<Long>()
        fun addEdge(a: Int, b: Int) {
            if (a < 0 || a >= vertices.size || b < 0 || b >= vertices.size || a == b) return
            // The smaller index goes in the high 32 bits, so edges (3, 1) and (1, 3) share one key
            // and only the first is kept; the key is stored before the finiteness test.
            val key = (min(a, b).toLong() shl 32) or (max(a, b).toLong() and 0xffff_ffffL)
            if (!seen.add(key)) return
            val pa = vertices[a].p
            val pb = vertices[b].p
            if (!pa.x.isFinite() || !pa.y.isFinite() || !pb.x.isFinite() || !pb.y.isFinite()) return
            out += P(10, pa.x.toString()); out += P(20, pa.y.toString())
            out += P(30, vertices[a].z.toString())
            out += P(11, pb.x.toString()); out += P(21, pb.y.toString())
            out += P(31, vertices[b].z.toString())
        }

        if (isPolyface && faceEdges.isNotEmpty()) {
            faceEdges.forEach { face ->
                // Un indice négatif marque une arête invisible.
                for (i in face.indices) if (face[i] >= 0) addEdge(abs(face[i]) - 1, abs(face[(i + 1) % face.size]) - 1)
            }
        } else {
            val m = max(vi(head, 71, 0), 0)
            val n = max(vi(head, 72, 0), 0)
            // The product is taken in Long so large M and N cannot overflow before being compared
            // with the vertex count.
            val gridFits = m > 0 && n > 0 && m.toLong() * n.toLong() <= vertices.size.toLong()
            if (gridFits) {
                // Sommets rangés ligne M par ligne M, l'indice N variant le plus vite.
                fun idx(mi: Int, ni: Int) = mi * n + ni
                // With m=2 and n=3, idx(1, 2) is 5; each vertex links to its right and lower
                // neighbours.
                for (mi in 0 until m) for (ni in 0 until n) {
                    if (ni + 1 < n) addEdge(idx(mi, ni), idx(mi, ni + 1))
                    if (mi + 1 < m) addEdge(idx(mi, ni), idx(mi + 1, ni))
                }
                // Flag 1 closes the M direction and flag 32 the N direction; with only two rows or
                // columns the wrap edge would repeat an existing one.
                if ((headFlags and 1) != 0 && m > 2) for (ni in 0 until n) addEdge(idx(m - 1, ni), idx(0, ni))
                if ((headFlags and 32) != 0 && n > 2) for (mi in 0 until m) addEdge(idx(mi, n - 1), idx(mi, 0))
            }
        }
        return out
    }

    // Repère OCS de l'entité selon l'algorithme d'axe arbitraire du DXF (seuil 1/64).
    private fun ocs(rec: List<P>): Ocs {
        val z = V3(vd(rec, 210, 0.0), vd(rec, 220, 0.0), vd(rec, 230, 1.0)).normalized()
        val x = (if (abs(z.x) < 0.015625 && abs(z.y) < 0.015625) V3(0.0, 1.0, 0.0) else V3(0.0, 0.0, 1.0))
            .cross(z).normalized()
        val y = z.cross(x).normalized()
        return Ocs(x, y, z)
    }

    // Compose la transformation d'insertion (échelle, rotation, point de base, décalage de
    // réseau) exprimée dans l'OCS avec la transformation courante.
    private fun Transform.combineOcs(
        insX: Double, insY: Double, insZ: Double,
        xs: Double, ys: Double, rDeg: Double,
        base: Point2, arrayOffset: Point2, ocs: Ocs,
    ): Transform {
        // The rotation and scales build the axes mx and my; at 90 degrees c is about 0 and s is 1,
        // so mx starts as (0, xs) before the OCS mapping.
        val radians = Math.toRadians(rDeg)
        val c = cos(radians); val s = sin(radians)
        val mx = ocs.vector(c * xs, s * xs, 0.0)
        val my = ocs.vector(-s * ys, c * ys, 0.0)
        val translation = ocs.point(insX, insY, insZ)
        // The array offset is rotated but not scaled, and the base point is subtracted through the
        // linear part so that it lands on the insertion point.
        val arr = ocs.vector(arrayOffset.x * c - arrayOffset.y * s, s * arrayOffset.x + c * arrayOffset.y, 0.0)
        return mul(
            Transform(
                mx.x, mx.y, my.x, my.y,
                translation.x + arr.x - mx.x * base.x - my.x * base.y,
                translation.y + arr.y - mx.y * base.x - my.y * base.y,
            )
        )
    }

    companion object {
        private const val MAX_RECORD_PAIRS = 500_000

        private fun formatFirstEntry(it: Map.Entry<*, *>) = "${it.key}=${it.value}"

        private fun formatSecondEntry(it: Map.Entry<*, *>) = "${it.key}=${it.value}"

        // Progression de 92 à 98 % pendant l'indexation de l'affichage.
        private fun reportIndexProgress(onProgress: ((Int, String) -> Unit)?, bytesRead: Int, budget: Int) {
            // With budget 1000 and bytesRead 500, 3000/1000 gives 3, which reports 95; Long math
            // avoids overflow, and a budget of zero reports nothing.
            if (budget > 0) onProgress?.invoke(92 + ((bytesRead.toLong() * 6L / budget).toInt().coerceIn(0, 6)), "Indexation de l'affichage")
        }
    }
}
