// Stand-in for the host renderer's texture (rs.lib.mp.pixi): no art ships, so a texture is a
// blank placeholder that keeps its name.
package rs.lib.mp.pixi;

public class Texture {
    private final String name;

    public Texture(String name) {
        this.name = name;
    }
}
