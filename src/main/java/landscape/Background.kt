package landscape

/** The background picture is shifted by offsetX and offsetY screen units. */
class Background {
    var offsetX = 0f
    var offsetY = 0f
}
