package objects

/** Each entry wraps one scene object. */
class SceneEntry(val item: SceneItem)
