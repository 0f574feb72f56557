// Stand-in for the host engine's landscape actor (yo.lib.mp.gl.landscape.actor): an actor made for
// a landscape view with its content as child, plus the physics shapes and joints it registers in
// the physics world.
package yo.lib.mp.gl.landscape.actor;

import geom.Vector2;
import physics.Physics;
import physics.PhysicsWorld;
import rs.lib.mp.gl.actor.Actor;
import rs.lib.mp.pixi.DisplayObject;
import rs.lib.mp.pixi.Path;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class LandscapeActor extends Actor {
    // The project's scenery.LandscapeView; typed Object so the stand-ins compile on their own.
    private final Object view;
    private int coordinateSpace;
    private boolean zOrderUpdateEnabled;
    private long[] physicsBody = new long[0];
    private final List<Long> jointIds = new ArrayList<>();

    public LandscapeActor(Object view, DisplayObject content) {
        this.view = view;
        this.content = content;
        addChild(content);
    }

    public Object getView() {
        return view;
    }

    public int getCoordinateSpace() {
        return coordinateSpace;
    }

    public void setCoordinateSpace(int coordinateSpace) {
        this.coordinateSpace = coordinateSpace;
    }

    public void setZOrderUpdateEnabled(boolean enabled) {
        zOrderUpdateEnabled = enabled;
    }

    /** A new vector (worldX, worldY). */
    public Vector2 getWorldPositionXY() {
        return new Vector2(getWorldX(), getWorldY());
    }

    /**
     * Registers one body at the actor's world x and y. The shape values are not
     * simulated by the stand-in world.
     */
    public void addConvexShape(float a, float b, float c, float d, float e, float f) {
        long body = world().createBody(this, getWorldX(), getWorldY());
        addBody(body);
    }

    public List<Long> addRopeShape(float length, float a, Vector2 b, float c, boolean d) {
        return addRopeShape(length, a, b, c, d, false);
    }

    /**
     * Registers one body per point of the content Path and a joint between each pair of
     * neighbours, each joint length / (points - 1) long; returns the joint ids. The other values
     * are not simulated by the stand-in world.
     */
    public List<Long> addRopeShape(float length, float a, Vector2 b, float c, boolean d, boolean e) {
        PhysicsWorld world = world();
        Vector2[] points = ((Path) content).getPoints();
        List<Long> joints = new ArrayList<>();
        long previous = -1;
        for (Vector2 p : points) {
            long body = world.createBody(this, p.getValues()[0], p.getValues()[1]);
            addBody(body);
            if (previous >= 0) {
                joints.add(world.createJoint(previous, body, length / (points.length - 1)));
            }
            previous = body;
        }
        jointIds.addAll(joints);
        return joints;
    }

    /** Joins this actor's body bodyIndex to the other's otherBodyIndex with a zero-length joint. */
    public void addJointBall(LandscapeActor other, int bodyIndex, int otherBodyIndex, Vector2 anchor, Vector2 otherAnchor) {
        jointIds.add(world().createJoint(physicsBody[bodyIndex], other.physicsBody[otherBodyIndex], 0f));
    }

    /** Removes this actor's joints and bodies from the world. */
    public void removeShape() {
        PhysicsWorld world = world();
        for (long joint : jointIds) {
            world.removeJoint(joint);
        }
        jointIds.clear();
        for (long body : physicsBody) {
            world.removeBody(body);
        }
        physicsBody = new long[0];
    }

    /** The ids of the actor's bodies, in the order they were registered. */
    public long[] getPhysicsBody() {
        return physicsBody;
    }

    /** Applies torque to the actor's first body for the next world step. */
    public void applyTorque(float torque) {
        world().applyTorque(physicsBody[0], torque);
    }

    private void addBody(long body) {
        physicsBody = Arrays.copyOf(physicsBody, physicsBody.length + 1);
        physicsBody[physicsBody.length - 1] = body;
    }

    private static PhysicsWorld world() {
        return Physics.getSystem().getWorld();
    }
}
