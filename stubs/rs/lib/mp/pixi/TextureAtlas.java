// Stand-in for the host renderer's texture atlas (rs.lib.mp.pixi): no art ships, so each texture
// asked for is a blank placeholder of that name, made once.
package rs.lib.mp.pixi;

import java.util.HashMap;
import java.util.Map;

public class TextureAtlas {
    private final String path;
    private final Map<String, Texture> textures = new HashMap<>();

    public TextureAtlas(String path) {
        this.path = path;
    }

    public Texture getTexture(String name) {
        return textures.computeIfAbsent(name, Texture::new);
    }
}
