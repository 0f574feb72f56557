package mood

/** Holds names tied to grandpa's skeleton. */
object GrandpaAnimations {
    /** The clothing slots hidden at load and shown per skin. */
    val clothingSlots = arrayOf("hat", "hat_1")

    /** The first is the happy way out of the house, the second the sad one. */
    val homeOutAnimations = arrayOf("home_out/homeout_happy", "home_out/homeout_sad")
}
