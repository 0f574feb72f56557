package landscape

/** The foreground grass stands grassHeight screen units high. */
class Grass {
    var grassHeight = 0f
}
