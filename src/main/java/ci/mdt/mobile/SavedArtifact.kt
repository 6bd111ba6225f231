/*
 * Groups a saved output's title, folder, optional main file and file count.
 */
package ci.mdt.mobile

data class SavedArtifact(
    val title: String,
    val primaryFilePath: String?,
    val folderPath: String,
    val fileCount: Int = 1,
)
