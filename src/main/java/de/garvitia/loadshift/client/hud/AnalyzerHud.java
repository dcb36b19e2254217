/*
 * Draws a translucent top-left box of five text lines built from the frame analyzer's snapshot and
 * the governor's state. It draws only while visible and once the snapshot has samples. register
 * sets the starting visibility, adds the element to the HUD and binds a key whose clicks flip
 * visibility at the end of each client tick. The extract call rebuilds the cached lines, their
 * colour and the box width only when the snapshot object or a governor string changes, then draws
 * from those fields. statusText gives the config screen a one-line summary.
 */
package de.garvitia.loadshift.client.hud;

import de.garvitia.loadshift.analyze.Analyzer;
import de.garvitia.loadshift.analyze.Diagnosis;
import de.garvitia.loadshift.analyze.Recommendations;
import de.garvitia.loadshift.client.analyze.FrameHook;
import de.garvitia.loadshift.client.balance.Governor;
import de.garvitia.loadshift.config.LoadShiftConfig;

import java.util.Locale;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.keymapping.v1.KeyMappingHelper;
import net.fabricmc.fabric.api.client.rendering.v1.hud.HudElement;
import net.fabricmc.fabric.api.client.rendering.v1.hud.HudElementRegistry;
import net.minecraft.client.DeltaTracker;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.resources.Identifier;

/**
 * Debug overlay showing the analyzer's snapshot and the governor's state. The formatted lines are
 * cached and rebuilt only when the snapshot, the governor's last action or its diagnostics change.
 * A key mapping toggles its visibility.
 */
public final class AnalyzerHud implements HudElement {
	private static final Identifier ID = Identifier.fromNamespaceAndPath("loadshift", "analyzer_hud");

	private static final int MARGIN = 4;
	private static final int LINE = 10;
	private static final int COLOR_HEADER = 0xFFA0FFA0;
	private static final int COLOR_TEXT = 0xFFE0E0E0;
	private static final int COLOR_BG = 0x98000000;

	private static final int COLOR_GPU = 0xFFFF7050;
	private static final int COLOR_CPU = 0xFF50C0FF;
	private static final int COLOR_OK = 0xFF80FF80;
	private static final int COLOR_WARN = 0xFFFFD040;

	/**
	 * Written by register and the tick handler, read by the render callback.
	 */
	private static volatile boolean visible;

	private static KeyMapping toggleKey;

	/** Snapshot, governor action and governor diagnostics the cached lines were built from. */
	private Analyzer.Snapshot cachedFor;
	private String lastGovAction;
	private String lastGovDiag = "";

	private final String[] lines = new String[5];
	private int diagColor;
	private int boxWidth;

	private AnalyzerHud() {
	}

	public static void register(boolean visibleByDefault) {
		visible = visibleByDefault;
		HudElementRegistry.addLast(ID, new AnalyzerHud());

		toggleKey = KeyMappingHelper.registerKeyMapping(new KeyMapping(
				"key.loadshift.toggle_hud",
				65, // GLFW key code for A
				KeyMapping.Category.MISC));
		ClientTickEvents.END_CLIENT_TICK.register(client -> {
			// Drains every queued click, so two presses within one tick flip twice and leave
			// visibility unchanged.
			while (toggleKey.consumeClick()) {
				visible = !visible;
			}
		});
	}

	@Override
	public void extractRenderState(GuiGraphicsExtractor g, DeltaTracker deltaTracker) {
		if (!visible) return;
		Minecraft mc = Minecraft.getInstance();
		if (mc.font == null) return;

		Analyzer.Snapshot snap = FrameHook.ANALYZER.snapshot();
		// With no samples yet, nothing is drawn, not even the box.
		if (snap.samples() == 0) return;

		Font font = mc.font;
		String govAction = Governor.INSTANCE.lastAction();
		String govDiag = Governor.INSTANCE.diagnostics();
		// The snapshot is compared by reference, so any new snapshot object forces a rebuild. The
		// first call always rebuilds because cachedFor starts null and lastGovAction starts null.
		if (snap != cachedFor
				|| !govAction.equals(lastGovAction)
				|| !govDiag.equals(lastGovDiag)) {
			rebuild(snap, govAction, govDiag, font);
		}

		// Five lines at 10 px plus 4 px of padding above and below give a 58 px tall box.
		int boxHeight = lines.length * LINE + 8;
		g.fill(MARGIN, MARGIN, MARGIN + boxWidth, MARGIN + boxHeight, COLOR_BG);
		for (int i = 0; i < lines.length; i++) {
			int color = i == 0 ? COLOR_HEADER : i == 2 ? diagColor : COLOR_TEXT;
			g.text(font, lines[i], MARGIN + 4, MARGIN + 4 + i * LINE, color);
		}
	}

	/** Reformat every line from the given snapshot. Runs only when something changed. */
	private void rebuild(Analyzer.Snapshot snap, String govAction, String govDiag, Font font) {
		cachedFor = snap;
		lastGovAction = govAction;
		lastGovDiag = govDiag;

		lines[0] = String.format(Locale.ROOT, "[LoadShift] %d FPS | frame p50 %.2fms p99 %.2fms",
				Math.round(snap.fps()), snap.p50FrameMs(), snap.p99FrameMs());
		// processCpuPct is divided by 100 so pct can scale it back, for example 37.5 becomes 0.375
		// and prints "38%". A negative value still shows as n/a.
		lines[1] = String.format(Locale.ROOT, "CPU(RT) %.0f%% | CPU(Sys) %s | Wait %s",
				snap.cpuShare() * 100.0, pct(snap.processCpuPct() / 100.0), pct(snap.surfaceWaitShare()));
		lines[2] = String.format(Locale.ROOT, "GPU window %s | GC %s | %s",
				pct(snap.gpuShare()), pct(snap.gcShare()), snap.diagnosis().display());
		// While sampling, the snapshot's detail text replaces the recommendation.
		lines[3] = snap.diagnosis() == Diagnosis.SAMPLING
				? snap.detail() : Recommendations.primary(snap.diagnosis());

		LoadShiftConfig cfg = Governor.INSTANCE.config();
		// Without a config, the state shows "?" and the target shows 0.
		lines[4] = String.format(Locale.ROOT, "%s | target %d FPS | %s | %s",
				cfg == null ? "?" : cfg.enabled ? "on" : "off", cfg == null ? 0 : cfg.targetFps,
				govAction, govDiag);
		diagColor = switch (snap.diagnosis()) {
			case GPU_BOUND -> COLOR_GPU;
			case CPU_RENDER_BOUND -> COLOR_CPU;
			case SAMPLING, UNCERTAIN -> COLOR_WARN;
			default -> COLOR_OK;
		};

		int w = 0;
		for (String line : lines) {
			w = Math.max(w, font.width(line));
		}
		// Adds 4 px on each side, matching the text's x offset of MARGIN + 4.
		boxWidth = w + 8;
	}

	/** Compact status line reused by the config screen's live readout. */
	public static String statusText() {
		Analyzer.Snapshot snap = FrameHook.ANALYZER.snapshot();
		return String.format(Locale.ROOT, "%d FPS | GPU window %s | CPU(RT) %.0f%% | %s",
				Math.round(snap.fps()),
				snap.gpuShare() < 0 ? "n/a" : String.format("%.0f%%", snap.gpuShare() * 100.0),
				snap.cpuShare() * 100.0,
				snap.diagnosis().display());
	}

	/**
	 * A negative share means unavailable. Otherwise, for example, 0.254 prints "25%".
	 */
	private static String pct(double share) {
		return share >= 0 ? String.format(Locale.ROOT, "%.0f%%", share * 100.0) : "n/a";
	}
}
