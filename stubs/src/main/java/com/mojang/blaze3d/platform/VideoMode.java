// Stand-in for the game's VideoMode of the monitor.
package com.mojang.blaze3d.platform;

public record VideoMode(int width, int height, int refreshRate) {
    public int getRefreshRate() {
        return refreshRate;
    }
}
