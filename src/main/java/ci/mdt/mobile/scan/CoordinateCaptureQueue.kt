/*
 * Tracks captured photo paths as an immutable list: new paths are appended without duplicates,
 * processed ones are removed, and the count picks the singular or plural French action label.
 */
package ci.mdt.mobile.scan

object CoordinateCaptureQueue {
    fun accept(
        paths: List<String>,
        path: String?,
        cameraAccepted: Boolean,
        readable: (String) -> Boolean,
    ): List<String> =
        if (cameraAccepted && !path.isNullOrBlank() && readable(path)) (paths + path).distinct() else paths

    fun consume(paths: List<String>, processed: List<String>): List<String> =
        paths.filterNot(processed.toHashSet()::contains)

    fun processLabel(count: Int): String =
        if (count == 1) "Traiter la photo" else "Traiter les $count photos"
}
