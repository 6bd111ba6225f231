/*
 * Keeps update package copies in one directory, named by version codes and install session.
 * prepare stages a copy as pending-from-to-session.apk; discard drops one session's pending files;
 * reconcile, given the installed version code and the live session ids, promotes the best matching
 * pending file to previous-installed.apk and deletes the rest.
 */
package ci.mdt.mobile.ui.screens

import java.io.File
import java.io.IOException
import java.nio.file.Files
import java.nio.file.StandardCopyOption

internal class MobileUpdateArchive(private val directory: File) {
    private val pendingName =
        Regex("pending-(\\d+)-(\\d+)-(\\d+)\\.apk")
    private val previousName = Regex("previous-\\d+\\.apk")

    /**
     * The copy is fsynced into pending.tmp before the atomic rename, so the pending name only ever
     * points at a complete copy. The finally deletes the temporary file if the copy or move
     * throws, and does nothing after a successful move.
     */
    fun prepare(apk: File, from: Long, to: Long, sessionId: Int) {
        if (!this.directory.isDirectory && !this.directory.mkdirs()) {
            throw IOException("Impossible de préparer la sauvegarde de Module DT Mobile.")
        }
        val temporary = File(this.directory, "pending.tmp")
        try {
            apk.inputStream().use { input ->
                temporary.outputStream().use { output ->
                    input.copyTo(output, DEFAULT_BUFFER_SIZE * 16)
                    output.fd.sync()
                }
            }
            this.move(temporary, File(this.directory, "pending-$from-$to-$sessionId.apk"))
        } finally {
            temporary.delete()
        }
    }

    fun discard(sessionId: Int) {
        // A null listing ends the call silently. Names not matching the pending pattern give a
        // null id and are kept.
        for (file in this.directory.listFiles() ?: return) {
            val id = this.pendingName.matchEntire(file.name)
                ?.groupValues
                ?.get(3)
                ?.toIntOrNull()
            if (id == sessionId) file.delete()
        }
    }

    fun reconcile(installed: Long, activeSessions: Set<Int>) {
        File(this.directory, "pending.tmp").delete()
        val previous = File(this.directory, "previous-$installed.apk")
        val files = this.directory.listFiles() ?: return
        // Example with installed 42 and no previous-42.apk: pending-40-42-7.apk and
        // pending-41-42-9.apk both qualify, and the higher from, 41, is moved to previous-42.apk.
        // An existing previous file is never overwritten.
        if (!previous.isFile) {
            files.mapNotNull { file ->
                val parts = this.pendingName.matchEntire(file.name)?.groupValues ?: return@mapNotNull null
                val from = parts[1].toLongOrNull()
                val to = parts[2].toLongOrNull()
                if (from == null || from >= installed || to != installed) {
                    null
                } else {
                    from to file
                }
            }.maxByOrNull { it.first }?.let { this.move(it.second, previous) }
        }
        for (file in files) {
            val parts = this.pendingName.matchEntire(file.name)?.groupValues
            val stalePending = parts?.let { values ->
                val from = values[1].toLongOrNull()
                val session = values[3].toIntOrNull()
                // A pending file survives only if it starts from the installed code and its
                // session is still active. Unparsable numbers count as stale, as does
                // pending-40-42-7.apk once 42 is installed.
                from == null || from != installed || session == null || session !in activeSessions
            } == true
            if (stalePending || (file != previous && previousName.matches(file.name))) {
                file.delete()
            }
        }
    }

    /**
     * REPLACE_EXISTING lets the destination be overwritten. ATOMIC_MOVE makes Files.move throw
     * rather than copy when an atomic rename is impossible.
     */
    private fun move(source: File, destination: File) {
        Files.move(
            source.toPath(),
            destination.toPath(),
            StandardCopyOption.ATOMIC_MOVE,
            StandardCopyOption.REPLACE_EXISTING,
        )
    }
}
