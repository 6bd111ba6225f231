package ci.mdt.mobile.ui.screens

// Default content type: no type for any item.
private object NoItemKey : (Any?) -> Nothing? {
    /**
     * Typed Nothing? so it fits any (File) -> Any? content-type slot.
     */
    override fun invoke(p1: Any?) = null
}
