package de.garvitia.loadshift.client;

import net.minecraft.client.Minecraft;

/**
 * Refresh rate of the active monitor - used to warn about FPS targets
 * above it.
 */
public final class RefreshRateInfo {
    /** Vanilla's hard FPS cap. */
    public static final int VANILLA_FPS_CAP = 260;

    private RefreshRateInfo() {
    }

    /** Refresh rate of the active monitor in Hz, or {@code -1} if not
     * determinable.
     */
    public static int hz() {
        try {
            Minecraft mc = Minecraft.getInstance();
            if (mc == null || mc.getWindow() == null
                    || mc.getWindow().getActiveVideoMode() == null) {
                return -1;
            }
            float rate = mc.getWindow().getActiveVideoMode().getRefreshRate();
            // The rate is rounded to whole Hz, so 59.94 becomes 60. Zero or negative rates read as
            // unknown.
            return rate > 0 ? Math.round(rate) : -1;
        } catch (Throwable t) {
            return -1;
        }
    }

    /** The refresh rate if {@code targetFps} is above it, else {@code -1}. */
    public static int aboveRefreshHz(int targetFps, Minecraft mc) {
        int hz = hz();
        // The target must be strictly above the rate: a 60 FPS target on a 60 Hz monitor gives -1.
        return hz > 0 && targetFps > hz ? hz : -1;
    }
}
