// Stand-in for the host renderer (rs.lib.mp.pixi): its GL context handle, viewport and screen
// bounds. It draws nothing.
package rs.lib.mp.pixi;

public class Renderer {
    /** Stands in for the GL context handle that drawing nodes are made with; it holds nothing. */
    public static class Gl {
    }

    /** The screen the renderer draws to. */
    public static class Screen {
        private final Rectangle bounds;

        Screen(Rectangle bounds) {
            this.bounds = bounds;
        }

        public Rectangle getBounds() {
            return bounds;
        }
    }

    private final Gl gl = new Gl();
    private final Rectangle viewport;
    private final Screen screen;

    public Renderer(float width, float height) {
        viewport = new Rectangle(0f, 0f, width, height);
        screen = new Screen(new Rectangle(0f, 0f, width, height));
    }

    public Gl getGl() {
        return gl;
    }

    public Rectangle getViewport() {
        return viewport;
    }

    public Screen getScreen() {
        return screen;
    }
}
