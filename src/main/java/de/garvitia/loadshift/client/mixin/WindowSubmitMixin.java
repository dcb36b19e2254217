/*
 * Calls FrameHook.onBeforeSubmit at the head of Window.updateDisplay, before any of its body runs.
 * With require = 0, a missing target leaves the hook uncalled instead of failing the game.
 */
package de.garvitia.loadshift.client.mixin;

import com.mojang.blaze3d.platform.Window;

import de.garvitia.loadshift.client.analyze.FrameHook;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * The point before the frame is submitted, for {@link FrameHook#onBeforeSubmit()}.
 */
@Mixin(Window.class)
public class WindowSubmitMixin {
	@Inject(method = "updateDisplay", at = @At("HEAD"), require = 0)
	private void loadshift$beforeSubmit(CallbackInfo ci) {
		FrameHook.onBeforeSubmit();
	}
}
