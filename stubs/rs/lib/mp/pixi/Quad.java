// Stand-in for the host renderer's filled rectangle (rs.lib.mp.pixi): stores size and colour.
package rs.lib.mp.pixi;

public class Quad extends Container {
    private float width;
    private float height;
    private int color;

    public float getWidth() {
        return width;
    }

    public void setWidth(float width) {
        this.width = width;
    }

    public float getHeight() {
        return height;
    }

    public void setHeight(float height) {
        this.height = height;
    }

    public int getColor() {
        return color;
    }

    /** 0xRRGGBB. */
    public void setColor(int color) {
        this.color = color;
    }
}
