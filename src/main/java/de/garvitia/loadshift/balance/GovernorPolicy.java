package de.garvitia.loadshift.balance;

import de.garvitia.loadshift.analyze.Diagnosis;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

/**
 * Pure decision function of the load balancer (no MC/GL dependency, unit testable).
 *
 * <h2>Phases</h2>
 * <ul>
 *   <li>{@link Phase#MAXIMIZING}: quality settings are raised straight to their
 *       maximum, one knob per decision. The shader profile comes first, then the
 *       chain distance -> particles -> shadows -> weather -> clouds -> shaders.
 *       Render distance is not part of this chain.</li>
 *   <li>{@link Phase#HOLDING}: inside the band [target - hysteresis, target + hysteresis]
 *       load may be shifted between CPU and GPU while moving. Falling below the band
 *       (incl. effective stutter FPS) triggers a step down; above the band only the
 *       FPS cap is adjusted.</li>
 * </ul>
 *
 * <h2>Stutter guard</h2>
 * Median FPS alone hides stalls. When enabled, the effective FPS is the lower of the
 * median and the 1 percent low divided by the minimum low-to-target ratio.
 */
public final class GovernorPolicy {

    /**
     * Share at or above this counts as saturated in balance.
     */
    public static final double SATURATED = 0.85;
    public static final double BAND = 0.05;
    /**
     * Below this fraction of the target, chunk building no longer waits and render distance is
     * lowered.
     */
    public static final double DESPERATE_FACTOR = 0.7;
    /**
     * Multiplier on the stutter limit that 1% lows must clear before in-band raises.
     */
    static final double LOW_FPS_RAISE_MARGIN = 1.15;

    /** Control phase: ramping up to maximum quality or holding the target. */
    public enum Phase { MAXIMIZING, HOLDING }

    public enum Domain { CPU, GPU }

    /** Uniform view of a knob (vanilla option or shader slider). */
    public record KnobView(String id, double value, double min, double max, double step,
                           boolean quality, Domain domain, boolean idleRaiseOnly,
                           boolean raiseBlocked, boolean lowImpact) {

        public KnobView(String id, double value, double min, double max, double step,
                        boolean quality, Domain domain, boolean idleRaiseOnly,
                        boolean raiseBlocked) {
            this(id, value, min, max, step, quality, domain, idleRaiseOnly,
                    raiseBlocked, false);
        }

        public KnobView(String id, double value, double min, double max, double step,
                        boolean quality, Domain domain, boolean idleRaiseOnly) {
            this(id, value, min, max, step, quality, domain, idleRaiseOnly, false, false);
        }

        /**
         * The 1e-9 tolerance keeps float rounding from leaving a knob one step short of max.
         */
        public boolean canRaise() { return value < max - 1e-9; }

        /**
         * Same tolerance at the lower edge.
         */
        public boolean canLower() { return value > min + 1e-9; }

        public boolean isShader() { return id.startsWith("shader:"); }
    }

    public record Decision(String knobId, double newValue, double oldValue, String reason) {

        /**
         * Any decision with a null knobId counts as a no-op, not just this instance.
         */
        public static final Decision NOOP = new Decision(null, 0, 0, "");

        public boolean isNoop() { return knobId == null; }
    }

    /** {@code minLowFpsRatio <= 0} turns off the stutter guard. */
    public record Input(double fps, Diagnosis diagnosis, boolean vsyncCapped,
                        double gpuShare, double cpuShare, boolean movingRecent,
                        boolean distanceLodMods, double lowFps, double minLowFpsRatio) {

        public Input(double fps, Diagnosis diagnosis, boolean vsyncCapped,
                     double gpuShare, double cpuShare, boolean movingRecent,
                     boolean distanceLodMods) {
            // NaN lowFps and ratio 0 leave the stutter guard off.
            this(fps, diagnosis, vsyncCapped, gpuShare, cpuShare, movingRecent,
                    distanceLodMods, Double.NaN, 0.0);
        }

        boolean stutterGuard() {
            // A NaN or non-positive lowFps, or a ratio <= 0, turns the guard off, so effectiveFps
            // never divides by zero.
            return minLowFpsRatio > 0.0 && !Double.isNaN(lowFps) && lowFps > 0.0;
        }
    }

    /** Effective FPS including the stutter guard. */
    public static double effectiveFps(Input in) {
        if (!in.stutterGuard()) return in.fps();
        // Example: fps 60, lowFps 20, ratio 0.5 give min(60, 40) = 40. The guard check ensures the
        // ratio is positive here.
        return Math.min(in.fps(), in.lowFps() / in.minLowFpsRatio());
    }

    /** Lower band edge: hysteresis = max(1 fps, target * percent). */
    public static double lowerBand(double targetFps, double hysteresisPercent) {
        // Must match the band computed in hold. Example: target 60 at 5% gives 57; target 10 at 5%
        // gives 0.5, raised to the 1 fps floor, so 9.
        return targetFps - Math.max(1.0, targetFps * hysteresisPercent / 100.0);
    }

    /**
     * Upward order while maximizing (after the shader profile). Render distance is
     * not part of it.
     */
    static final String[] MAXIMIZE_ORDER = {
            "entityDistance", "particles", "entityShadows", "weather", "clouds", "shaders"
    };

    public static Decision decide(Input in, double targetFps, double hysteresisPercent,
                                  List<KnobView> knobs, Phase phase) {
        // Without FPS data, no phase logic runs.
        if (in.fps() <= 0) return new Decision(null, 0, 0, "No data yet");

        if (phase == Phase.MAXIMIZING) {
            return maximize(in, targetFps, knobs);
        }
        return hold(in, targetFps, hysteresisPercent, knobs);
    }

    /** Maximize phase: step every setting up in defined order. */
    private static Decision maximize(Input in, double targetFps, List<KnobView> knobs) {
        // The shader profile goes to its maximum before anything else.
        KnobView shaders = find(knobs, "shaders");
        // The shader profile jumps straight to its max in a single decision.
        if (shaders != null && shaders.quality() && shaders.canRaise()) {
            return new Decision("shaders", shaders.max(), shaders.value(),
                    String.format(Locale.ROOT, "Maximizing: shaders on (target %.0f FPS)", targetFps));
        }
        for (String id : MAXIMIZE_ORDER) {
            KnobView k = find(knobs, id);
            // Idle-raise-only knobs are never pushed to max here. They are raised only in balance.
            if (k != null && k.quality() && k.canRaise() && !k.idleRaiseOnly()) {
                return new Decision(id, k.max(), k.value(),
                        String.format(Locale.ROOT,
                                "Maximizing: %s to %.2f (target %.0f FPS)",
                                id, k.max(), targetFps));
            }
        }
        return new Decision(null, 0, 0, String.format(Locale.ROOT,
                "All enabled settings at maximum (RD/shader profile follow when a menu is open) - target %.0f FPS",
                targetFps));
    }

    /** Hold phase: lower below the band, cap above it, rebalance inside it. */
    private static Decision hold(Input in, double targetFps, double hysteresisPercent,
                                 List<KnobView> knobs) {
        double hysteresis = Math.max(1.0, targetFps * hysteresisPercent / 100.0);
        double lower = targetFps - hysteresis;
        double upper = targetFps + hysteresis;

        KnobView cap = find(knobs, "fpsCap");
        double eff = effectiveFps(in);
        // Stutter-only means the median is still in or above the band and only the 1% low pulls
        // the effective FPS below it. Example: target 60 with 5% hysteresis gives lower 57; fps
        // 60, lowFps 24 and ratio 0.5 give eff 48, so this is true.
        boolean stutterOnly = in.fps() >= lower && eff < lower; // only the 1% low is sick
        if (eff < lower) {
            // A real FPS drop with a cap below target: raise the cap first.
            if (!stutterOnly && cap != null && !cap.quality()
                    && cap.value() < targetFps && cap.canRaise()) {
                // The cap never goes above its own max, even when the target does.
                double newCap = Math.min(targetFps, cap.max());
                return new Decision("fpsCap", newCap, cap.value(),
                        String.format(Locale.ROOT, "%.0f < target %.0f - FPS cap below target, cap raised",
                                in.fps(), targetFps));
            }
            // Chunk building: wait, unless FPS falls below the emergency ratio of
            // the target - then render distance is lowered.
            if (in.diagnosis() == Diagnosis.CHUNK_GEN_BOUND) {
                KnobView rd = find(knobs, "renderDistance");
                // Compares the raw median. Example: target 60 lowers render distance only below 42
                // FPS.
                if (in.fps() < targetFps * DESPERATE_FACTOR
                        && rd != null && rd.quality() && rd.canLower()) {
                    return lower(rd, in, targetFps, "chunk building, FPS crisis", false);
                }
                return new Decision(null, 0, 0, String.format(Locale.ROOT,
                        "Chunks are being built (%.0f FPS) - waiting instead of lowering quality",
                        in.fps()));
            }
            if (stutterOnly) {
                // A GC-bound stall with a healthy median produces no knob change.
                if (in.diagnosis() == Diagnosis.GC_BOUND) {
                    return new Decision(null, 0, 0, String.format(Locale.ROOT,
                            "Stutter from garbage collection (1%% low %.0f FPS) - settings won't help",
                            in.lowFps()));
                }
                // stutter despite a correct median -> still lower quality.
            }
            if (!stutterOnly && in.diagnosis() == Diagnosis.FPS_CAPPED) {
                return new Decision(null, 0, 0, String.format(Locale.ROOT,
                        "%.0f FPS limited by the FPS cap (below target %.0f) - lowering quality would not help",
                        in.fps(), targetFps));
            }
            return underTarget(in, targetFps, knobs, stutterOnly);
        }
        // The upper edge is checked against the median, not the effective FPS. Stutter below the
        // band has already been handled above.
        if (in.fps() > upper) {
            // Above target: the FPS cap is set to the target, quality stays.
            if (cap != null && !cap.quality() && cap.value() > targetFps && cap.canLower()) {
                // Clamped into [min, max] in case the target lies outside the cap's range.
                double newCap = Math.max(cap.min(), Math.min(targetFps, cap.max()));
                return new Decision("fpsCap", newCap, cap.value(),
                        String.format(Locale.ROOT,
                                "%.0f > target %.0f - FPS cap set to target (quality stays at maximum)",
                                in.fps(), targetFps));
            }
            return new Decision(null, 0, 0, String.format(Locale.ROOT,
                    "Above target (%.0f FPS), cap at target - frame pacing settles", in.fps()));
        }
        // Inside band: shift load between CPU and GPU.
        return balance(in, targetFps, knobs);
    }

    /**
     * Under target: lower the first lowerable knob in a diagnosis-specific order,
     * with a larger step when far below target.
     */
    private static Decision underTarget(Input in, double targetFps, List<KnobView> knobs,
                                        boolean stutterOnly) {
        Diagnosis d = in.diagnosis();
        List<KnobView> order = new ArrayList<>();
        // The diagnosis must not be null here: a switch on a null enum throws
        // NullPointerException.
        switch (d) {
            case GPU_BOUND -> {
                // Render distance goes first only with distance LOD mods present,
                // otherwise after transparency and shader settings.
                if (in.distanceLodMods()) addExisting(order, knobs, "renderDistance");
                addExisting(order, knobs, "improvedTransparency");
                // The plain "shaders" id does not start with "shader:", so it is never added twice
                // through this list.
                order.addAll(shaderKnobsSorted(knobs));
                if (!in.distanceLodMods()) addExisting(order, knobs, "renderDistance");
                addExisting(order, knobs, "clouds");
                addExisting(order, knobs, "cloudRange");
                addExisting(order, knobs, "cutoutLeaves");
                addExisting(order, knobs, "weather");
                addExisting(order, knobs, "entityShadows");
                addExisting(order, knobs, "particles");
                addExisting(order, knobs, "entityDistance");
                addExisting(order, knobs, "shaders");
            }
            case CPU_RENDER_BOUND -> {
                // CPU-bound: CPU-heavy settings first, culprit first.
                addExisting(order, knobs, "entityDistance");
                addExisting(order, knobs, "particles");
                addExisting(order, knobs, "entityShadows");
                addExisting(order, knobs, "weather");
                addExisting(order, knobs, "renderDistance");
                addExisting(order, knobs, "biomeBlend");
                addExisting(order, knobs, "ambientOcclusion");
                addExisting(order, knobs, "clouds");
                addExisting(order, knobs, "shaders");
            }
            default -> {
                // Unknown bottleneck: cheap visual losses first, render distance last.
                addExisting(order, knobs, "clouds");
                addExisting(order, knobs, "particles");
                addExisting(order, knobs, "entityDistance");
                addExisting(order, knobs, "entityShadows");
                addExisting(order, knobs, "weather");
                addExisting(order, knobs, "cloudRange");
                addExisting(order, knobs, "improvedTransparency");
                addExisting(order, knobs, "cutoutLeaves");
                order.addAll(shaderKnobsSorted(knobs));
                addExisting(order, knobs, "biomeBlend");
                addExisting(order, knobs, "ambientOcclusion");
                addExisting(order, knobs, "renderDistance");
                addExisting(order, knobs, "shaders");
            }
        }
        // Low-impact knobs move to the end; the sort is stable, so the order
        // within each group stays.
        order.sort(Comparator.comparingInt(k -> k.lowImpact() ? 1 : 0));
        // Only the first lowerable quality knob is changed per decision.
        for (KnobView k : order) {
            if (k.quality() && k.canLower()) {
                return lower(k, in, targetFps, d.toString(), stutterOnly);
            }
        }
        return new Decision(null, 0, 0, String.format(Locale.ROOT,
                "Target %.0f unreachable in this scene - all knobs at minimum", targetFps));
    }

    /**
     * Lowers one knob. The step multiplier depends on the effective FPS ratio to
     * the target (see {@link #stepMultiplier}); stutter-only drops use a single step.
     */
    private static Decision lower(KnobView k, Input in, double targetFps, String why,
                                  boolean stutterOnly) {
        // Uses the effective FPS, not the median. Example: target 60, eff 25 gives a ratio of
        // about 0.42 and a 3x step. Stutter-only drops always take a single step.
        int mult = stutterOnly ? 1 : stepMultiplier(effectiveFps(in) / targetFps);
        // render distance drops two levels per step
        double step = k.step() * mult * ("renderDistance".equals(k.id()) ? 2 : 1);
        double newValue = Math.max(k.min(), k.value() - step);
        // Compares the actual drop with one unmultiplied step, including the render-distance
        // doubling, so the "xN" note appears only when clamping at min did not swallow the extra
        // steps. Example: step 1, mult 3, value 2, min 0 gives newValue 0 and a drop of 2 > 1, so
        // the note appears; from value 1 the drop is 1 and it does not.
        boolean multiStep = k.value() - newValue > (step / mult) + 1e-9;
        String situation = stutterOnly
                ? String.format(Locale.ROOT, "stutter: 1%% low %.0f FPS < limit %.0f",
                        in.lowFps(), targetFps * in.minLowFpsRatio())
                : String.format(Locale.ROOT, "%.0f < target %.0f", in.fps(), targetFps);
        return new Decision(k.id(), newValue, k.value(),
                String.format(Locale.ROOT, "%s (%s) - lowering %s%s",
                        situation, why, k.id(), multiStep ? " (x" + mult + " step, far below target)" : ""));
    }

    /** FPS ratio to the target -> multiplier: <0.5 -> 3x, <0.75 -> 2x, else 1x. */
    static int stepMultiplier(double ratio) {
        if (ratio < 0.5) return 3;
        if (ratio < 0.75) return 2;
        return 1;
    }

    /**
     * In-band rebalancing: raises quality on the side that is not saturated,
     * only while moving and with enough distance to the stutter limit.
     */
    private static Decision balance(Input in, double targetFps, List<KnobView> knobs) {
        if (!in.movingRecent()) {
            return new Decision(null, 0, 0, String.format(Locale.ROOT,
                    "In target band (%.0f/%.0f FPS) - idle: no raises without movement calibration (otherwise drops when moving)",
                    in.fps(), targetFps));
        }
        // Raises need 1% lows at least 15% above the stutter limit. Example: target 60 and ratio
        // 0.5 give a limit of 30, so raises need lowFps >= 34.5.
        if (in.stutterGuard() && in.lowFps() < targetFps * in.minLowFpsRatio()
                * LOW_FPS_RAISE_MARGIN) {
            return new Decision(null, 0, 0, String.format(Locale.ROOT,
                    "In target band, but 1%% lows (%.0f FPS) too close to the stutter limit - no raises",
                    in.lowFps()));
        }
        if (in.diagnosis() == Diagnosis.CHUNK_GEN_BOUND) {
            return new Decision(null, 0, 0,
                    "In target band, chunks are being built - no raises until done");
        }

        boolean cpuSaturated = in.cpuShare() >= SATURATED;
        // A negative gpuShare means unknown. An unknown GPU is never saturated and has zero
        // headroom.
        boolean gpuKnown = in.gpuShare() >= 0;
        boolean gpuSaturated = gpuKnown && in.gpuShare() >= SATURATED;

        // If no GPU knob can rise, this falls through to the final message, since the later blocks
        // need the opposite saturation state.
        if (cpuSaturated && !gpuSaturated) {
            Decision dec = raiseDomain(knobs, Domain.GPU, in, targetFps,
                    "CPU saturated, GPU has headroom - raising GPU quality");
            if (!dec.isNoop()) return dec;
        }
        if (gpuSaturated && !cpuSaturated) {
            Decision dec = raiseDomain(knobs, Domain.CPU, in, targetFps,
                    "GPU saturated, CPU has headroom - raising CPU quality");
            if (!dec.isNoop()) return dec;
        }
        if (!cpuSaturated && !gpuSaturated) {
            // Neither side saturated: the side with more headroom is tried first.
            boolean preferCpu = cpuHeadroom(in) >= gpuHeadroom(in);
            for (Domain domain : new Domain[]{preferCpu ? Domain.CPU : Domain.GPU,
                    preferCpu ? Domain.GPU : Domain.CPU}) {
                Decision dec = raiseDomain(knobs, domain, in, targetFps, "In target band - balancing load");
                if (!dec.isNoop()) return dec;
            }
        }
        return new Decision(null, 0, 0, String.format(Locale.ROOT,
                "Target %.0f reached - CPU %.0f%% / GPU %s saturated at target (balanced)",
                targetFps, in.cpuShare() * 100.0,
                gpuKnown ? String.format(Locale.ROOT, "%.0f%%", in.gpuShare() * 100.0) : "?"));
    }

    /** First raisable quality knob of the domain, one step up. */
    private static Decision raiseDomain(List<KnobView> knobs, Domain domain, Input in,
                                        double targetFps, String why) {
        // List order decides priority: the first matching knob in the caller's list wins.
        for (KnobView k : knobs) {
            if (k.domain() == domain && k.quality() && k.canRaise() && !k.raiseBlocked()) {
                // idle-raise-only knobs move two steps at once
                double step = k.step() * (k.idleRaiseOnly() ? 2.0 : 1.0);
                double newValue = Math.min(k.max(), k.value() + step);
                return new Decision(k.id(), newValue, k.value(), String.format(Locale.ROOT,
                        "%.0f FPS at target %.0f - %s (CPU %.0f%% / GPU %s) -> %s %.2f->%.2f",
                        in.fps(), targetFps, why, in.cpuShare() * 100.0,
                        in.gpuShare() >= 0 ? String.format(Locale.ROOT, "%.0f%%", in.gpuShare() * 100.0) : "?",
                        k.id(), k.value(), newValue));
            }
        }
        return Decision.NOOP;
    }

    private static double cpuHeadroom(Input in) {
        return 1.0 - clamp01(in.cpuShare());
    }

    private static double gpuHeadroom(Input in) {
        return in.gpuShare() < 0 ? 0.0 : 1.0 - clamp01(in.gpuShare());
    }

    private static double clamp01(double v) {
        return Math.min(1.0, Math.max(0.0, v));
    }

    /**
     * With duplicate ids, the first entry wins.
     */
    private static KnobView find(List<KnobView> knobs, String id) {
        for (KnobView k : knobs) {
            if (k.id().equals(id)) return k;
        }
        return null;
    }

    private static void addExisting(List<KnobView> order, List<KnobView> knobs, String id) {
        KnobView k = find(knobs, id);
        if (k != null) order.add(k);
    }

    /**
     * Shader knobs, with "shader:profile" first and the rest sorted by id.
     */
    static List<KnobView> shaderKnobsSorted(List<KnobView> knobs) {
        List<KnobView> shader = new ArrayList<>();
        for (KnobView k : knobs) {
            if (k.isShader()) {
                shader.add(k);
            }
        }
        // The profile sorts first. The remaining shader knobs sort by id, so the lowering order is
        // deterministic.
        shader.sort(Comparator
                .comparing((KnobView k) -> k.id().equals("shader:profile") ? 0 : 1)
                .thenComparing(KnobView::id));
        return shader;
    }
}
