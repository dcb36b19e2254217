// Stand-in for the game's RenderSystem: the GPU device, the surface wait (to the next 60 Hz tick
// with vsync on) and the FPS limiter wait.
package com.mojang.blaze3d.systems;

import com.mojang.blaze3d.platform.Window;
import com.mojang.renderpearl.api.device.GpuDevice;

import java.util.concurrent.locks.LockSupport;

import net.fabricmc.loader.impl.Mixins;
import net.minecraft.client.Minecraft;

public final class RenderSystem {
    private static final GpuDevice DEVICE = new GpuDevice();
    private static final long EPOCH = System.nanoTime();
    private static long lastLimiterEnd;

    private RenderSystem() {
    }

    public static GpuDevice getDevice() {
        return DEVICE;
    }

    public static void flipFrame(Window window) {
        Mixins.fire(null, "flipFrame", "HEAD", window);
        // Unlike the game, nothing swaps buffers here; with vsync on, the stub just parks until
        // the next 1/60 s step counted from class load.
        if (Boolean.TRUE.equals(Minecraft.getInstance().options.enableVsync().get())) {
            long period = 1_000_000_000L / window.getActiveVideoMode().getRefreshRate();
            long now = System.nanoTime();
            waitUntil(now + period - (now - EPOCH) % period);
        }
        Mixins.fire(null, "flipFrame", "TAIL", window);
    }

    public static void limitDisplayFPS(int fps) {
        Mixins.fire(null, "limitDisplayFPS", "HEAD", fps);
        long target = lastLimiterEnd + 1_000_000_000L / fps;
        waitUntil(target);
        lastLimiterEnd = Math.max(target, System.nanoTime() - 1_000_000_000L / fps);
        Mixins.fire(null, "limitDisplayFPS", "TAIL", fps);
    }

    private static void waitUntil(long deadline) {
        for (long left; (left = deadline - System.nanoTime()) > 0; ) {
            LockSupport.parkNanos(left);
        }
    }
}
