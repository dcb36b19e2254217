/*
 * Wraps two waits inside the game's frame with FrameHook calls. The head and tail of
 * RenderSystem.flipFrame mark the surface (vsync) wait, and the head and tail of limitDisplayFPS
 * mark the FPS limiter sleep. Because every injection uses require = 0, one that finds no target
 * is skipped instead of failing the game's start.
 */
package de.garvitia.loadshift.client.mixin;

import com.mojang.blaze3d.platform.Window;
import com.mojang.blaze3d.systems.RenderSystem;

import de.garvitia.loadshift.client.analyze.FrameHook;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * The surface (vsync) wait and the FPS limiter wait, for {@link FrameHook}.
 */
@Mixin(RenderSystem.class)
public class RenderSystemWaitMixin {
	/**
	 * HEAD runs before any of flipFrame's body, so the span up to the matching TAIL hook covers
	 * the whole buffer swap.
	 */
	@Inject(method = "flipFrame", at = @At("HEAD"), require = 0)
	private static void loadshift$surfaceWaitStart(Window window, CallbackInfo ci) {
		FrameHook.onSurfaceWaitStart();
	}

	@Inject(method = "flipFrame", at = @At("TAIL"), require = 0)
	private static void loadshift$surfaceWaitEnd(Window window, CallbackInfo ci) {
		FrameHook.onSurfaceWaitEnd();
	}

	/**
	 * The same head and tail pair around limitDisplayFPS brackets only the limiter's own sleep.
	 */
	@Inject(method = "limitDisplayFPS", at = @At("HEAD"), require = 0)
	private static void loadshift$limiterStart(int fps, CallbackInfo ci) {
		FrameHook.onLimiterStart();
	}

	@Inject(method = "limitDisplayFPS", at = @At("TAIL"), require = 0)
	private static void loadshift$limiterEnd(int fps, CallbackInfo ci) {
		FrameHook.onLimiterEnd();
	}
}
