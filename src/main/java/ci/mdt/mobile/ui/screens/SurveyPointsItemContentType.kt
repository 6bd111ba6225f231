package ci.mdt.mobile.ui.screens

import ci.mdt.mobile.model.Borne

// Type de contenu par defaut : aucun type distinct (null).
private class SurveyPointsItemContentType(
    private val items: List<Borne>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        // The lookup still runs, so an out-of-range index throws even though the result is always
        // null.
        items[index]
        return null
    }
}
