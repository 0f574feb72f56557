package objects

/** Holds the village's scene objects, one entry per object id, in layout order. */
class SceneObjects(ids: List<String>) {
    private val entries = ids.map { SceneEntry(SceneItem(it)) }

    fun items(): List<SceneEntry> = entries
}
