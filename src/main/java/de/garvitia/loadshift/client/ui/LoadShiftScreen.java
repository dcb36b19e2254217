/*
 * Settings screen that reads and changes the governor's config through Governor.INSTANCE. rebuild
 * clears and re-adds every widget on init and after each action, so the toggle button's label
 * follows the current state. The target field is created once and only repositioned, so typed text
 * survives rebuilds and resizes. Each action stores a status message, which the render pass draws
 * near the bottom along with the analyzer summary and movement figures.
 */
package de.garvitia.loadshift.client.ui;

import de.garvitia.loadshift.client.RefreshRateInfo;
import de.garvitia.loadshift.client.balance.Governor;
import de.garvitia.loadshift.client.balance.MovementTracker;
import de.garvitia.loadshift.client.hud.AnalyzerHud;
import de.garvitia.loadshift.config.LoadShiftConfig;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

/**
 * The settings screen: target FPS, governor toggle and revert, with a live status readout.
 */
public class LoadShiftScreen extends Screen {
	private final Screen parent;
	private EditBox targetField;
	private Component statusMessage = null; // null until an action reports something

	public LoadShiftScreen(Screen parent) {
		super(Component.translatable("gui.loadshift.title"));
		this.parent = parent;
	}

	@Override
	public void onClose() {
		// Returns to the screen this one was opened from.
		minecraft.gui.setScreen(parent);
	}

	@Override
	protected void init() {
		rebuild();
	}

	private void rebuild() {
		clearWidgets();

		int cx = width / 2;

		LoadShiftConfig cfg = Governor.INSTANCE.config();
		// Without a config, 120 seeds the field's hint and initial value.
		int target = cfg == null ? 120 : cfg.targetFps;
		// The field is created only on the first build. Later builds just move it and re-add it
		// after clearWidgets.
		if (targetField == null) {
			targetField = new EditBox(font, cx - 100, 60, 130, 20, Component.translatable("gui.loadshift.target"));
			// Four characters allow up to 9999, and applyTarget then limits the value to 20–1000.
			targetField.setMaxLength(4);
			targetField.setHint(Component.literal(String.valueOf(target)));
			targetField.setValue(String.valueOf(target));
		}
		targetField.setX(cx - 100);
		targetField.setY(60);
		addRenderableWidget(targetField);
		addRenderableWidget(Button.builder(Component.translatable("gui.loadshift.apply_target"), button -> applyTarget())
				.pos(cx + 36, 60).width(90).build());

		addRenderableWidget(Button.builder(toggleLabel(), button -> toggleEnabled())
				.pos(cx - 100, 96).width(200).build());

		addRenderableWidget(Button.builder(Component.translatable("gui.loadshift.revert"), button -> revertAll())
				.pos(cx - 100, 122).width(200).build());

		addRenderableWidget(Button.builder(Component.translatable("gui.loadshift.done"), button -> onClose())
				.pos(cx - 100, height - 28).width(200).build());
	}

	private Component toggleLabel() {
		LoadShiftConfig cfg = Governor.INSTANCE.config();
		boolean on = cfg != null && cfg.enabled;
		// cfg is non-null whenever on is true, so reading targetFps here cannot fail.
		return on
				? Component.translatable("gui.loadshift.toggle_on", cfg.targetFps)
				: Component.translatable("gui.loadshift.toggle_off");
	}

	private void toggleEnabled() {
		LoadShiftConfig cfg = Governor.INSTANCE.config();
		// With no config, the click does nothing and shows no message.
		if (cfg == null) return;
		Governor.INSTANCE.setEnabled(!cfg.enabled);
		// The message follows isRunning after the change, not the flag that was requested.
		statusMessage = Governor.INSTANCE.isRunning()
				? Component.translatable("gui.loadshift.status.enabled")
				: Component.translatable("gui.loadshift.status.disabled");
		rebuild();
	}

	private void applyTarget() {
		String text = targetField.getValue().trim();
		int value;
		try {
			// Empty, non-numeric or int-overflowing text reports invalid_number with the trimmed
			// text.
			value = Integer.parseInt(text);
		} catch (NumberFormatException e) {
			statusMessage = Component.translatable("gui.loadshift.status.invalid_number", text);
			rebuild();
			return;
		}
		// Only 20 through 1000 inclusive is accepted, and the governor is left untouched
		// otherwise.
		if (value < 20 || value > 1000) {
			statusMessage = Component.translatable("gui.loadshift.status.range");
			rebuild();
			return;
		}
		Governor.INSTANCE.setTarget(value);
		Component status = Component.translatable("gui.loadshift.status.target_set", value);
		int hz = RefreshRateInfo.aboveRefreshHz(value, minecraft);
		// A positive hz replaces the plain confirmation with the refresh warning, which receives
		// hz twice.
		if (hz > 0) {
			status = Component.translatable("loadshift.warn.refresh", value, hz, hz);
		}
		// The vanilla-cap note is appended to whichever message was chosen above.
		if (value > RefreshRateInfo.VANILLA_FPS_CAP) {
			status = status.copy().append(" ").append(Component.translatable("loadshift.warn.vanilla_cap"));
		}
		statusMessage = status;
		rebuild();
	}

	private void revertAll() {
		Governor.INSTANCE.revertAll();
		statusMessage = Component.translatable("gui.loadshift.status.reverted");
		rebuild();
	}

	@Override
	public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
		super.extractRenderState(graphics, mouseX, mouseY, partialTick);

		int cx = width / 2;
		graphics.centeredText(font, title, width / 2, 14, 0xFFFFFFFF);

		graphics.text(font, Component.translatable("gui.loadshift.target_label").getString(),
				cx - 100, 48, 0xFFAAAAAA);

		String diag = AnalyzerHud.statusText();
		// The readout starts 198 px left of centre, wider than the 200 px buttons that start at cx
		// - 100.
		graphics.text(font, diag, cx - 198, 156, 0xFFE0E0E0);
		double idle = MovementTracker.secondsSinceMove();
		graphics.text(font, Component.translatable("gui.loadshift.movement",
						String.format("%.1f", MovementTracker.blocksPerSecond()),
						String.format("%.1f", idle)).getString(),
				cx - 198, 168, 0xFFAAAAAA);

		if (statusMessage != null) {
			graphics.text(font, statusMessage.getString(), cx - 198, height - 48, 0xFFFFFFFF);
		}
	}
}
