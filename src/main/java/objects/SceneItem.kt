package objects

/** A scene object by id: enabled objects take part in the scene, shown ones are visible. */
class SceneItem(val id: String) {
    var enabled = true
    var isShown = true
}
