// Stand-in for the host engine's snow particle effect (effects): an actor that keeps its stage and
// the placement it is given, and draws nothing. Showing and removing it are traced.
package effects;

import rs.core.LogKt;
import rs.lib.mp.gl.actor.Actor;
import rs.lib.mp.pixi.Stage;

public class SnowEffect extends Actor {
    private final Stage stage;
    private String on = "";

    public SnowEffect(Stage stage) {
        this.stage = stage;
    }

    @Override
    protected void doStageAdded() {
        on = getParent().getName();
        LogKt.log("snow on " + on);
    }

    @Override
    protected void doStageRemoved() {
        LogKt.log("snow off " + on);
    }
}
