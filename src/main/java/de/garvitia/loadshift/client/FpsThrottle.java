package de.garvitia.loadshift.client;

import java.lang.reflect.Field;

import net.minecraft.client.Minecraft;

/**
 * Tells whether the game's frame rate limiter is currently throttling.
 * Read-only and reflective: any missing field or method simply reads as
 * "not throttled".
 */
public final class FpsThrottle {
    /**
     * Cached after the first lookup; a race between threads only repeats the lookup and stores the
     * same field.
     */
    private static volatile Field trackerField;

    private FpsThrottle() {
    }

    /** {@code getThrottleReason() != NONE} on the limiter tracker, looked up reflectively. */
    public static boolean throttled() {
        try {
            Object tracker = tracker();
            if (tracker == null) {
                return false;
            }
            // The reason is compared by its string form, so the tracker needs no compile-time
            // type. A null reason reads as not throttled.
            Object reason = tracker.getClass().getMethod("getThrottleReason").invoke(tracker);
            return reason != null && !"NONE".equals(String.valueOf(reason));
        } catch (Throwable t) {
            return false;
        }
    }

    private static Object tracker()
            throws ReflectiveOperationException {
        Minecraft mc = Minecraft.getInstance();
        if (mc == null) {
            return null;
        }
        Field f = trackerField;
        if (f == null) {
            f = Minecraft.class.getDeclaredField("framerateLimitTracker");
            f.setAccessible(true);
            trackerField = f;
        }
        return f.get(mc);
    }
}
