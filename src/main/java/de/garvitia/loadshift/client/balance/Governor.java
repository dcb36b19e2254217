package de.garvitia.loadshift.client.balance;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import de.garvitia.loadshift.LoadShift;
import de.garvitia.loadshift.analyze.Analyzer;
import de.garvitia.loadshift.analyze.Diagnosis;
import de.garvitia.loadshift.balance.GovernorPolicy;
import de.garvitia.loadshift.client.FpsThrottle;
import de.garvitia.loadshift.client.ModCompat;
import de.garvitia.loadshift.client.analyze.FrameHook;
import de.garvitia.loadshift.config.LoadShiftConfig;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentSkipListMap;
import java.util.concurrent.TimeUnit;
import java.util.function.DoubleConsumer;
import java.util.function.DoubleSupplier;
import java.util.function.Supplier;

import net.minecraft.client.Minecraft;

/**
 * The auto-balance governor: a control loop that adjusts the game settings
 * toward the configured FPS target for the current machine and scene.
 *
 * Decisions come from {@link GovernorPolicy}; the governor feeds it the
 * measurement and the adjustable knobs and applies at most ONE change per
 * cycle.
 *
 * Timing: after a change the loop waits {@code dwellSeconds} before the next
 * decision. The next measurement starts only after a 2 s settle so it covers
 * the results of the change, not pre-change frames. Lowerings are handled
 * specially: (a) after a lowering the dwell is shortened to 6 s; (b) each
 * step's FPS gain is learned per setting and marks settings whose lowering
 * brings little; (c) if several lowerings in a row bring nothing, lowering is
 * paused (see {@link #STALL_STEPS}).
 *
 * Threading: the control loop runs on its own daemon thread; every game
 * access is delegated to the client thread ({@code mc.execute}).
 *
 * Safety: raises of idle-raise-only settings are applied ONLY while a screen
 * is open.
 */
public final class Governor {

    public static final Governor INSTANCE = new Governor();

    public static final double IDLE_FOR_RAISE_DEFAULT = 8.0;

    /** Movement window for the "moving recently" check. */
    public static final double MOVING_RECENT_SECONDS = 12.0;

    /** Pause after a world join before the first decision (not in test mode). */
    public static final double WORLD_JOIN_GRACE_SECONDS = 20.0;

    /** Settle time after a screen closes (menu, inventory, chat) before measuring again. */
    public static final double SCREEN_SETTLE_SECONDS = 5.0;

    /** Below this share of the target, pending shader changes may be applied without an open menu. */
    private static final double DESPERATE_FPS_FACTOR = 0.7;

    /**
     * Stall detection: after this many descend steps IN A ROW whose effective
     * FPS stay less than 3 % above the value at the start of the streak (only
     * with {@code LoadShiftConfig#stopWhenDescentStalls}) the target is taken
     * as unreachable in this scene - lowering pauses until the effective FPS
     * reach the lower band again or {@link #STALL_RETRY_NANOS} has elapsed.
     */
    private static final int STALL_STEPS = 8;
    private static final long STALL_RETRY_NANOS = TimeUnit.MINUTES.toNanos(5);

    /** Quarantine after a raise undo: per-setting re-raise block for this long. */
    private static final long RAISE_BLOCK_NANOS = TimeUnit.MINUTES.toNanos(5);

    /** Dwell after a lowering (capped by the config dwell). */
    private static final long FAST_DWELL_SECONDS = 6;

    /** Settle window after every change before frames count for the post-change measurement. */
    private static final long SETTLE_NANOS = TimeUnit.SECONDS.toNanos(2);

    /** Minimum frame count of a post-change measuring window; with fewer frames the snapshot is used. */
    private static final int MIN_POST_FRAMES = 60;

    /** Learned per-step gain (relative to the old FPS) below which a knob counts as low impact. */
    private static final double LOW_IMPACT_GAIN = 0.01;

    /** Lowering samples per setting before its low-impact classification counts. */
    private static final int LEARN_MIN_SAMPLES = 2;

    /** Persisted original values (JSON map of knob id to value). */
    private static final String ORIGINALS_FILE = "loadshift-originals.json";
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();

    private volatile LoadShiftConfig config;
    private volatile Path configFile;
    private volatile boolean running;
    private volatile String lastAction = "-";
    private volatile String lastCycleState = "Thread starting…";
    private volatile int cycleCount;
    private volatile long lastChangeNanos;
    /** phase; switches to {@link GovernorPolicy.Phase#HOLDING} after the first maximization. */
    private volatile GovernorPolicy.Phase phase = GovernorPolicy.Phase.MAXIMIZING;
    /** Run of consecutive descend steps (stall detection). */
    private volatile int descendStreak;
    /** Effective FPS at the start of the current descend streak (stall comparison basis). */
    private volatile double fpsAtStreakStart;
    private volatile boolean stalled;
    private volatile long stalledAtNanos;
    private volatile String pendingRaiseId;
    private volatile double pendingRaiseValue;
    private volatile String lastRaiseId;
    private volatile double lastRaiseOld;
    private volatile boolean lastChangeWasLowering;
    private volatile String learnId;
    private volatile double learnFpsBefore;
    private volatile int learnSteps;
    private volatile int resetEpoch;
    private volatile int threadGeneration;
    /**
     * Serializes doCycle between the loop thread and direct callers.
     */
    private final Object cycleLock = new Object();
    private final Object threadLock = new Object();
    /**
     * Original value before the governor touched this setting (restored by
     * revert-all): an existing {@link #ORIGINALS_FILE} wins over the current
     * value on the first capture of a session. Deleted again only by
     * revert-all.
     */
    private final Map<String, Double> originalValues = new ConcurrentSkipListMap<>();
    private final Map<String, Long> raiseBlockedUntil = new ConcurrentHashMap<>();
    /**
     * Last value seen or set per knob; the baseline for detecting manual changes.
     */
    private final Map<String, Double> expected = new ConcurrentHashMap<>();
    /** Knobs changed by the user; left alone until the next target change. */
    private final Set<String> userLocked = ConcurrentHashMap.newKeySet();
    /**
     * Index 0 is the averaged per-step gain, index 1 the sample count.
     */
    private final Map<String, double[]> learnedGain = new ConcurrentHashMap<>();
    private final List<String> changeLog = new ArrayList<>();

    /** Test mode: no governor thread, no world-join and menu-settle waits. */
    static volatile boolean testMode;
    private static volatile Double testMovementSecondsIdle;
    private static volatile TestMeasurement testMeasurement;
    private static volatile Thread clientThread;

    private Governor() {
    }

    public static void setTestMode(boolean test) {
        testMode = test;
    }

    public static void setTestMeasurement(Double fps, Diagnosis diagnosis) {
        testMeasurement = fps == null ? null : new TestMeasurement(fps, diagnosis);
    }

    public static void setTestMovement(Double secondsIdle) { testMovementSecondsIdle = secondsIdle; }

    public void init(LoadShiftConfig config, Path configFile) {
        clientThread = Thread.currentThread();
        this.config = config;
        this.configFile = configFile;
        restartIfRunning();
    }

    public LoadShiftConfig config() {
        return config;
    }

    public void ensureRunning() {
        LoadShiftConfig cfg = config;
        if (cfg != null && cfg.enabled && !running && !testMode) {
            LoadShift.LOGGER.warn("Governor thread was not running despite active mod - restarting");
            restartIfRunning();
        }
    }

    public String lastAction() {
        return lastAction;
    }

    /**
     * After a lowering the dwell is the smaller of the config dwell and 6 s. Example: a config
     * dwell of 15 gives 6 s, a config dwell of 4 stays 4.
     */
    private long dwellSeconds(long configDwellSeconds) {
        return lastChangeWasLowering ? Math.min(configDwellSeconds, FAST_DWELL_SECONDS) : configDwellSeconds;
    }

    /** One-line status: loop state, dwell timing, movement and last cycle state. */
    public String diagnostics() {
        LoadShiftConfig cfg = config;
        long lastChange = lastChangeNanos;
        String dwell;
        if (lastChange == 0L) {
            dwell = "ready";
        } else {
            // Falls back to a 15 s dwell when no config is set; the loop's dwell rule applies.
            long remainMs = (lastChange + dwellSeconds(cfg != null ? cfg.dwellSeconds : 15L)
                    * 1_000_000_000L - System.nanoTime()) / 1_000_000L;
            dwell = remainMs > 0 ? "dwell " + remainMs / 1000 + "s left" : "ready";
        }
        Double tm = testMovementSecondsIdle;
        String mov;
        if (tm != null) {
            mov = String.format(Locale.ROOT, "movement: test(%.0fs idle)", tm);
        } else {
            double idle = MovementTracker.secondsSinceMove();
            mov = MovementTracker.isMovingRecently(MOVING_RECENT_SECONDS)
                    ? "moving" : String.format(Locale.ROOT, "idle for %.0fs", idle);
        }
        String locked = userLocked.isEmpty() ? ""
                : " | left alone (changed by you): " + String.join(", ", new TreeSet<>(userLocked));
        return String.format(Locale.ROOT, "%s | cycles %d | %s | %s | %s%s",
                running ? "running" : "stopped", cycleCount, dwell, mov, lastCycleState, locked);
    }

    /** User-locked knobs: changed by the user, left alone until the next target change. */
    public Set<String> userLockedKnobs() {
        // Returns an immutable copy, so callers never see later changes.
        return Set.copyOf(userLocked);
    }

    /** Knobs whose learned lowering gain is below {@link #LOW_IMPACT_GAIN}. */
    public Set<String> lowImpactKnobs() {
        Set<String> out = new TreeSet<>();
        for (Map.Entry<String, double[]> e : learnedGain.entrySet()) {
            if (isLowImpact(e.getValue())) {
                out.add(e.getKey());
            }
        }
        return out;
    }

    private static boolean isLowImpact(double[] gain) {
        // Needs at least 2 samples before a knob can count as low impact.
        return gain != null && gain[1] >= LEARN_MIN_SAMPLES && gain[0] < LOW_IMPACT_GAIN;
    }

    /** The most recent governor entries (at most 50). */
    public List<String> changeLog() {
        synchronized (changeLog) {
            return List.copyOf(changeLog);
        }
    }

    public boolean isRunning() {
        return running;
    }

    /** Starts or stops the governor thread to match the current config. */
    public void restartIfRunning() {
        synchronized (threadLock) {
            LoadShiftConfig cfg = config;
            boolean shouldRun = !testMode && cfg != null && cfg.enabled;
            if (shouldRun && !running) {
                running = true;
                // Each start gets a new generation. An older thread still sleeping sees the
                // mismatch and exits, so a quick stop and start never leaves two loops running.
                int generation = ++threadGeneration;
                Thread t = new Thread(() -> loop(generation), "loadshift-governor");
                t.setDaemon(true);
                t.start();
                LoadShift.LOGGER.info("Governor started (target {} FPS, dwell {} s)",
                        cfg.targetFps, cfg.dwellSeconds);
            } else if (!shouldRun && running) {
                running = false;
                // Bumping the generation alone is enough to end the current thread at its next
                // check; the thread is not interrupted.
                threadGeneration++;
                LoadShift.LOGGER.info("Governor stopped (mod disabled)");
            }
        }
    }

    /** Sets a new FPS target (clamped to 20-1000) and goes back to maximization. */
    public void setTarget(double fps) {
        LoadShiftConfig cfg = config;
        if (cfg == null) {
            return;
        }
        // Example: 1500 becomes 1000, 12.4 becomes 20, 59.6 becomes 60.
        cfg.targetFps = (int) Math.max(20, Math.min(1000, Math.round(fps)));
        cfg.saveGovernorDefaults();
        resetBalancingState();
        LoadShift.LOGGER.info("Governor: FPS target {} - maximizing settings", cfg.targetFps);
    }

    /** Enables/disables the whole mod - persisted, governor thread follows. */
    public void setEnabled(boolean enabled) {
        LoadShiftConfig cfg = config;
        if (cfg == null) {
            return;
        }
        cfg.enabled = enabled;
        cfg.saveGovernorDefaults();
        resetBalancingState();
        restartIfRunning();
    }

    private void resetBalancingState() {
        resetEpoch++;
        phase = GovernorPolicy.Phase.MAXIMIZING;
        descendStreak = 0;
        stalled = false;
        pendingRaiseId = null;
        lastRaiseId = null;
        learnId = null;
        lastChangeWasLowering = false;
        raiseBlockedUntil.clear();
        userLocked.clear();
        expected.clear();
    }

    /** True on the thread that called {@link #init} (the client thread). */
    private static boolean onClientThread() {
        return Thread.currentThread() == clientThread;
    }

    /** All game access of the governor; swappable for tests via {@link #setClientAccess}. */
    public interface ClientAccess {
        boolean inWorld();

        boolean screenOpen();

        <T> T onClient(Supplier<T> fn);

        void execute(Runnable fn);
    }

    private static final ClientAccess PROD_ACCESS = new ClientAccess() {
        @Override
        public boolean inWorld() {
            Minecraft mc = Minecraft.getInstance();
            return mc != null && mc.level != null && mc.player != null;
        }

        @Override
        public boolean screenOpen() {
            Minecraft mc = Minecraft.getInstance();
            return mc != null && mc.gui.screen() != null;
        }

        @Override
        public <T> T onClient(Supplier<T> fn) {
            // On the client thread the supplier runs directly. Queuing it and then waiting would
            // block the very thread that has to run it, until the 5 s timeout.
            if (onClientThread()) {
                return fn.get();
            }
            Minecraft mc = Minecraft.getInstance();
            CompletableFuture<T> f = new CompletableFuture<>();
            mc.execute(() -> {
                try {
                    f.complete(fn.get());
                } catch (Throwable t) {
                    f.completeExceptionally(t);
                }
            });
            try {
                // A timeout or a failure in the supplier becomes a RuntimeException, which doCycle
                // catches and reports as the cycle state.
                return f.get(5, TimeUnit.SECONDS);
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        }

        @Override
        public void execute(Runnable fn) {
            if (onClientThread()) {
                fn.run();
            } else {
                Minecraft.getInstance().execute(fn);
            }
        }
    };
    /** Production: {@link #PROD_ACCESS}; tests may swap in a fake. */
    private volatile ClientAccess access = PROD_ACCESS;

    public void setClientAccess(ClientAccess access) {
        if (access == null) {
            return;
        }
        this.access = access;
    }

    private ClientAccess access() {
        ClientAccess a = access;
        return a != null ? a : PROD_ACCESS;
    }

    /**
     * Switches LoadShift OFF (persisted) and restores everything the governor
     * changed: regular settings to the cached original values, shader options
     * via {@link ShaderOptionKnobs#revertAll}.
     */
    public void revertAll() {
        LoadShiftConfig cfg = config;
        if (cfg != null && cfg.enabled) {
            cfg.enabled = false;
            cfg.saveGovernorDefaults();
        }
        // The governor is disabled and its state reset before restoring, so the loop stops
        // deciding and a cycle already in progress sees a new epoch.
        resetBalancingState();
        restartIfRunning();
        ClientAccess acc = access();
        Map<String, Handle> handles = handleMap();
        int restored = 0;
        for (Map.Entry<String, Double> e : originalValues.entrySet()) {
            Handle h = handles.get(e.getKey());
            if (h != null) {
                double value = e.getValue();
                // The value is copied into a local so each queued setter applies its own entry.
                // Off the client thread the restores are only queued and may land after this
                // method returns.
                acc.execute(() -> h.set().accept(value));
                restored++;
            }
        }
        Runnable shaderRevert = () -> ShaderOptionKnobs.revertAll(acc);
        // On the client thread the shader revert runs on its own daemon thread so the caller is
        // not held up by it; from any other thread it runs inline.
        if (onClientThread()) {
            Thread t = new Thread(shaderRevert, "loadshift-revert");
            t.setDaemon(true);
            t.start();
        } else {
            shaderRevert.run();
        }
        // The queued setters already hold their values, so clearing the map here does not affect
        // them. The next session starts with a fresh capture.
        originalValues.clear();
        deleteOriginalsFile();
        synchronized (changeLog) {
            changeLog.clear();
        }
        lastChangeNanos = 0;
        lastAction = "Revert-All done - LoadShift disabled";
        lastCycleState = lastAction;
        LoadShift.LOGGER.info("Governor revert-all: {} values restored, LoadShift disabled", restored);
    }

    /** Control loop: one cycle every 2 s while this thread's generation is current. */
    private void loop(int generation) {
        while (running && generation == threadGeneration) {
            if (testMode) {
                synchronized (threadLock) {
                    // Only the current generation may clear running; a stale thread must not mark
                    // a newer thread as stopped.
                    if (generation == threadGeneration) {
                        running = false;
                    }
                }
                return;
            }
            try {
                Thread.sleep(2000);
            } catch (InterruptedException e) {
                return;
            }
            // Re-checked after the sleep, because a stop or restart during the 2 s must not lead
            // to one more cycle.
            if (!running || generation != threadGeneration) {
                return;
            }
            try {
                doCycle();
            } catch (Throwable t) {
                LoadShift.LOGGER.warn("Governor cycle error: {}", t.toString());
            }
        }
    }

    /**
     * One control cycle under the cycle lock.
     *
     * @return whether a game change was made.
     */
    public boolean doCycle() {
        synchronized (cycleLock) {
            cycleCount++;
            try {
                return cycle();
            } catch (Throwable t) {
                lastCycleState = "ERROR: " + t;
                LoadShift.LOGGER.warn("Governor cycle error: {}", t.toString());
                return false;
            }
        }
    }

    private boolean cycle() {
        ClientAccess acc = access();
        // Read once per cycle. Any resetBalancingState() during the cycle changes resetEpoch, and
        // the checks against this copy then discard work computed under the old state.
        int epoch = resetEpoch;
        LoadShiftConfig cfg = config;
        if (cfg == null || !acc.inWorld()) {
            lastCycleState = "not in a world (or config missing)";
            return false;
        }
        // capture originals once for revert-all and read the values.
        List<Handle> handles = enabledHandles(cfg);
        double[] values = acc.onClient(() -> {
            double[] out = new double[handles.size()];
            for (int i = 0; i < handles.size(); i++) {
                out[i] = handles.get(i).get().getAsDouble();
            }
            return out;
        });
        // An empty map means the first capture of this session (or the first after revert-all),
        // which reads the originals file.
        if (originalValues.isEmpty()) {
            captureOriginals(handles, values);
        } else {
            captureMissingOriginals(handles, values);
        }
        long now = System.nanoTime();

        detectManualChanges(cfg, handles, values);

        long dwellSeconds = dwellSeconds(cfg.dwellSeconds);
        // lastChangeNanos is 0 until the first change or after revert-all, so there is no dwell
        // then.
        if (lastChangeNanos != 0 && now - lastChangeNanos < dwellSeconds * 1_000_000_000L) {
            lastCycleState = "dwell waiting (" + dwellSeconds + "s after last change)";
            return false;
        }

        Analyzer.Snapshot snap = FrameHook.ANALYZER.snapshot();
        boolean vsyncCapped = snap.diagnosis() == Diagnosis.VSYNC_CAPPED;
        Double testIdle = testMovementSecondsIdle;
        boolean movingRecent = testIdle != null ? testIdle < MOVING_RECENT_SECONDS
                : MovementTracker.isMovingRecently(MOVING_RECENT_SECONDS);
        boolean screenOpen = acc.screenOpen();
        // Example: a target of 60 makes anything below 42 FPS desperate. Zero FPS means no
        // measurement and never counts.
        boolean desperate = snap.fps() > 0 && snap.fps() < cfg.targetFps * DESPERATE_FPS_FACTOR;

        boolean throttled = acc.onClient(FpsThrottle::throttled);
        // With a menu open the cap is expected, so deferred changes can still be applied.
        if (throttled && !screenOpen) {
            lastCycleState = "FPS throttled by vanilla inactivity cap (AFK/minimized) - measurement paused";
            return false;
        }

        if (!testMode) {
            double sinceJoin = MovementTracker.secondsSinceWorldJoin();
            if (sinceJoin < WORLD_JOIN_GRACE_SECONDS) {
                lastCycleState = String.format(Locale.ROOT,
                        "world loading - decisions start in %.0fs",
                        WORLD_JOIN_GRACE_SECONDS - sinceJoin);
                return false;
            }
        }

        // a deferred idle-raise-only raise is applied as soon as a menu is open.
        if (pendingRaiseId != null && screenOpen) {
            Handle pending = find(handles, pendingRaiseId);
            double v = pendingRaiseValue;
            pendingRaiseId = null;
            pendingRaiseValue = 0;
            // The pending raise is taken out of the fields first, so it is consumed even when a
            // reset, lock or missing knob prevents applying it.
            if (pending != null && epoch == resetEpoch && !userLocked.contains(pending.id())) {
                double old = valueOf(handles, values, pending.id());
                apply(acc, pending, v);
                lastChangeWasLowering = false;
                // A NaN old value fails this test, so such a raise is not remembered for undo.
                if (phase == GovernorPolicy.Phase.HOLDING && v > old) {
                    rememberRaise(pending.id(), old);
                }
                record(now, String.format(Locale.ROOT,
                        "%s: %s \u2192 %s (pending raise, applied with menu open)",
                        pending.id(), fmt(old), fmt(v)));
                lastCycleState = "pending raise applied (menu open)";
                return true;
            }
        }

        if (ShaderOptionKnobs.hasPending()) {
            // Pending shader options go in with a menu open, or without one when FPS are
            // desperate. Otherwise the cycle goes on with the shader change still waiting.
            boolean applied = ShaderOptionKnobs.applyPending(acc,
                    screenOpen || desperate, cfg.shaderMinReloadSeconds);
            if (applied) {
                lastChangeWasLowering = false;
                record(now, "shader-options: " + ShaderOptionKnobs.describeLastApply());
                lastCycleState = "shader options applied - dwell measures the reload hitch";
                return true;
            }
            lastCycleState = "shader change waiting for a menu"
                    + (ShaderOptionKnobs.inCooldown(cfg.shaderMinReloadSeconds)
                    ? " (reload cooldown)" : "");
        }

        // Checked after the pending steps, so a menu lets deferred changes through but blocks new
        // decisions.
        if (screenOpen) {
            lastCycleState = "menu open - no new decisions (pending hitch changes are applied now)";
            return false;
        }

        if (!testMode && MovementTracker.secondsSinceScreenClosed() < SCREEN_SETTLE_SECONDS) {
            lastCycleState = "menu just closed - waiting for a clean measurement";
            return false;
        }

        double lowerBand = GovernorPolicy.lowerBand(cfg.targetFps, cfg.hysteresisPercent);
        // measure only frames after the settle window of the last change and after the last menu close.
        double fps = snap.fps();
        double lowFps = snap.lowFps();
        boolean postValid = false;
        long since = lastChangeNanos != 0 ? lastChangeNanos + SETTLE_NANOS : 0;
        if (!testMode) {
            double sinceScreen = MovementTracker.secondsSinceScreenClosed();
            if (sinceScreen < 600) {
                // Turns "seconds since the menu closed" into a nanoTime instant; frames before it
                // are not counted. Closes older than 600 s are ignored.
                long screenClosedAt = now - (long) (sinceScreen * 1e9);
                // The later of the two instants wins, so the window excludes both the change's
                // settle time and any menu time.
                since = since == 0 ? screenClosedAt : Math.max(since, screenClosedAt);
            }
        }
        if (since != 0) {
            Analyzer.Window window = FrameHook.ANALYZER.windowSince(since);
            // With fewer than 60 frames since that instant the snapshot values stay in use and
            // postValid stays false, which disables learning.
            if (window.frames() >= MIN_POST_FRAMES) {
                fps = window.fps();
                lowFps = window.lowFps();
                postValid = true;
            }
        }
        Diagnosis diagnosis = snap.diagnosis();
        TestMeasurement fake = testMeasurement;
        if (fake != null) {
            fps = fake.fps();
            // With a faked measurement lowFps is 0, which is passed on as NaN (no value).
            lowFps = 0;
            diagnosis = fake.diagnosis();
            postValid = false;
        }
        GovernorPolicy.Input input = new GovernorPolicy.Input(
                fps, diagnosis, vsyncCapped, snap.gpuShare(), snap.cpuShare(),
                movingRecent, ModCompat.distanceLodMods(),
                lowFps > 0 ? lowFps : Double.NaN,
                Math.max(0, cfg.stutterGuardPercent) / 100.0);
        double effFps = GovernorPolicy.effectiveFps(input);

        // learn the per-step FPS gain of the previous lowering.
        String learned = learnId;
        if (learned != null) {
            // Cleared before the validity check so each lowering yields at most one sample, even
            // when the post-change window is too short to use.
            learnId = null;
            // Learning only uses a real post-change window; the snapshot still contains frames
            // from before the change.
            if (postValid && learnFpsBefore > 0) {
                // Per-step gain relative to the FPS before the lowering. Example: 50 FPS before,
                // 56 after, over 2 steps gives (56 / 50 - 1) / 2 = 0.06, i.e. 6 % per step.
                double gain = (fps / learnFpsBefore - 1.0) / Math.max(1, learnSteps);
                double[] g = learnedGain.computeIfAbsent(learned, k -> new double[2]);
                // The first sample is taken as is; later samples are averaged with equal weight
                // against the running value, so older samples fade by half each time.
                g[0] = g[1] == 0 ? gain : 0.5 * g[0] + 0.5 * gain;
                g[1] = g[1] + 1;
                LoadShift.LOGGER.debug("Governor: {} lowering gained {}% per step (avg {}%, n={})",
                        learned, Math.round(gain * 1000) / 10.0,
                        Math.round(g[0] * 1000) / 10.0, (int) g[1]);
            }
        }

        // a raise made while holding that pushed FPS below the band is undone and blocked.
        String raisedId = lastRaiseId;
        if (raisedId != null) {
            lastRaiseId = null;
            Handle raised = find(handles, raisedId);
            // effFps must be positive, so a cycle without any measurement never undoes a raise.
            if (raised != null && !userLocked.contains(raisedId) && effFps > 0
                    && effFps < lowerBand && epoch == resetEpoch) {
                double cur = valueOf(handles, values, raisedId);
                double back = lastRaiseOld;
                // Undo only if the knob is still above its pre-raise value; otherwise it has
                // already been brought back down.
                if (cur > back + 1e-9) {
                    // Deadline in nanoTime; views compare it by subtraction so the check stays
                    // correct across nanoTime wrap-around.
                    raiseBlockedUntil.put(raisedId, now + RAISE_BLOCK_NANOS);
                    apply(acc, raised, back);
                    lastChangeWasLowering = true;
                    record(now, String.format(Locale.ROOT,
                            "%s: %s \u2192 %s (raise dropped FPS to %.0f < %.0f - undone, no raises for 5 min)",
                            raisedId, fmt(cur), fmt(back), effFps, lowerBand));
                    lastCycleState = "raise undone (backoff)";
                    return true;
                }
            }
        }

        // A stall clears when the effective FPS are back at the lower band or 5 minutes have
        // passed; the streak then starts over.
        if (stalled && (effFps >= lowerBand
                || now - stalledAtNanos > STALL_RETRY_NANOS)) {
            stalled = false;
            descendStreak = 0;
        }

        List<GovernorPolicy.KnobView> views = new ArrayList<>();
        for (int i = 0; i < handles.size(); i++) {
            Handle h = handles.get(i);
            // While a shader change is pending, shader options are hidden from the policy so it
            // cannot stack a second change on the one not yet applied.
            if (h.id().startsWith("shader:") && ShaderOptionKnobs.hasPending()) {
                continue;
            }
            if (h.id().equals(pendingRaiseId) || userLocked.contains(h.id())) {
                continue;
            }
            // With distance-LOD mods loaded, the render distance offered to the policy tops out at
            // 16.
            double max = "renderDistance".equals(h.id()) && ModCompat.distanceLodMods()
                    ? Math.min(h.max(), 16.0) : h.max();
            // Subtraction instead of a direct compare, for the same wrap-around reason. A missing
            // entry gives 0 and therefore no block.
            boolean blocked = raiseBlockedUntil.getOrDefault(h.id(), 0L) - now > 0;
            views.add(new GovernorPolicy.KnobView(h.id(), values[i], h.min(), max, h.step(),
                    h.quality(), h.domain(), h.idleRaiseOnly(), blocked,
                    isLowImpact(learnedGain.get(h.id()))));
        }
        GovernorPolicy.Phase currentPhase = phase;
        GovernorPolicy.Decision d = GovernorPolicy.decide(
                input, cfg.targetFps, cfg.hysteresisPercent, views, currentPhase);

        // The policy may have run while a target change or a revert reset the state; its decision
        // would act on stale knobs, so it is dropped.
        if (epoch != resetEpoch) {
            lastCycleState = "settings changed during cycle - re-evaluating";
            return false;
        }
        if (d.isNoop()) {
            if (currentPhase == GovernorPolicy.Phase.MAXIMIZING) {
                phase = GovernorPolicy.Phase.HOLDING;
                lastCycleState = "Maximization complete - holding target " + cfg.targetFps + " FPS";
                lastAction = lastCycleState;
                return false;
            }
            lastAction = d.reason();
            lastCycleState = "Policy: " + d.reason();
            return false;
        }
        Handle found = find(handles, d.knobId());
        if (found == null) {
            return false;
        }
        // The 1e-9 margin keeps rounding noise from turning an equal value into a raise.
        boolean isRaise = d.newValue() > d.oldValue() + 1e-9;
        if (found.idleRaiseOnly() && isRaise) {
            pendingRaiseId = found.id();
            pendingRaiseValue = d.newValue();
            lastCycleState = found.id() + " raise pending - applied when a menu is open";
            lastAction = lastCycleState;
            return false;
        }
        // fpsCap changes are neither lowerings nor raises to undo, so they escape the stall pause
        // and the raise backoff.
        boolean isLowering = !isRaise && !"fpsCap".equals(d.knobId());
        if (isLowering && stalled) {
            // Seconds left until the 5-minute retry, never negative.
            long retryS = Math.max(0, (STALL_RETRY_NANOS
                    - (now - stalledAtNanos)) / 1_000_000_000L);
            lastCycleState = String.format(Locale.ROOT,
                    "target unreachable in this scene - lowering paused (retry in %ds or when FPS recover)", retryS);
            lastAction = lastCycleState;
            return false;
        }
        // Only lowerings taken while below the lower band count toward the streak; shader-option
        // and fpsCap changes never do.
        boolean isDescend = isLowering && !d.knobId().startsWith("shader:")
                && effFps < lowerBand;
        if (isDescend) {
            if (descendStreak == 0) {
                fpsAtStreakStart = effFps;
            }
            descendStreak++;
            if (cfg.stopWhenDescentStalls && descendStreak >= STALL_STEPS
                    && effFps < fpsAtStreakStart * 1.03) {
                descendStreak = 0;
                stalled = true;
                stalledAtNanos = now;
                lastCycleState = "lowering had no effect (FPS stayed ~"
                        + Math.round(effFps) + ") - paused, target unreachable in this scene";
                lastAction = lastCycleState;
                LoadShift.LOGGER.info("Governor: {}", lastCycleState);
                return false;
            }
            // A real descent cancels any deferred raise, since raising would work against it.
            pendingRaiseId = null;
        } else {
            descendStreak = 0;
        }

        double newValue = d.newValue();
        apply(acc, found, newValue);
        // Only raises made while holding can be undone; raises during maximization are not
        // remembered.
        if (isRaise && currentPhase == GovernorPolicy.Phase.HOLDING && !"fpsCap".equals(d.knobId())) {
            rememberRaise(d.knobId(), d.oldValue());
        }
        lastChangeWasLowering = isLowering;
        record(now, String.format(Locale.ROOT, "%s: %s \u2192 %s (%s)",
                d.knobId(), fmt(d.oldValue()), fmt(newValue), d.reason()));
        // Must come after record(), which clears learnId; in the other order the sample would be
        // dropped at once.
        if (isDescend) {
            learnFpsBefore = fps;
            // The number of steps the change covered, at least 1. Example: 12 down to 8 with step
            // 1 gives 4 steps, so the gain is divided by 4.
            learnSteps = (int) Math.max(1, Math.round(
                    Math.abs(newValue - d.oldValue()) / Math.max(1e-9, found.step())));
            learnId = d.knobId();
        }
        return true;
    }

    /**
     * Applies one setting and remembers its new current value as the {@link #expected}
     * base (so the governor's own change is not mistaken for a manual change).
     * Runs on the client thread.
     */
    private void apply(ClientAccess acc, Handle h, double value) {
        acc.execute(() -> {
            h.set().accept(value);
            // Stores what the getter reports after setting, not the requested value, so a knob
            // that keeps a slightly different value is not taken for a manual change.
            expected.put(h.id(), h.get().getAsDouble());
        });
    }

    /**
     * Compares current values with the expected ones: with
     * {@code respectManualChanges}, a knob holding a value the governor did not
     * set was moved by the user - it is then left alone (user-locked) until
     * the next target change.
     */
    private void detectManualChanges(LoadShiftConfig cfg, List<Handle> handles, double[] values) {
        for (int i = 0; i < handles.size(); i++) {
            String id = handles.get(i).id();
            if (id.startsWith("shader:")) {
                continue;
            }
            // The baseline moves to the current value every cycle. A knob seen for the first time
            // has no baseline and is never locked on that cycle.
            Double before = expected.put(id, values[i]);
            // Differences below 1e-4 count as equal.
            if (!cfg.respectManualChanges || before == null || Math.abs(values[i] - before) < 1e-4) {
                continue;
            }
            // add() is true only the first time, so a locked knob is logged once and its pending
            // raise, undo and learning are dropped with it.
            if (userLocked.add(id)) {
                if (id.equals(pendingRaiseId)) {
                    pendingRaiseId = null;
                }
                if (id.equals(lastRaiseId)) {
                    lastRaiseId = null;
                }
                if (id.equals(learnId)) {
                    learnId = null;
                }
                log(String.format(Locale.ROOT,
                        "%s: %s \u2192 %s changed by you - left alone until the next target change",
                        id, fmt(before), fmt(values[i])));
            }
        }
    }

    /** Remembers the pre-raise value of a raise so it can be undone if FPS drop. */
    private void rememberRaise(String id, double oldValue) {
        lastRaiseOld = oldValue;
        lastRaiseId = id;
    }

    /** Records a change: dwell clock restarted, pending learning dropped, changeLog entry. */
    private void record(long now, String entry) {
        lastChangeNanos = now;
        learnId = null;
        log(entry);
    }

    private void log(String entry) {
        synchronized (changeLog) {
            changeLog.add(entry);
            // Keeps the newest 50 entries by dropping the oldest.
            if (changeLog.size() > 50) {
                changeLog.remove(0);
            }
        }
        lastAction = entry;
        LoadShift.LOGGER.info("Governor: {}", entry);
    }

    private static Handle find(List<Handle> handles, String id) {
        if (id == null) {
            return null;
        }
        for (Handle h : handles) {
            if (h.id().equals(id)) {
                return h;
            }
        }
        return null;
    }

    private static double valueOf(List<Handle> handles, double[] values, String id) {
        for (int i = 0; i < handles.size(); i++) {
            if (handles.get(i).id().equals(id)) {
                return values[i];
            }
        }
        // NaN when the knob is missing from this cycle's list; every comparison with it is false.
        return Double.NaN;
    }

    private static String fmt(double v) {
        // Whole numbers print without a fraction: 8.0 as "8", 0.5 as "0.5".
        return v == Math.floor(v) ? String.valueOf((long) v) : String.valueOf(v);
    }

    /**
     * First capture of a session: the restore point of each non-shader knob
     * comes from the originals file if present there, otherwise it is the
     * current value; shader options capture their own originals.
     */
    private void captureOriginals(List<Handle> handles, double[] values) {
        Map<String, Double> stored = loadOriginalsFile();
        // Knobs disabled this session keep their restore point from the file too.
        originalValues.putAll(stored);
        for (int i = 0; i < handles.size(); i++) {
            String id = handles.get(i).id();
            if (!id.startsWith("shader:")) {
                // A value saved in the originals file wins over the current value, so a restore
                // point from an earlier session is kept.
                originalValues.put(id, stored.getOrDefault(id, values[i]));
            }
        }
        // Written right away, so the file holds the merged restore point even if the game exits
        // before revert-all.
        saveOriginalsFile();
        ShaderOptionKnobs.captureOriginals();
        LoadShift.LOGGER.info("Governor: originals {} ({} knobs)",
                stored.isEmpty() ? "captured" : "restored from previous session", originalValues.size());
    }

    /** Later captures: knobs not yet in the restore point get their current value. */
    private void captureMissingOriginals(List<Handle> handles, double[] values) {
        boolean added = false;
        for (int i = 0; i < handles.size(); i++) {
            String id = handles.get(i).id();
            // putIfAbsent returns null only for a newly added knob, so the file is rewritten only
            // when something was added.
            if (!id.startsWith("shader:") && originalValues.putIfAbsent(id, values[i]) == null) {
                added = true;
            }
        }
        if (added) {
            saveOriginalsFile();
        }
    }

    private Path originalsFile() {
        Path cfgFile = configFile;
        return cfgFile == null ? null : cfgFile.resolveSibling(ORIGINALS_FILE);
    }

    private Map<String, Double> loadOriginalsFile() {
        Map<String, Double> out = new TreeMap<>();
        Path f = originalsFile();
        if (f == null || !Files.exists(f)) {
            return out;
        }
        try {
            JsonObject obj = JsonParser.parseString(Files.readString(
                    f, StandardCharsets.UTF_8)).getAsJsonObject();
            for (Map.Entry<String, JsonElement> e : obj.entrySet()) {
                // A non-numeric entry aborts the loop; entries read before it are kept.
                out.put(e.getKey(), e.getValue().getAsDouble());
            }
        } catch (Exception e) {
            LoadShift.LOGGER.warn("{} unreadable, capturing fresh originals: {}",
                    ORIGINALS_FILE, e.toString());
        }
        return out;
    }

    private void saveOriginalsFile() {
        Path f = originalsFile();
        if (f == null) {
            return;
        }
        try {
            Files.writeString(f, GSON.toJson(new TreeMap<>(originalValues)),
                    StandardCharsets.UTF_8);
        } catch (Exception e) {
            LoadShift.LOGGER.warn("{} could not be written: {}", ORIGINALS_FILE, e.toString());
        }
    }

    private void deleteOriginalsFile() {
        Path f = originalsFile();
        if (f == null) {
            return;
        }
        try {
            Files.deleteIfExists(f);
        } catch (Exception e) {
            LoadShift.LOGGER.warn("{} could not be deleted: {}", ORIGINALS_FILE, e.toString());
        }
    }

    /**
     * Knobs enabled in the config; improvedTransparency is left out while
     * shaders are active, shader options are added only while shaders are on.
     */
    private List<Handle> enabledHandles(LoadShiftConfig cfg) {
        List<Handle> out = new ArrayList<>();
        // improvedTransparency is left out whenever shaders are active.
        boolean shadersActive = IrisShaderKnob.isAvailable() && IrisShaderKnob.shadersEnabled();
        for (VanillaKnobs.Handle h : VanillaKnobs.all()) {
            if (!cfg.isKnobEnabled(h.id())) {
                continue;
            }
            if (shadersActive && "improvedTransparency".equals(h.id())) {
                continue;
            }
            out.add(wrap(h));
        }
        if (cfg.isKnobEnabled("shaders") && IrisShaderKnob.isAvailable()) {
            out.add(shadersHandle());
        }
        if (cfg.isKnobEnabled("shader:profile") && IrisShaderKnob.isAvailable()
                && IrisShaderKnob.shadersEnabled()) {
            for (ShaderOptionKnobs.Handle sh : ShaderOptionKnobs.handles()) {
                // Shader options are always quality, GPU-side and idle-raise-only.
                out.add(new Handle(sh.id(), sh.min(), sh.max(), sh.step(),
                        sh.get(), sh.set(), true, GovernorPolicy.Domain.GPU, true));
            }
        }
        return out;
    }

    /** All knobs keyed by id (regardless of the config) for revert-all. */
    private Map<String, Handle> handleMap() {
        Map<String, Handle> map = new TreeMap<>();
        for (VanillaKnobs.Handle h : VanillaKnobs.all()) {
            map.put(h.id(), wrap(h));
        }
        if (IrisShaderKnob.isAvailable()) {
            map.put("shaders", shadersHandle());
        }
        return map;
    }

    private static Handle wrap(VanillaKnobs.Handle h) {
        return new Handle(h.id(), h.min(), h.max(), h.step(), h.get(), h.set(),
                h.quality(), h.domain(), h.idleRaiseOnly());
    }

    private static Handle shadersHandle() {
        // Shaders act as a 0/1 knob; any value of 0.5 or above turns them on.
        return new Handle("shaders", 0, 1, 1,
                () -> IrisShaderKnob.shadersEnabled() ? 1.0 : 0.0,
                v -> IrisShaderKnob.setShadersEnabled(v >= 0.5),
                true, GovernorPolicy.Domain.GPU, true);
    }

    /** Uniform control handle for one knob. */
    record Handle(String id, double min, double max, double step,
                  DoubleSupplier get, DoubleConsumer set,
                  boolean quality, GovernorPolicy.Domain domain, boolean idleRaiseOnly) {
    }

    private record TestMeasurement(double fps, Diagnosis diagnosis) {
    }
}
