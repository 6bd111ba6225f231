package ci.mdt.mobile.ui.screens

import ci.mdt.mobile.model.Borne

// Cle d'element de liste : delegue a la fonction de cle avec l'index et la borne.
private class SurveyPointsItemKey(
    private val key: (Int, Borne) -> Any,
    private val items: List<Borne>,
) : (Int) -> Any {
    /**
     * The index must be within items, or the lookup throws.
     */
    override fun invoke(index: Int): Any = key(index, items[index])
}
