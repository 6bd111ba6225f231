/*
 * Lists the scan export formats, each with a French label, a description and a file extension.
 * WORD and TEXT both use docx, so the extension alone can't tell them apart.
 */
package ci.mdt.mobile.ui.screens

internal enum class ScanDocumentExport(
    val label: String,
    val detail: String,
    val extension: String,
) {
    PDF(
        "PDF",
        "Pages en images, prêtes à consulter ou imprimer.",
        "pdf",
    ),
    WORD(
        "Word fidèle",
        "Images des pages avec leurs proportions conservées.",
        "docx",
    ),
    TEXT(
        "Word · texte modifiable",
        "Texte reconnu à relire. Présentation simplifiée, sans les images.",
        "docx",
    ),
}
