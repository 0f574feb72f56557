// Stand-in for the host renderer's stage (rs.lib.mp.pixi): a renderer and the root container;
// nodes under that container count as on stage.
package rs.lib.mp.pixi;

public class Stage {
    // The host window size the stand-in renderer reports, in pixels.
    private static final float WIDTH = 1280f;
    private static final float HEIGHT = 720f;

    private final Renderer renderer = new Renderer(WIDTH, HEIGHT);
    private final Container container = new Container();

    public Stage() {
        container.stageRef = this;
    }

    public Renderer getRenderer() {
        return renderer;
    }

    public Container getContainer() {
        return container;
    }
}
