/*
 * Reports whether Distant Horizons or Voxy is loaded, caching each answer lazily in a volatile
 * Boolean where null means not yet checked. Lookups go through FabricLoader by reflection, and any
 * failure reads as not loaded.
 */
package de.garvitia.loadshift.client;

/**
 * Detects LOD-distance mods (Distant Horizons / Voxy); while one is loaded,
 * the governor keeps render distance tighter.
 */
public final class ModCompat {
    private static volatile Boolean dhLoaded;
    private static volatile Boolean voxyLoaded;

    private ModCompat() {
    }

    public static boolean hasDistantHorizons() {
        Boolean v = dhLoaded;
        if (v == null) {
            v = isModLoaded("distanthorizons");
            dhLoaded = v;
        }
        return v;
    }

    public static boolean hasVoxy() {
        Boolean v = voxyLoaded;
        if (v == null) {
            v = isModLoaded("voxy");
            voxyLoaded = v;
        }
        return v;
    }

    /** Any LOD-distance mod active. */
    public static boolean distanceLodMods() {
        return hasDistantHorizons() || hasVoxy();
    }

    /**
     * Any reflective failure, including a missing loader class, returns false; that false is then
     * cached like a real answer.
     */
    private static boolean isModLoaded(String id) {
        try {
            Class<?> fl = Class.forName("net.fabricmc.loader.api.FabricLoader");
            Object instance = fl.getMethod("getInstance").invoke(null);
            return (Boolean) fl.getMethod("isModLoaded", String.class).invoke(instance, id);
        } catch (Throwable t) {
            return false;
        }
    }
}
