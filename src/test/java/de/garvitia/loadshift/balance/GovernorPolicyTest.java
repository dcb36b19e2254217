/*
 * Exercises GovernorPolicy.decide on a fixed set of knobs, checking which knob it picks and to
 * what value for each phase, FPS and diagnosis. Target 120 and band 10 are used throughout. The
 * tests build lists with knobs() and replace entries by index, so list order is part of the setup.
 */
package de.garvitia.loadshift.balance;

import static de.garvitia.loadshift.balance.GovernorPolicy.Domain.CPU;
import static de.garvitia.loadshift.balance.GovernorPolicy.Domain.GPU;
import static de.garvitia.loadshift.balance.GovernorPolicy.Phase.HOLDING;
import static de.garvitia.loadshift.balance.GovernorPolicy.Phase.MAXIMIZING;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.garvitia.loadshift.analyze.Diagnosis;
import de.garvitia.loadshift.balance.GovernorPolicy.Decision;
import de.garvitia.loadshift.balance.GovernorPolicy.Input;
import de.garvitia.loadshift.balance.GovernorPolicy.KnobView;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

class GovernorPolicyTest {
    /**
     * Builds a knob with minimum 0 and step 1, and its domain and idle-only flag steer when the
     * policy may lower or raise it.
     */
    static KnobView knob(String id, double value, double max, GovernorPolicy.Domain d, boolean idleOnly) {
        return new KnobView(id, value, 0, max, 1, true, d, idleOnly);
    }

    /**
     * Index positions matter, because tests replace 1 (entityDistance), 3 (renderDistance), 7
     * (shader:opt:b) and 9 (fpsCap). The cap runs from 10 to 260 in steps of 10 and starts at 120.
     */
    static List<KnobView> knobs() {
        return new ArrayList<>(List.of(
                knob("particles", 2, 2, CPU, false), knob("entityDistance", 3, 5, CPU, false),
                knob("clouds", 2, 2, GPU, false), knob("renderDistance", 12, 32, GPU, true),
                knob("improvedTransparency", 0, 1, GPU, true), knob("cutoutLeaves", 1, 1, GPU, true),
                knob("biomeBlend", 2, 7, CPU, true), knob("shader:opt:b", 1, 2, GPU, true),
                knob("shader:profile", 0, 2, GPU, true),
                new KnobView("fpsCap", 120, 10, 260, 10, false, CPU, false)));
    }

    /**
     * Fills both share-like values with 0.5, and tests that need a particular side build Input
     * directly.
     */
    static Input in(double fps, Diagnosis d, boolean moving, boolean lod) {
        return new Input(fps, d, false, 0.5, 0.5, moving, lod);
    }

    /**
     * Decides in the holding phase with target 120 and band 10.
     */
    static Decision hold(Input in, List<KnobView> knobs) {
        return GovernorPolicy.decide(in, 120, 10, knobs, HOLDING);
    }

    @Test
    void maximizingRaisesShadersThenTheChainToMaximum() {
        List<KnobView> k = knobs();
        k.add(knob("shaders", 0, 1, GPU, true));
        // In the maximizing phase a shaders knob, when present, is raised first. Without it,
        // entityDistance jumps straight to its maximum of 5 in a single decision.
        assertEquals("shaders", GovernorPolicy.decide(in(60, Diagnosis.GPU_BOUND, false, false), 120, 10, k, MAXIMIZING).knobId());
        k.remove(k.size() - 1);
        Decision d = GovernorPolicy.decide(in(60, Diagnosis.GPU_BOUND, false, false), 120, 10, k, MAXIMIZING);
        assertEquals("entityDistance", d.knobId());
        assertEquals(5, d.newValue());
        k.set(1, knob("entityDistance", 5, 5, CPU, false));
        // Once entityDistance is at 5 the maximizing call is a no-op, and 0 FPS is reported as no
        // data.
        assertTrue(GovernorPolicy.decide(in(60, Diagnosis.GPU_BOUND, false, false), 120, 10, k, MAXIMIZING).isNoop());
        assertEquals("No data yet", GovernorPolicy.decide(in(0, Diagnosis.GPU_BOUND, false, false), 120, 10, k, HOLDING).reason());
    }

    @Test
    void belowTheBandLowersInDiagnosisOrder() {
        List<KnobView> k = knobs();
        // A cap of 60 below the 120 target is raised to the target before any quality knob is
        // touched.
        k.set(9, new KnobView("fpsCap", 60, 10, 260, 10, false, CPU, false));
        Decision cap = hold(in(60, Diagnosis.GPU_BOUND, false, false), k);
        assertEquals("fpsCap", cap.knobId());
        assertEquals(120, cap.newValue());
        k = knobs();
        // GPU: transparency (at min), shader options (profile first, at min), render distance x2, x3 far below
        Decision gpu = hold(in(50, Diagnosis.GPU_BOUND, false, false), k);
        // Transparency and the profile are already at 0, so the first GPU knob that can still be
        // lowered is shader:opt:b.
        assertEquals("shader:opt:b", gpu.knobId());
        k.set(7, knob("shader:opt:b", 0, 2, GPU, true));
        // With that option also at 0, render distance goes next. At 50 of 120 FPS, three steps of
        // 2 take it from 12 to 6, while 100 FPS takes one step, from 12 to 10.
        Decision rd = hold(in(50, Diagnosis.GPU_BOUND, false, false), k);
        assertEquals(List.of("renderDistance", 6.0), List.of(rd.knobId(), rd.newValue()));
        assertEquals(8, hold(in(80, Diagnosis.GPU_BOUND, false, false), k).newValue()); // 80/120 -> x2
        assertEquals(10, hold(in(100, Diagnosis.GPU_BOUND, false, false), k).newValue());
        assertEquals("renderDistance", hold(in(50, Diagnosis.GPU_BOUND, false, true), knobs()).knobId()); // LOD mod: first
        // CPU_RENDER_BOUND picks entityDistance ahead of particles, and UNCERTAIN at 100 FPS picks
        // clouds.
        assertEquals("entityDistance", hold(in(100, Diagnosis.CPU_RENDER_BOUND, false, false), k).knobId());
        assertEquals("clouds", hold(in(100, Diagnosis.UNCERTAIN, false, false), k).knobId());
        // a knob learned to bring little goes last
        k.set(1, new KnobView("entityDistance", 3, 0, 5, 1, true, CPU, false, false, true));
        assertEquals("particles", hold(in(100, Diagnosis.CPU_RENDER_BOUND, false, false), k).knobId());
    }

    @Test
    void capChunksStutterAndAboveTheBand() {
        List<KnobView> k = knobs();
        // An FPS cap diagnosis changes nothing, and chunk-generation lag lowers render distance at
        // 80 FPS but not at 90.
        assertTrue(hold(in(100, Diagnosis.FPS_CAPPED, false, false), k).isNoop());
        assertTrue(hold(in(90, Diagnosis.CHUNK_GEN_BOUND, false, false), k).isNoop());
        assertEquals("renderDistance", hold(in(80, Diagnosis.CHUNK_GEN_BOUND, false, false), k).knobId());
        // median in the band, 1 % lows far below: stutter-only takes single steps, GC stutter changes nothing
        Input stutter = new Input(120, Diagnosis.UNCERTAIN, false, 0.5, 0.5, false, false, 20, 0.5);
        // The median of 120 is in the band, but lows of 20 pull the effective FPS to 40, so a
        // single step is taken: clouds from 2 to 1.
        assertEquals(40, GovernorPolicy.effectiveFps(stutter));
        Decision d = hold(stutter, k);
        assertEquals(List.of("clouds", 1.0), List.of(d.knobId(), d.newValue()));
        // The same stutter diagnosed as GC changes nothing.
        assertTrue(hold(new Input(120, Diagnosis.GC_BOUND, false, 0.5, 0.5, false, false, 20, 0.5), k).isNoop());
        k.set(9, new KnobView("fpsCap", 260, 10, 260, 10, false, CPU, false));
        // With the cap at its 260 maximum and FPS at 200, above the band, the cap is brought down
        // to the 120 target.
        Decision above = hold(in(200, Diagnosis.UNCERTAIN, false, false), k);
        assertEquals(List.of("fpsCap", 120.0), List.of(above.knobId(), above.newValue()));
        assertEquals(9, GovernorPolicy.lowerBand(10, 5));
    }

    @Test
    void inTheBandRaisesOnlyWhileMovingOnTheSideWithHeadroom() {
        List<KnobView> k = knobs();
        // In the band without movement nothing is raised.
        assertTrue(hold(in(120, Diagnosis.UNCERTAIN, false, false), k).isNoop());
        // While moving, the two share values pick the side. 0.9/0.3 raises the CPU knob
        // entityDistance by one step, and 0.3/0.9 raises the GPU knob renderDistance.
        Decision cpuSide = hold(new Input(120, Diagnosis.UNCERTAIN, false, 0.9, 0.3, true, false), k);
        assertEquals(List.of("entityDistance", 4.0), List.of(cpuSide.knobId(), cpuSide.newValue()));
        Decision gpuSide = hold(new Input(120, Diagnosis.UNCERTAIN, false, 0.3, 0.9, true, false), k);
        assertEquals(List.of("renderDistance", 14.0), List.of(gpuSide.knobId(), gpuSide.newValue())); // idle-only: 2 steps
        // The extra true flag makes renderDistance get passed over, so improvedTransparency is
        // raised instead. Lows of 60, or a chunk-generation diagnosis, block any raise.
        k.set(3, new KnobView("renderDistance", 12, 0, 32, 1, true, GPU, true, true));
        assertEquals("improvedTransparency", hold(new Input(120, Diagnosis.UNCERTAIN, false, 0.3, 0.9, true, false), k).knobId());
        assertTrue(hold(new Input(120, Diagnosis.UNCERTAIN, false, 0.3, 0.9, true, false, 60, 0.5), k).isNoop());
        assertTrue(hold(in(120, Diagnosis.CHUNK_GEN_BOUND, true, false), k).isNoop());
    }
}
