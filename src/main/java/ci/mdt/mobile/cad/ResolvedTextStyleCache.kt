package ci.mdt.mobile.cad

/** LRU cache bounded to 128 entries for resolved text styles. */
class ResolvedTextStyleCache : LinkedHashMap<String, CadCanvasView.ResolvedTextStyle>(
    32, 0.75f, true  // accessOrder = true
) {
    /**
     * Runs after each put. Because the map is access-ordered, the 129th entry evicts the least
     * recently used one.
     */
    override fun removeEldestEntry(eldest: MutableMap.MutableEntry<String, CadCanvasView.ResolvedTextStyle>?): Boolean {
        return size > MAX_ENTRIES
    }

    companion object {
        private const val MAX_ENTRIES = 128
    }
}
