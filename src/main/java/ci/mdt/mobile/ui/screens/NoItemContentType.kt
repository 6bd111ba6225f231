package ci.mdt.mobile.ui.screens

// Default content type of a lazy list item: none.
internal object NoItemContentType : (Any?) -> Nothing? {
    /**
     * Every item reports the same null content type.
     */
    override fun invoke(item: Any?): Nothing? = null
}
