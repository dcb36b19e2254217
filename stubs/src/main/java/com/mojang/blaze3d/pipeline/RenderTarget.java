// Stand-in for the game's RenderTarget: the frame is drawn into an image in memory.
package com.mojang.blaze3d.pipeline;

import java.awt.image.BufferedImage;

public class RenderTarget {
    private final BufferedImage image;

    public RenderTarget(int width, int height) {
        image = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
    }

    public BufferedImage image() {
        return image;
    }
}
