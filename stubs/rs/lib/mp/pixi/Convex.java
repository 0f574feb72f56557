// Stand-in for the host renderer's convex polygon (rs.lib.mp.pixi): stores colour, vertices, UVs
// and texture.
package rs.lib.mp.pixi;

import geom.Vector2;

public class Convex extends DisplayObject {
    private int color;
    private Vector2[] vertices = new Vector2[0];
    private Vector2[] uvs = new Vector2[0];
    private Texture texture;

    public void setColor(int color) {
        this.color = color;
    }

    public void setVertices(Vector2[] vertices) {
        this.vertices = vertices;
    }

    public Vector2[] getVertices() {
        return vertices;
    }

    public void setUvs(Vector2[] uvs) {
        this.uvs = uvs;
    }

    public void setTexture(Texture texture) {
        this.texture = texture;
    }
}
