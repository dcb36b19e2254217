// Stand-in for the game's Screenshot: hands a copy of the render target's image.
package net.minecraft.client;

import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.platform.NativeImage;

import java.awt.image.BufferedImage;
import java.util.function.Consumer;

public final class Screenshot {
    private Screenshot() {
    }

    public static void takeScreenshot(RenderTarget target, int downscale, Consumer<NativeImage> callback) {
        BufferedImage src = target.image();
        BufferedImage copy = new BufferedImage(src.getWidth() / downscale, src.getHeight() / downscale, BufferedImage.TYPE_INT_RGB);
        copy.createGraphics().drawImage(src, 0, 0, copy.getWidth(), copy.getHeight(), null);
        // The callback runs before this returns here, whereas the game calls it later, once the
        // frame is read back from the GPU.
        callback.accept(new NativeImage(copy));
    }
}
