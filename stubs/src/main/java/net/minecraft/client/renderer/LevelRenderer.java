// Stand-in for the game's LevelRenderer: only its chunk section dispatcher.
package net.minecraft.client.renderer;

import net.minecraft.client.renderer.chunk.SectionRenderDispatcher;

public class LevelRenderer {
    private final SectionRenderDispatcher dispatcher = new SectionRenderDispatcher();

    public SectionRenderDispatcher sectionRenderDispatcher() {
        return dispatcher;
    }
}
