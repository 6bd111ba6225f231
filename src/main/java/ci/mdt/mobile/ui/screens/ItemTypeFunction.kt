package ci.mdt.mobile.ui.screens

// Every item shares the same (null) content type
private class ItemTypeFunction(
    private val items: List<Any>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        // The discarded lookup still throws for an out-of-range index.
        items[index]
        return null
    }
}
