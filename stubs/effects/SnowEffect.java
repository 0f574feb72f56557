// Stand-in for the host engine's snow particle effect (effects): an actor that keeps its stage and
// the placement it is given, and draws nothing.
package effects;

import rs.lib.mp.gl.actor.Actor;
import rs.lib.mp.pixi.Stage;

public class SnowEffect extends Actor {
    private final Stage stage;

    public SnowEffect(Stage stage) {
        this.stage = stage;
    }
}
