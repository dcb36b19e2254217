package de.garvitia.loadshift.client.balance;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;

/**
 * Watches the player's position every client tick and derives from it:
 * - {@link #secondsSinceMove} — when the player last changed position significantly
 * - {@link #blocksPerSecond} — current movement speed from the last tick's position delta
 * - {@link #secondsSinceScreenClosed} — when a screen (pause, inventory, …) was last
 *   open
 * - {@link #secondsSinceWorldJoin()} — seconds since joining a world or server
 */
public final class MovementTracker {
    private MovementTracker() {}

    /**
     * At 20 ticks per second this is 0.5 * 0.05 = 0.025 blocks per tick, the per-tick distance
     * checked in onTick.
     */
    private static final double MOVING_THRESHOLD_BPS = 0.5;

    /**
     * Starting at the current time makes secondsSinceMove begin near zero rather than at the JVM's
     * arbitrary origin.
     */
    private static volatile long lastMoveNanos = System.nanoTime();
    private static volatile double lastX, lastZ;
    private static volatile boolean hasLast;
    private static volatile boolean inWorld;
    private static volatile double blocksPerSecond;
    private static volatile Object lastLevel;

    /**
     * Time of the last world or server join (a new level seen).
     * Starts at "now".
     */
    private static volatile long worldJoinNanos = System.nanoTime();

    private static volatile long lastScreenNanos;
    private static volatile Long forcedMoveNanos;

    public static void register() {
        ClientTickEvents.END_CLIENT_TICK.register(MovementTracker::onTick);
    }

    private static void onTick(Minecraft mc) {
        LocalPlayer player = mc.player;
        long now = System.nanoTime();

        // Track when any window/overlay was open last tick (pause, inventory, …).
        if (mc.gui.screen() != null) {
            lastScreenNanos = now;
        }

        if (player == null) {
            // Clearing hasLast prevents the first tick after rejoining from measuring speed
            // against a position from the old world. Clearing lastLevel makes the next level count
            // as a new join.
            inWorld = false;
            hasLast = false;
            blocksPerSecond = 0;
            lastLevel = null;
            return;
        }
        inWorld = true;

        // New world? Remember the join time.
        // The old world's position is no base for a speed.
        if (mc.level != lastLevel) {
            lastLevel = mc.level;
            worldJoinNanos = now;
            hasLast = false;
        }

        double x = player.getX(), z = player.getZ();
        if (hasLast) {
            // Only X and Z are used, so jumping or falling in place does not count as movement.
            double dx = x - lastX, dz = z - lastZ;
            double dist = Math.sqrt(dx * dx + dz * dz);
            // Assumes 20 ticks per second. For example, 0.2 blocks in one tick gives 4.0 blocks
            // per second.
            blocksPerSecond = dist * 20.0;
            if (dist >= MOVING_THRESHOLD_BPS * 0.05) {
                lastMoveNanos = now;
            }
        }
        lastX = x;
        lastZ = z;
        hasLast = true;
    }

    /** Seconds since the last tick in which the player moved >= 0.025 blocks. */
    public static double secondsSinceMove() {
        Long forced = forcedMoveNanos;
        // An override set by forceMoveAge wins over real tracking until it is cleared with null.
        if (forced != null) return (System.nanoTime() - forced) / 1e9;
        return (System.nanoTime() - lastMoveNanos) / 1e9;
    }

    /** Seconds since joining a world or server. */
    public static double secondsSinceWorldJoin() {
        return (System.nanoTime() - worldJoinNanos) / 1e9;
    }

    /** Seconds since the last tick in which any in-game screen was still open. */
    public static double secondsSinceScreenClosed() {
        long last = lastScreenNanos;
        // A value of 0 means no screen has been seen yet, which is reported as infinitely long
        // ago.
        return last == 0 ? Double.MAX_VALUE : (System.nanoTime() - last) / 1e9;
    }

    /** True if the player moved significantly within the last {@code seconds} seconds. */
    public static boolean isMovingRecently(double seconds) {
        return secondsSinceMove() <= seconds;
    }

    /** Current movement speed in blocks per second (0 when stopped). */
    public static double blocksPerSecond() {
        return blocksPerSecond;
    }

    public static boolean inWorld() {
        return inWorld;
    }

    public static void forceMoveAge(Double secondsAgo) {
        // For example, 5.0 makes secondsSinceMove report 5 seconds now and keep counting up from
        // there. null restores real tracking.
        forcedMoveNanos = secondsAgo == null ? null
                : System.nanoTime() - (long) (secondsAgo * 1e9);
    }
}
