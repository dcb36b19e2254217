// Stand-in for the game's chunk section dispatcher: the stand-in world has no chunks to build.
package net.minecraft.client.renderer.chunk;

public class SectionRenderDispatcher {
    public int getCompileQueueSize() {
        return 0;
    }
}
