package shot

/** True once the host has set up a fixed village shot. */
object ShotState {
    var isShotRunning = false
}
