// Stand-in for the game's frame-rate limit tracker: throttles (AFK) after -Dstandin.afkSeconds
// (default 60) without console or key input.
package net.minecraft.client;

public class FramerateLimitTracker {
    public enum ThrottleReason { NONE, AFK }

    /** Frame rate the game drops to while throttled. */
    static final int THROTTLED_FPS = 10;

    private final long afkNanos = (long) (Double.parseDouble(System.getProperty("standin.afkSeconds", "60")) * 1e9);
    private volatile long lastInputNanos = System.nanoTime();

    public void onInputReceived() {
        lastInputNanos = System.nanoTime();
    }

    public ThrottleReason getThrottleReason() {
        return System.nanoTime() - lastInputNanos > afkNanos ? ThrottleReason.AFK : ThrottleReason.NONE;
    }
}
