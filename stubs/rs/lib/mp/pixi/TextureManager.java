// Stand-in for the host renderer's texture cache (rs.lib.mp.pixi): keeps one atlas per path.
package rs.lib.mp.pixi;

import java.util.HashMap;
import java.util.Map;

public class TextureManager {
    private final Map<String, TextureAtlas> atlases = new HashMap<>();

    TextureAtlas atlas(String path) {
        return atlases.computeIfAbsent(path, TextureAtlas::new);
    }
}
