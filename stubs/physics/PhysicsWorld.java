// Stand-in for the host engine's physics world (physics): keeps bodies and joints by id and stores
// wind, positions and joint length factors. A step only turns each body's applied torque into
// rotation of its actor; nothing else is simulated.
package physics;

import rs.lib.mp.gl.actor.Actor;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

public class PhysicsWorld {
    private static long nextWorldId = 1;

    private static class Body {
        final Actor owner;
        float x;
        float y;
        float torque;

        Body(Actor owner, float x, float y) {
            this.owner = owner;
            this.x = x;
            this.y = y;
        }
    }

    private static class Joint {
        final long bodyA;
        final long bodyB;
        final float length;
        float lengthFactor = 1f;

        Joint(long bodyA, long bodyB, float length) {
            this.bodyA = bodyA;
            this.bodyB = bodyB;
            this.length = length;
        }
    }

    private final long id = nextWorldId++;
    private long nextId = 1;
    private final Map<Long, Body> bodies = new LinkedHashMap<>();
    private final Map<Long, Joint> joints = new LinkedHashMap<>();
    // Wind force (x, y) per world id.
    private final Map<Long, float[]> winds = new LinkedHashMap<>();

    public long getId() {
        return id;
    }

    public void setWind(long worldId, float fx, float fy) {
        winds.put(worldId, new float[]{fx, fy});
    }

    public void setBodyPosition(long bodyId, float x, float y) {
        Body body = bodies.get(bodyId);
        if (body != null) {
            body.x = x;
            body.y = y;
        }
    }

    public void setJointLengthFactor(long jointId, float factor) {
        Joint joint = joints.get(jointId);
        if (joint != null) {
            joint.lengthFactor = factor;
        }
    }

    /** Turns each body's applied torque times dt into rotation of its actor, then clears the torque. */
    public void step(float dt) {
        for (Body body : bodies.values()) {
            if (body.torque != 0f) {
                body.owner.setRotation(body.owner.getRotation() + body.torque * dt);
                body.torque = 0f;
            }
        }
    }

    public long createBody(Actor owner, float x, float y) {
        long bodyId = nextId++;
        bodies.put(bodyId, new Body(owner, x, y));
        return bodyId;
    }

    public long createJoint(long bodyA, long bodyB, float length) {
        long jointId = nextId++;
        joints.put(jointId, new Joint(bodyA, bodyB, length));
        return jointId;
    }

    public void applyTorque(long bodyId, float torque) {
        Body body = bodies.get(bodyId);
        if (body != null) {
            body.torque += torque;
        }
    }

    public void removeJoint(long jointId) {
        joints.remove(jointId);
    }

    /** Removes the body and every joint that holds it. */
    public void removeBody(long bodyId) {
        bodies.remove(bodyId);
        Iterator<Joint> it = joints.values().iterator();
        while (it.hasNext()) {
            Joint joint = it.next();
            if (joint.bodyA == bodyId || joint.bodyB == bodyId) {
                it.remove();
            }
        }
    }
}
