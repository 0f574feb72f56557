// Stand-in for the host renderer's display node (rs.lib.mp.pixi): name, position, alpha,
// visibility, colour transform, parent, stage hooks and disposal. It draws nothing.
package rs.lib.mp.pixi;

public class DisplayObject {
    private String name;
    private int nameHash;
    private float x;
    private float y;
    private float alpha = 1f;
    private boolean visible = true;
    private boolean disposed;
    // RGBA multipliers, then RGBA offsets.
    private final float[] colorTransform = {1f, 1f, 1f, 1f, 0f, 0f, 0f, 0f};
    Container parent;
    // The stage whose container this node's parent chain has joined, or null.
    Stage stageRef;

    public String getName() {
        return name;
    }

    /** The hash is name.hashCode(), as names.NameHash.of gives; a null name has hash 0. */
    public void setName(String name) {
        this.name = name;
        this.nameHash = name == null ? 0 : name.hashCode();
    }

    public int getNameHash() {
        return nameHash;
    }

    public float getX() {
        return x;
    }

    public void setX(float x) {
        this.x = x;
    }

    public float getY() {
        return y;
    }

    public void setY(float y) {
        this.y = y;
    }

    public float getAlpha() {
        return alpha;
    }

    public void setAlpha(float alpha) {
        this.alpha = alpha;
    }

    public boolean isVisible() {
        return visible;
    }

    public boolean getVisible() {
        return visible;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    public Container getParent() {
        return parent;
    }

    /** The node's own transform array. */
    public float[] getColorTransform() {
        return colorTransform;
    }

    /** Copies the 8 values in; the caller keeps its array. */
    public void setColorTransform(float[] ct) {
        System.arraycopy(ct, 0, colorTransform, 0, colorTransform.length);
    }

    /** The node's own transform array, to edit in place and then apply. */
    public float[] requestColorTransform() {
        return colorTransform;
    }

    /** The array is the node's own, so the edits are already in place; nothing is drawn. */
    public void applyColorTransform() {
    }

    public boolean isDisposed() {
        return disposed;
    }

    /** Disposes once: marks the node, runs doDispose, then removes it from its parent. */
    public void dispose() {
        if (disposed) {
            return;
        }
        disposed = true;
        doDispose();
        if (parent != null) {
            parent.removeChild(this);
        }
    }

    /** True while the node has a parent or is a stage's container. */
    public boolean isAttached() {
        return parent != null || stageRef != null;
    }

    protected void doDispose() {
    }

    protected void doStageAdded() {
    }

    protected void doStageRemoved() {
    }

    void joinStage(Stage stage) {
        stageRef = stage;
        doStageAdded();
    }

    void leaveStage() {
        stageRef = null;
        doStageRemoved();
    }
}
