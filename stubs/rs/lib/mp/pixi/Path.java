// Stand-in for the host renderer's polyline (rs.lib.mp.pixi): stores its points and style and
// measures its length.
package rs.lib.mp.pixi;

import geom.Vector2;

public class Path extends DisplayObject {
    private final Renderer.Gl gl;
    private final Container container;
    private final boolean textured;
    private int color;
    private float thickness = 1f;
    private int smoothing;
    private Vector2[] points = new Vector2[0];
    private Texture texture;

    public Path(Renderer.Gl gl, Container container) {
        this(gl, container, false);
    }

    public Path(Renderer.Gl gl, Container container, boolean textured) {
        this.gl = gl;
        this.container = container;
        this.textured = textured;
    }

    public void setColor(int color) {
        this.color = color;
    }

    public void setThickness(float thickness) {
        this.thickness = thickness;
    }

    public void setSmoothing(int smoothing) {
        this.smoothing = smoothing;
    }

    public void setPoints(Vector2[] points) {
        this.points = points;
    }

    /** The stored array itself; writes into it change the path. */
    public Vector2[] getPoints() {
        return points;
    }

    /** Sum of the straight segments between consecutive points. */
    public float getLength() {
        float length = 0f;
        for (int i = 1; i < points.length; i++) {
            float dx = points[i].getValues()[0] - points[i - 1].getValues()[0];
            float dy = points[i].getValues()[1] - points[i - 1].getValues()[1];
            length += (float) Math.sqrt(dx * dx + dy * dy);
        }
        return length;
    }

    public void setTexture(Texture texture) {
        this.texture = texture;
    }
}
