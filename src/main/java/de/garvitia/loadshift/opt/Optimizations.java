package de.garvitia.loadshift.opt;

import de.garvitia.loadshift.config.LoadShiftConfig;

/**
 * Runtime flags for optimizations, updated from the config.
 */
public final class Optimizations {

    /** Mirrors the config's optEntityCubes setting. */
    public static volatile boolean entityCubes = true;

    private Optimizations() {
    }

    public static void apply(LoadShiftConfig config) {
        // Volatile write, so other threads reading entityCubes see the new value.
        entityCubes = config.optEntityCubes;
    }
}
