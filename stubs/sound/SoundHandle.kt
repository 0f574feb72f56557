// Stand-in for the host engine's sound handle (sound): one loaded sound with its name, loop flag
// and playing flag. No audio is output.
package sound

class SoundHandle(val name: String, val loop: Boolean) {
    var playing = false

    fun stop() {
        playing = false
    }
}
