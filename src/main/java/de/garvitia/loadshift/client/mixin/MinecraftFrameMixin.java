package de.garvitia.loadshift.client.mixin;

import de.garvitia.loadshift.client.analyze.FrameHook;

import net.minecraft.client.Minecraft;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Frame start and end of the game's frame, for {@link FrameHook}.
 *
 * `require = 0`: if the injection does not apply, the game runs unmeasured.
 */
@Mixin(Minecraft.class)
public class MinecraftFrameMixin {
	@Inject(method = "runTick", at = @At("HEAD"), require = 0)
	private void loadshift$frameStart(boolean advanceGameTime, CallbackInfo ci) {
		FrameHook.onFrameStart();
	}

	@Inject(method = "runTick", at = @At("TAIL"), require = 0)
	private void loadshift$frameEnd(boolean advanceGameTime, CallbackInfo ci) {
		FrameHook.onFrameEnd();
	}
}
