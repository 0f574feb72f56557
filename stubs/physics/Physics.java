// Stand-in for the host engine's physics system (physics): one system holding one world.
package physics;

public class Physics {
    private static final Physics system = new Physics();
    private final PhysicsWorld world = new PhysicsWorld();

    public static Physics getSystem() {
        return system;
    }

    public PhysicsWorld getWorld() {
        return world;
    }
}
