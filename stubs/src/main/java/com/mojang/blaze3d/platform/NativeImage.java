// Stand-in for the game's NativeImage: an image that can be written as PNG.
package com.mojang.blaze3d.platform;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;

import javax.imageio.ImageIO;

public class NativeImage implements AutoCloseable {
    private final BufferedImage image;

    public NativeImage(BufferedImage image) {
        this.image = image;
    }

    public void writeToFile(File file) throws IOException {
        ImageIO.write(image, "png", file);
    }

    @Override
    public void close() {
    }
}
