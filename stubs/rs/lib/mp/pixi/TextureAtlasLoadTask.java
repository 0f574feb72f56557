// Stand-in for the host engine's texture atlas loading (rs.lib.mp.pixi): no art ships, so start()
// takes the blank atlas for the path at once and fires onFinishSignal.
package rs.lib.mp.pixi;

import rs.core.event.Signal;

public class TextureAtlasLoadTask {
    public final Signal<TextureAtlasLoadTask> onFinishSignal = new Signal<>();
    private final TextureManager manager;
    private final String path;
    private final int option;
    private TextureAtlas atlas;

    public TextureAtlasLoadTask(TextureManager manager, String path, int option) {
        this.manager = manager;
        this.path = path;
        this.option = option;
    }

    public void start() {
        atlas = manager.atlas(path);
        onFinishSignal.dispatch(this);
    }

    /** Null until start() has run. */
    public TextureAtlas getAtlas() {
        return atlas;
    }
}
