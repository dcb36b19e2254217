package de.garvitia.loadshift.analyze;

/**
 * Decides which diagnosis class a window of samples points to.
 *
 * All shares are relative values as a share of frame time; GPU and CPU
 * shares can overlap and together exceed 100 %. Pure function - thus
 * unit-testable and explainable (every diagnosis carries a one-sentence
 * reason).
 *
 * Check order:
 * <ul>
 *   <li>fewer than {@value #MIN_SAMPLES} samples -> `SAMPLING`</li>
 *   <li>no reliable GPU signal -> `UNCERTAIN`</li>
 *   <li>GC share >= {@value #GC_THRESHOLD} -> `GC_BOUND`</li>
 *   <li>chunk backlog >= {@value #CHUNK_QUEUE_THRESHOLD} AND spike ratio >=
 *       {@value #STUTTER_RATIO_THRESHOLD} (P99/P50 in the window) ->
 *       `CHUNK_GEN_BOUND`</li>
 *   <li>limiter share >= {@value #LIMITER_THRESHOLD} -> `FPS_CAPPED`</li>
 *   <li>surface wait share > {@value #SURFACE_WAIT_THRESHOLD} ->
 *       VSync on: `VSYNC_CAPPED`, off: `GPU_BOUND`</li>
 *   <li>both shares >= 75 % -> `UNCERTAIN` (overlapping)</li>
 *   <li>GPU window >= 0.85 and more than 0.10 above CPU -> `GPU_BOUND`</li>
 *   <li>CPU share >= 0.85 and more than 0.10 above GPU window -> `CPU_RENDER_BOUND`</li>
 *   <li>otherwise -> `UNCERTAIN`</li>
 * </ul>
 */
public final class Classifier {

    /** Samples (frames) below which the read is still considered "sampling". */
    public static final int MIN_SAMPLES = 60;

    /** Minimum GPU validity to even use the GPU signal. */
    public static final double GPU_VALIDITY_THRESHOLD = 0.70;

    /** GC share above which the GC bottleneck dominates all other lines. */
    public static final double GC_THRESHOLD = 0.15;

    /**
     * Surface wait share above which the CPU clearly waits for the surface
     * (Present/Acquire).
     */
    public static final double SURFACE_WAIT_THRESHOLD = 0.25;

    /** Limiter share above which the cap wins over shares of work - headroom. */
    public static final double LIMITER_THRESHOLD = 0.10;

    /** Chunk backlog above which the generator counts as busy. */
    public static final double CHUNK_QUEUE_THRESHOLD = 50.0;

    /** P99/P50 of the window above which frames count as spiking - only such spikes make backlog a bottleneck. */
    public static final double STUTTER_RATIO_THRESHOLD = 1.8;

    /**
     * Static-only class, never instantiated.
     */
    private Classifier() {
    }

    /** Diagnosis plus one-sentence reason. */
    public record Result(Diagnosis diagnosis, String detail) {
    }

    /**
     * @param samples          samples in the window
     * @param gpuShare         median GPU window as share of frame time, or
     *                         NaN if the GPU signal is invalid
     * @param cpuShare         CPU work as share of frame time
     * @param gcShare          GC work as share of frame time, -1 if unknown
     * @param surfaceWaitShare surface wait as share of frame time, -1 if unknown
     * @param vsyncEnabled     whether VSync is set in the game options
     */
    public static Result classify(int samples, double gpuShare, double cpuShare,
                                  double gcShare, double surfaceWaitShare,
                                  boolean vsyncEnabled) {
        // Limiter share -1 means unknown and never reaches LIMITER_THRESHOLD.
        return classify(samples, gpuShare, cpuShare, gcShare, surfaceWaitShare,
                vsyncEnabled, -1);
    }

    /** With cap share (-1 = unknown) - convenience without a chunk feed. */
    public static Result classify(int samples, double gpuShare, double cpuShare,
                                  double gcShare, double surfaceWaitShare,
                                  boolean vsyncEnabled, double limiterShare) {
        // Chunk queue -1 and spike ratio 1 keep the chunk rule from ever firing.
        return classify(samples, gpuShare, cpuShare, gcShare, surfaceWaitShare,
                vsyncEnabled, limiterShare, -1, 1);
    }

    /** Chunk backlog (-1 = no readings) and spike ratio of the window join. */
    public static Result classify(int samples, double gpuShare, double cpuShare,
                                  double gcShare, double surfaceWaitShare,
                                  boolean vsyncEnabled, double limiterShare,
                                  double chunkQueue, double stutterRatio) {
        // Checked first so a short window never reaches the share rules.
        if (samples < MIN_SAMPLES) {
            return new Result(Diagnosis.SAMPLING,
                    String.format("Collected %d/%d frames", samples, MIN_SAMPLES));
        }

        // No guess from CPU shares alone if the GPU signal is missing or invalid.
        if (Double.isNaN(gpuShare)) {
            return new Result(Diagnosis.UNCERTAIN,
                    "No reliable GPU signal (queries missing/invalid) - CPU view only");
        }

        // GC takes precedence over the ratio logic: GC pauses lengthen frame
        // times and would otherwise hide behind the GPU/CPU shares.
        if (gcShare >= GC_THRESHOLD) {
            return new Result(Diagnosis.GC_BOUND,
                    String.format("GC %.0f%% of frame time - check heap/allocation",
                            gcShare * 100.0));
        }

        // Chunk generator: spike frames AND a real backlog together point to
        // terrain building.
        if (chunkQueue >= CHUNK_QUEUE_THRESHOLD
                && stutterRatio >= STUTTER_RATIO_THRESHOLD) {
            return new Result(Diagnosis.CHUNK_GEN_BOUND,
                    String.format("%.0f chunk sections queued, frame spikes %.1fx median - building terrain",
                            chunkQueue, stutterRatio));
        }

        // A hard limiter wins over work shares: the cap is the effective
        // limit, low work shares mean headroom.
        if (limiterShare >= LIMITER_THRESHOLD) {
            return new Result(Diagnosis.FPS_CAPPED,
                    String.format("FPS cap sleeps %.0f%% of frame time - headroom left (GPU %.0f%% / CPU %.0f%%)",
                            limiterShare * 100.0, pct(gpuShare), pct(cpuShare)));
        }

        // Surface waits: with VSync they come from the refresh cap, without
        // VSync they mostly mean the GPU is full.
        boolean waitKnown = surfaceWaitShare >= 0;
        // Strictly greater than 0.25, so exactly 25 % does not count as wait-dominated.
        boolean waitDominated = waitKnown && surfaceWaitShare > SURFACE_WAIT_THRESHOLD;
        if (vsyncEnabled && waitDominated) {
            return new Result(Diagnosis.VSYNC_CAPPED,
                    String.format("VSync on, surface wait %.0f%%, GPU window %.0f%% - disable VSync temporarily for a real diagnosis",
                            surfaceWaitShare * 100.0, gpuShare * 100.0));
        }
        if (!vsyncEnabled && waitDominated) {
            return new Result(Diagnosis.GPU_BOUND,
                    String.format("CPU waits %.0f%% of frame time on the GPU (Present/Acquire)",
                            surfaceWaitShare * 100.0));
        }

        // Both shares high -> overlapping, no single bottleneck; checked
        // before the GPU/CPU rules.
        if (gpuShare >= 0.75 && cpuShare >= 0.75) {
            return new Result(Diagnosis.UNCERTAIN,
                    String.format("Overlapping (GPU window %.0f%% / CPU %.0f%%) - probably well utilized",
                            pct(gpuShare), pct(cpuShare)));
        }

        // GPU or CPU only win with a high share and a real margin over the other.
        if (gpuShare >= 0.85 && gpuShare - cpuShare > 0.10 && !waitDominated) {
            return new Result(Diagnosis.GPU_BOUND,
                    String.format("GPU window %.0f%% vs. CPU %.0f%%",
                            pct(gpuShare), pct(cpuShare)));
        }
        if (cpuShare >= 0.85 && cpuShare - gpuShare > 0.10) {
            return new Result(Diagnosis.CPU_RENDER_BOUND,
                    String.format("CPU %.0f%% vs. GPU window %.0f%%",
                            pct(cpuShare), pct(gpuShare)));
        }

        // Everything between clear GPU/CPU lines and a classified surface
        // wait: borderline readings are not guidance, honest UNCERTAIN.
        return new Result(Diagnosis.UNCERTAIN,
                String.format("Borderline (GPU window %.0f%% / CPU %.0f%% / wait %s)",
                        pct(gpuShare), pct(cpuShare),
                        waitKnown ? String.format("%.0f%%", surfaceWaitShare * 100.0) : "n/a"));
    }

    /**
     * Rounds to a whole percent for display, e.g. 0.876 gives 88.
     */
    private static double pct(double share) {
        return Math.round(share * 100.0);
    }
}
