package de.garvitia.loadshift.analyze;

/**
 * The diagnosis classes. Thresholds live in {@link Classifier} -
 * this enum only carries display labels.
 */
public enum Diagnosis {
    /**
     * Declaration order carries no priority; Classifier's check order decides which class wins.
     */
    SAMPLING("Sampling data\u2026"),
    UNCERTAIN("Uncertain (borderline)"),
    GPU_BOUND("GPU-limited"),
    CPU_RENDER_BOUND("CPU render-limited"),
    VSYNC_CAPPED("VSync/refresh cap (no bottleneck)"),
    FPS_CAPPED("FPS cap reached (no bottleneck)"),
    GC_BOUND("GC spikes"),
    CHUNK_GEN_BOUND("Chunk gen/build");

    private final String display;

    Diagnosis(String display) {
        this.display = display;
    }

    public String display() {
        return display;
    }
}
