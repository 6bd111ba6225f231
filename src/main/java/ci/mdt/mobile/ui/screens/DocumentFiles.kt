package ci.mdt.mobile.ui.screens

import java.io.File

// Lists visible files under root, skipping hidden directories, newest first.
fun listDocumentFiles(root: File?): List<File> = root
    ?.walkTopDown()
    ?.onEnter { it.name.startsWith(".") == false }
    ?.filter { it.isFile && !it.name.startsWith(".") }
    ?.toList()
    ?.sortedByDescending { it.lastModified() }
    .orEmpty()
