package ci.mdt.mobile.cad

/** LRU cache bounded to 128 entries for text layer tunings. */
class TextLayerTuningCache : LinkedHashMap<String, CadCanvasView.TextLayerTuning>(
    32, 0.75f, true  // accessOrder = true
) {
    /**
     * Access order means get() also refreshes an entry. The 129th insertion evicts the stalest
     * one.
     */
    override fun removeEldestEntry(eldest: MutableMap.MutableEntry<String, CadCanvasView.TextLayerTuning>?): Boolean {
        return size > MAX_ENTRIES
    }

    companion object {
        private const val MAX_ENTRIES = 128
    }
}
