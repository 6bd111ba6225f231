package ci.mdt.mobile.templates

/** Output kinds with their display labels. */
enum class ParcelOutput(val label: String) {
    /**
     * Reordering constants changes their ordinals and the order of entries.
     */
    PREVIEW("Visualiser le plan"), COMPLETE("Dossier complet"), WORD("Documents Word"), PDF("Plan PDF"),
    DXF("Dessin DXF"), PNG("Image PNG"), OPEN("Visualiser le DXF")
}
