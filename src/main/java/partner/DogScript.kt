package partner

import app.scene.GrandpaState

/** The base of grandma's scripts. */
open class DogScript(name: String) : GrandpaState(name)
