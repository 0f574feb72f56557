package motion

/** The body pose of an actor; its clip is the pose name in lower case ("stand", "sit", "lie"). */
enum class Pose { STAND, SIT, LIE }
