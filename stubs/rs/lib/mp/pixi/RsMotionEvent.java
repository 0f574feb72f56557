// Stand-in for the host engine's pointer event (rs.lib.mp.pixi): the tap position.
package rs.lib.mp.pixi;

public class RsMotionEvent {
    private final float x;
    private final float y;

    public RsMotionEvent(float x, float y) {
        this.x = x;
        this.y = y;
    }
}
