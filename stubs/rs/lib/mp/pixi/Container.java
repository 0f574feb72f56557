// Stand-in for the host renderer's container node (rs.lib.mp.pixi): keeps children in order and
// carries stage membership down to them.
package rs.lib.mp.pixi;

import geom.Vector2;

import java.util.ArrayList;
import java.util.List;

public class Container extends DisplayObject {
    private final List<DisplayObject> children = new ArrayList<>();

    public List<DisplayObject> getChildren() {
        return children;
    }

    /** Moves the child here from any former parent; it joins the stage if this node is on one. */
    public void addChild(DisplayObject child) {
        if (child.parent != null) {
            child.parent.removeChild(child);
        }
        children.add(child);
        child.parent = this;
        if (stageRef != null) {
            child.joinStage(stageRef);
        }
    }

    public void removeChild(DisplayObject child) {
        if (!children.remove(child)) {
            return;
        }
        child.parent = null;
        if (child.stageRef != null) {
            child.leaveStage();
        }
    }

    /** The first child with that name, or null. */
    public DisplayObject getChildByName(String name) {
        for (DisplayObject child : children) {
            if (name.equals(child.getName())) {
                return child;
            }
        }
        return null;
    }

    /** Subtracts the x and y of this node and of every parent above it. */
    public Vector2 globalToLocal(Vector2 p) {
        float lx = p.getValues()[0];
        float ly = p.getValues()[1];
        for (DisplayObject node = this; node != null; node = node.getParent()) {
            lx -= node.getX();
            ly -= node.getY();
        }
        return new Vector2(lx, ly);
    }

    @Override
    void joinStage(Stage stage) {
        super.joinStage(stage);
        for (DisplayObject child : new ArrayList<>(children)) {
            child.joinStage(stage);
        }
    }

    @Override
    void leaveStage() {
        super.leaveStage();
        for (DisplayObject child : new ArrayList<>(children)) {
            child.leaveStage();
        }
    }
}
