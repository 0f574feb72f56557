// Stand-in for the host engine's landscape actor node (rs.lib.mp.gl.actor): world position, screen
// placement, scale, rotation, flip, layer, hit rect and content. It projects and draws nothing.
package rs.lib.mp.gl.actor;

import geom.Vector2;
import geom.Vector3;
import rs.lib.mp.pixi.Container;
import rs.lib.mp.pixi.DisplayObject;
import rs.lib.mp.pixi.Rectangle;

public class Actor extends Container {
    private float worldX;
    private float worldY;
    private float worldZ;
    private float screenScale = 1f;
    private float pseudoZ = Float.NaN;
    private float scale = 1f;
    private float rotation;
    private boolean flipX;
    private int layerIndex;
    private Rectangle hitRect;
    protected DisplayObject content;

    public float getWorldX() {
        return worldX;
    }

    public void setWorldX(float worldX) {
        this.worldX = worldX;
    }

    public float getWorldY() {
        return worldY;
    }

    public void setWorldY(float worldY) {
        this.worldY = worldY;
    }

    public float getWorldZ() {
        return worldZ;
    }

    public void setWorldZ(float worldZ) {
        this.worldZ = worldZ;
    }

    /** A new vector (worldX, worldZ). */
    public Vector2 getWorldPositionXZ() {
        return new Vector2(worldX, worldZ);
    }

    public void setWorldPositionXZ(Vector2 p) {
        worldX = p.getValues()[0];
        worldZ = p.getValues()[1];
    }

    /** A new vector (worldX, worldY, worldZ). */
    public Vector3 getWorldPosition() {
        return new Vector3(worldX, worldY, worldZ);
    }

    public void setWorldPosition(Vector3 p) {
        worldX = p.getArray()[0];
        worldY = p.getArray()[1];
        worldZ = p.getArray()[2];
    }

    /** Nothing is drawn, so the screen x is the world x: setting one sets the other. */
    public float getScreenX() {
        return worldX;
    }

    public void setScreenX(float screenX) {
        worldX = screenX;
    }

    public float getScreenScale() {
        return screenScale;
    }

    public void setScreenScale(float screenScale) {
        this.screenScale = screenScale;
    }

    /** NaN means no override: depth sorting uses worldZ. */
    public float getPseudoZ() {
        return pseudoZ;
    }

    public void setPseudoZ(float pseudoZ) {
        this.pseudoZ = pseudoZ;
    }

    public float getScale() {
        return scale;
    }

    public void setScale(float scale) {
        this.scale = scale;
    }

    /** Radians. */
    public float getRotation() {
        return rotation;
    }

    public void setRotation(float rotation) {
        this.rotation = rotation;
    }

    /**
     * The stand-in has no camera, so the distance is taken plainly from depth: 100 world units of
     * worldZ per metre, never below 0.
     */
    public float getDistanceMeters() {
        return Math.max(0f, worldZ / 100f);
    }

    /** The inverse of getDistanceMeters: sets worldZ to 100 units per metre. */
    public void setDistanceMeters(float meters) {
        worldZ = meters * 100f;
    }

    public boolean getFlipX() {
        return flipX;
    }

    public void setFlipX(boolean flipX) {
        this.flipX = flipX;
    }

    public void setLayerIndex(int layerIndex) {
        this.layerIndex = layerIndex;
    }

    /** May be null. */
    public Rectangle getHitRect() {
        return hitRect;
    }

    /** The node the actor shows, or null. */
    public DisplayObject getContent() {
        return content;
    }
}
