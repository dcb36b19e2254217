// Stand-in for the game's Window on a 60 Hz monitor; updateDisplay submits the frame.
package com.mojang.blaze3d.platform;

import com.mojang.blaze3d.systems.RenderSystem;

import net.fabricmc.loader.impl.Mixins;

public class Window {
    private final int width;
    private final int height;
    private final int guiScale;
    private final VideoMode videoMode;

    public Window(int width, int height, int guiScale) {
        this.width = width;
        this.height = height;
        this.guiScale = guiScale;
        this.videoMode = new VideoMode(width, height, 60);
    }

    public VideoMode getActiveVideoMode() {
        return videoMode;
    }

    public int getWidth() { return width; }
    public int getHeight() { return height; }
    public int getGuiScale() { return guiScale; }
    public int getGuiScaledWidth() { return width / guiScale; }
    public int getGuiScaledHeight() { return height / guiScale; }

    /** Submits the frame and presents it (with vsync: waits for the surface). */
    public void updateDisplay() {
        Mixins.fire(this, "updateDisplay", "HEAD");
        RenderSystem.flipFrame(this);
    }
}
