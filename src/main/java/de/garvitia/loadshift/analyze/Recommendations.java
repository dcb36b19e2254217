/*
 * Maps each diagnosis to its advice lines in importance order. primary returns the first line and
 * all returns the whole array. Both fall back to empty when a diagnosis has no entry. The table is
 * built once and never altered.
 */
package de.garvitia.loadshift.analyze;

import java.util.Map;

/**
 * Recommendation table: which measure follows which diagnosis.
 *
 * Entries stay plain one-liners - only "what to do".
 */
public final class Recommendations {

    /**
     * Map.of builds a fixed map. All eight Diagnosis constants have an entry with at least one
     * line, so the empty fallbacks below only apply to a lookup that finds nothing.
     */
    private static final Map<Diagnosis, String[]> RECOMMENDATIONS = Map.of(
            Diagnosis.GPU_BOUND, new String[]{
                    "Lower render distance (biggest GPU lever)",
                    "Reduce particle density and clouds",
                    "Install Sodium if not present yet",
                    "Reduce shader quality or resolution"},
            Diagnosis.CPU_RENDER_BOUND, new String[]{
                    "Lower entity distance",
                    "Install Entity Culling / More Culling",
                    "Install ImmediatelyFast (CPU render batching)",
                    "Lower simulation distance (many entities/mobs)"},
            Diagnosis.GC_BOUND, new String[]{
                    "Allocate more RAM (-Xmx, launcher setup - not possible at runtime)",
                    "Install FerriteCore (RAM reduction)",
                    "Install ModernFix"},
            Diagnosis.CHUNK_GEN_BOUND, new String[]{
                    "Install C2ME (parallel chunk generation)",
                    "Do NOT raise render distance while moving",
                    "Stand still briefly until the chunk queue is drained"},
            Diagnosis.VSYNC_CAPPED, new String[]{
                    "Running at the refresh limit - no bottleneck. Disable VSync temporarily for real numbers"},
            Diagnosis.FPS_CAPPED, new String[]{
                    "Running at the FPS cap - headroom left, quality can go up"},
            Diagnosis.UNCERTAIN, new String[]{
                    "Keep playing until more frames are collected"},
            Diagnosis.SAMPLING, new String[]{
                    "Keep playing until enough frames are collected"});

    /**
     * Private constructor, since only the static lookups are used.
     */
    private Recommendations() {
    }

    /** Most important measure as one line, empty if none. */
    public static String primary(Diagnosis diagnosis) {
        String[] tips = RECOMMENDATIONS.get(diagnosis);
        // For example, GPU_BOUND yields the render-distance line, its first entry.
        return tips == null || tips.length == 0 ? "" : tips[0];
    }

    /** All measures in importance order. */
    public static String[] all(Diagnosis diagnosis) {
        String[] tips = RECOMMENDATIONS.get(diagnosis);
        // Returns the table's own array, not a copy; a missing entry yields a new empty array.
        return tips == null ? new String[0] : tips;
    }
}
