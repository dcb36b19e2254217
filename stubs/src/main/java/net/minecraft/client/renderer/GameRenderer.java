// Stand-in for the game's GameRenderer: owns the main render target, the frame image.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.pipeline.RenderTarget;

public class GameRenderer {
    private final RenderTarget mainRenderTarget;

    public GameRenderer(int width, int height) {
        mainRenderTarget = new RenderTarget(width, height);
    }

    public RenderTarget mainRenderTarget() {
        return mainRenderTarget;
    }
}
