/*
 * Saves and restores a scan draft as a properties file inside the given directory, storing each
 * page's image versions by bare file name only. load reads that file, drops each page that has a
 * missing or empty image file and counts it, and fills in defaults for an absent id, title, format
 * or mode. save checks every page and writes through a temporary file that is then moved over the
 * old draft. Both directions enforce the 50-page and 1000-version limits and unique page ids.
 */
package ci.mdt.mobile.scan

import java.io.File
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import java.util.Properties
import java.util.UUID

/**
 * Persistance locale du brouillon ; les nombres de pages et de versions sont bornés
 * et seuls les fichiers du dossier du brouillon sont acceptés.
 */
internal class DocumentScanDraftStore(private val directory: File) {
    /**
     * The path is rebuilt from the directory on each access.
     */
    private val file: File get() = File(directory, "brouillon.properties")

    /**
     * Pairs the restored draft with the number of pages dropped because an image file could not be
     * used.
     */
    data class Loaded(
        val draft: DocumentScanDraft,
        val missingPages: Int,
    )

    /**
     * With no saved file, an empty draft and zero missing pages are returned; unparsable numbers
     * or counts out of range throw instead.
     */
    fun load(): Loaded {
        if (!file.isFile) {
            return Loaded(DocumentScanDraft(), 0)
        }
        val properties = file.inputStream().reader().use {
            Properties().apply { load(it) }
        }
        require(properties.getProperty("version") == "1") {
            "Version du brouillon non reconnue."
        }

        val pageCount = properties.getProperty("pages", "0").toInt()
        require(pageCount in 0..50)
        var missing = 0
        val pages = (0 until pageCount).mapNotNull { index ->
            val count = properties.getProperty("page.$index.versions", "0").toInt()
            require(count in 0..1000)
            val versions = (0 until count).mapNotNull { version ->
                val name = properties.getProperty("page.$index.file.$version")
                // A stored name is kept only if it names a non-empty file directly in the
                // directory; "../x.jpg" resolves to a File named "x.jpg", so the name check
                // rejects it.
                name
                    ?.let { File(directory, it) }
                    ?.takeIf { candidate ->
                        candidate.name == name &&
                            candidate.canonicalFile.parentFile == directory.canonicalFile &&
                            candidate.isFile &&
                            candidate.length() > 0L
                    }
            }
            // One rejected version drops the whole page; a page with 3 versions and one deleted
            // file counts as 1 missing.
            if (versions.size != count || versions.isEmpty()) {
                missing++
                null
            } else {
                // A page stored without an id gets a fresh random one.
                val pageId = properties.getProperty("page.$index.id") ?: UUID.randomUUID().toString()
                val modes = (0 until count).map { version ->
                    DocumentScanMode.read(properties.getProperty("page.$index.mode.$version"))
                }
                DocumentScanPage(pageId, versions, modes)
            }
        }
        // Duplicate ids make loading fail rather than return a draft.
        require(pages.map { it.id }.distinct().size == pages.size) {
            "Le brouillon contient des pages dupliquées."
        }
        // An unknown or mistyped format name falls back to A4.
        val format = runCatching { PaperFormat.valueOf(properties.getProperty("format", "A4")) }
            .getOrDefault(PaperFormat.A4)
        return Loaded(
            DocumentScanDraft(
                id = properties.getProperty("id") ?: UUID.randomUUID().toString(),
                title = properties.getProperty("title", "Document scanné"),
                format = format,
                pages = pages,
                defaultMode = DocumentScanMode.read(properties.getProperty("defaultMode")),
            ),
            missing,
        )
    }

    fun save(draft: DocumentScanDraft) {
        require(draft.pages.size <= 50)
        require(draft.pages.map { it.id }.distinct().size == draft.pages.size)
        directory.mkdirs()
        val properties = Properties().apply {
            setProperty("version", "1")
            setProperty("id", draft.id)
            setProperty("title", draft.title)
            setProperty("format", draft.format.name)
            setProperty("pages", draft.pages.size.toString())
            setProperty("defaultMode", draft.defaultMode.name)
        }
        draft.pages.forEachIndexed { index, page ->
            require(page.versions.size in 1..1000)
            properties.setProperty("page.$index.id", page.id)
            properties.setProperty("page.$index.versions", page.versions.size.toString())
            // Since only the name is written, each image must already sit directly in the draft
            // directory.
            page.versions.forEachIndexed { version, image ->
                require(
                    image.canonicalFile.parentFile == directory.canonicalFile &&
                        image.isFile &&
                        image.length() > 0L,
                )
                properties.setProperty("page.$index.file.$version", image.name)
                // modes is indexed by version position, so a page with fewer modes than versions
                // throws here.
                properties.setProperty(
                    "page.$index.mode.$version",
                    page.modes[version].name,
                )
            }
        }
        // The old draft is replaced only after the new content has been fully written to this
        // temporary file.
        val temporary = File.createTempFile("draft_", ".tmp", directory)
        try {
            temporary.outputStream().writer().use {
                properties.store(it, "MDT scan document")
            }
            Files.move(
                temporary.toPath(),
                file.toPath(),
                StandardCopyOption.REPLACE_EXISTING,
            )
        } finally {
            // After a successful move there is nothing left to delete; after a failure this
            // removes the partial temporary file.
            temporary.delete()
        }
    }
}
