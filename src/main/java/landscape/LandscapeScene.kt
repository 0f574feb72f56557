package landscape

import geom.Vector2

/** The drawn scene holds the camera, the drawing scale and the light. */
class LandscapeScene(context: LandscapeContext) {
    val camera = Camera()
    var scale = 1f
    val light = context.light
}

/** The camera over the scene. The view size is a fixed placeholder of 1280 × 720. */
class Camera {
    var position = Vector2(0f, 0f)
    val width = 1280f
    val height = 720f
    var zoom = 1f
    private var shownPosition = Vector2(0f, 0f)
    private var shownZoom = 1f

    /** The set position and zoom become the shown ones. */
    fun apply() {
        shownPosition = position
        shownZoom = zoom
    }

    /** The view size is fixed, so there are no bounds to recompute. */
    fun update() {}
}
