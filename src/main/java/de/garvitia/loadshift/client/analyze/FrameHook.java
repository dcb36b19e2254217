package de.garvitia.loadshift.client.analyze;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.renderpearl.api.commands.CommandEncoder;
import com.mojang.renderpearl.api.commands.GpuQueryPool;
import com.mojang.renderpearl.api.device.GpuDevice;
import com.sun.management.OperatingSystemMXBean;

import de.garvitia.loadshift.LoadShift;
import de.garvitia.loadshift.analyze.Analyzer;

import java.lang.management.GarbageCollectorMXBean;
import java.lang.management.ManagementFactory;
import java.lang.management.ThreadMXBean;
import java.util.List;
import java.util.OptionalLong;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.chunk.SectionRenderDispatcher;

/**
 * Frame hooks: total frame time, GPU time via timestamp queries on every
 * n-th frame, and a background collector for render-thread CPU time, GC
 * time and process CPU load, all fed into {@link #ANALYZER}.
 *
 * <p>Frames are measured start to start. The timestamp query pool is
 * created lazily from {@link RenderSystem#getDevice()}; any failure
 * disables GPU timing for the rest of the session.
 */
public final class FrameHook {

    /** Every 8th frame gets GPU-timed. */
    public static final int GPU_SAMPLE_STRIDE = 8;

    public static final Analyzer ANALYZER = new Analyzer(false, GPU_SAMPLE_STRIDE);

    /**
     * Each slot holds a start and an end timestamp, so the pool has 8 entries. Slot k uses indices
     * 2k and 2k+1.
     */
    private static final int GPU_POOL_SLOTS = 4;

    /** Render-thread CPU time per frame in ns over the collector window, or -1. */
    static volatile long windowCpuPerFrame = -1;
    /** GC time per frame in ns over the collector window, or -1. */
    static volatile long windowGcPerFrame = -1;
    /** Whole-process CPU share x 10000, or -1. */
    static volatile long processCpuPctX100 = -1;
    /** frames completed (render thread); collector-side interval base */
    static volatile long frameCounter;
    /** Render thread, for ThreadMXBean.getThreadCpuTime(). */
    static volatile Thread renderThread;

    private static long lastFrameStart = -1;
    private static long lastFrameTime = -1;
    private static long surfaceWaitAccum;
    private static long surfaceWaitMark;

    /** FPS-limiter wait accumulated within the current frame. */
    private static long limiterWaitAccum;
    private static long limiterWaitMark;

    private static int frameIndex;

    // GPU timing state, only touched from the render thread.
    private static GpuQueryPool queryPool;
    private static boolean gpuDisabled;
    private static boolean gpuMeasuringThisFrame;
    private static boolean gpuEndWritten;
    private static boolean preSubmitHookActive;
    private static int writeSlot;
    private static int slotsWritten;
    /** -1 = this frame has no fresh reading */
    private static long gpuDelta = -1;

    private FrameHook() {
    }

    /** Frame start: updates the frame time and, on every N-th frame, opens
     * the timestamp pair with a write at offset 0.
     */
    public static void onFrameStart() {
        long now = System.nanoTime();
        // The first frame has no predecessor, so a frame time exists only from the second start
        // on.
        if (lastFrameStart > 0) {
            // Frame time runs from start to start, so the value handed over at frame end belongs
            // to the previous frame.
            lastFrameTime = now - lastFrameStart;
        }
        lastFrameStart = now;
        // Wait totals are kept per frame. An open surface-wait mark is not cleared here, so a wait
        // spanning the boundary counts fully in the frame where it ends.
        surfaceWaitAccum = 0;
        limiterWaitAccum = 0;

        // renderThread is set before Collector.start, because the collector reads its thread id as
        // soon as it runs.
        if (renderThread == null) {
            // First call happens on the render thread; the start guard
            // makes further calls no-ops anyway.
            renderThread = Thread.currentThread();
            Collector.start();
        }

        gpuDelta = -1;
        gpuEndWritten = false;
        // frameIndex advances only while GPU timing is on. With stride 8, frames 8, 16, 24 and so
        // on are sampled.
        gpuMeasuringThisFrame = !gpuDisabled && ++frameIndex % GPU_SAMPLE_STRIDE == 0;
        if (gpuMeasuringThisFrame) {
            // The read must come before the write at offset 0 reuses that slot. Each reading is
            // therefore four sampled frames (32 frames) old, which gives the GPU time to finish
            // it.
            gpuReadOldest();
            gpuWrite(0);
        }
    }

    /** Start of a surface wait; the wait time is accumulated per frame. */
    public static void onSurfaceWaitStart() {
        // A mark of 0 means no wait is open, so a second start before the end is ignored.
        if (surfaceWaitMark == 0) {
            surfaceWaitMark = System.nanoTime();
        }
    }

    public static void onSurfaceWaitEnd() {
        if (surfaceWaitMark != 0) {
            surfaceWaitAccum += System.nanoTime() - surfaceWaitMark;
            surfaceWaitMark = 0;
        }
    }

    /**
     * Before submit: on first call tells the analyzer that the GPU window
     * excludes the limiter, then closes the timestamp pair of a sampled frame.
     */
    public static void onBeforeSubmit() {
        if (!preSubmitHookActive) {
            preSubmitHookActive = true;
            ANALYZER.setGpuWindowIncludesLimiter(false);
        }
        // gpuEndWritten stops onFrameEnd from writing a second end timestamp when this hook
        // already wrote one.
        if (gpuMeasuringThisFrame && !gpuEndWritten) {
            gpuWrite(1);
            gpuEndWritten = true;
        }
    }

    /** Start of the FPS limiter wait. */
    public static void onLimiterStart() {
        // Unlike surface waits, a repeated start replaces the open mark and drops the earlier
        // part.
        limiterWaitMark = System.nanoTime();
    }

    public static void onLimiterEnd() {
        if (limiterWaitMark != 0) {
            limiterWaitAccum += System.nanoTime() - limiterWaitMark;
            limiterWaitMark = 0;
        }
    }

    /** Frame end: closes the outstanding measurement window if
     * onBeforeSubmit didn't, hands the frame to the analyzer.
     */
    public static void onFrameEnd() {
        if (gpuMeasuringThisFrame && !gpuEndWritten) {
            gpuWrite(1);
        }
        // The counter also counts frames without a frame time, so the collector's frame deltas
        // include them.
        frameCounter++;
        if (lastFrameTime <= 0) {
            return;
        }
        ANALYZER.accept(lastFrameTime, windowCpuPerFrame, gpuDelta, windowGcPerFrame, surfaceWaitAccum,
                processCpuPctX100, limiterWaitAccum, lastFrameStart);
    }

    private static void disableGpu(Throwable t) {
        gpuDisabled = true;
        LoadShift.LOGGER.warn("GPU timestamp queries disabled: {}", t.toString());
    }

    /** Reads the oldest slot once every pool slot has been written. */
    private static void gpuReadOldest() {
        // Until all 4 slots have been written once, the slot at writeSlot holds no earlier pair.
        if (queryPool == null || slotsWritten < GPU_POOL_SLOTS) {
            return;
        }
        try {
            OptionalLong start = queryPool.getValue(writeSlot * 2);
            // An unavailable result leaves gpuDelta at -1 for this frame. A non-positive delta is
            // dropped as well.
            if (start.isEmpty()) {
                return;
            }
            OptionalLong end = queryPool.getValue(writeSlot * 2 + 1);
            if (end.isPresent()) {
                long delta = end.getAsLong() - start.getAsLong();
                if (delta > 0) {
                    gpuDelta = delta;
                }
            }
        } catch (Throwable t) {
            disableGpu(t);
        }
    }

    private static void gpuWrite(int index) {
        try {
            if (queryPool == null) {
                GpuDevice device = RenderSystem.getDevice();
                if (device == null) {
                    // Device not ready yet - retry next sample window.
                    return;
                }
                queryPool = device.createTimestampQueryPool(GPU_POOL_SLOTS * 2);
                LoadShift.LOGGER.info("GPU timestamp queries active (renderpearl, every {}. frame)",
                        GPU_SAMPLE_STRIDE);
            }
            CommandEncoder encoder = RenderSystem.getDevice().createCommandEncoder();
            encoder.writeTimestamp(queryPool, writeSlot * 2 + index);
            // The slot advances only after the end timestamp, so the start and end of one frame
            // share a slot.
            if (index == 1) {
                writeSlot = (writeSlot + 1) % GPU_POOL_SLOTS;
                slotsWritten++;
            }
        } catch (Throwable t) {
            disableGpu(t);
        }
    }

    /**
     * Background sampler: every 250 ms reads render-thread CPU time, GC time,
     * process CPU load, vsync and the chunk queue, and publishes the analyzer.
     */
    static final class Collector implements Runnable {
        private static final long PERIOD_MS = 250;

        /** Cumulative CPU, GC and frame readings are kept in a ring of
         * {@code WINDOW_PERIODS + 1} samples; per-frame figures are taken
         * over the whole ring.
         */
        private static final int WINDOW_PERIODS = 8;
        /**
         * The ring has 9 entries. Once full, it spans 8 periods of 250 ms, which is a 2 s window.
         */
        private final long[] cpuHist = new long[WINDOW_PERIODS + 1];
        private final long[] gcHist = new long[WINDOW_PERIODS + 1];
        private final long[] frameHist = new long[WINDOW_PERIODS + 1];
        private int histHead;
        private int histCount;
        private static final int CORES = Runtime.getRuntime().availableProcessors();

        private long lastProcCpu = -1;
        private long lastProcWall;

        private static volatile boolean started;

        private final ThreadMXBean threadBean = ManagementFactory.getThreadMXBean();
        private final List<GarbageCollectorMXBean> gcBeans = ManagementFactory.getGarbageCollectorMXBeans();
        private final OperatingSystemMXBean osBean = osBean();

        /**
         * Together with the synchronized flag, this starts at most one collector thread. It is a
         * daemon so it does not keep the JVM alive.
         */
        static synchronized void start() {
            if (started) {
                return;
            }
            started = true;
            Thread t = new Thread(new Collector(), "loadshift-collector");
            t.setDaemon(true);
            // Low priority so sampling does not compete with the game.
            t.setPriority(Thread.MIN_PRIORITY);
            t.start();
        }

        private static OperatingSystemMXBean osBean() {
            try {
                return (OperatingSystemMXBean) ManagementFactory.getOperatingSystemMXBean();
            } catch (Throwable t) {
                // no com.sun bean - process CPU stays unmeasured
                return null;
            }
        }

        @Override
        public void run() {
            boolean cpuTiming = initCpuTiming();
            long tid = renderThread.threadId();
            // Seed the ring so the first period already yields a window.
            pushHistory(cpuTiming ? threadBean.getThreadCpuTime(tid) : -1, gcTotalNanos(), FrameHook.frameCounter);
            while (true) {
                try {
                    Thread.sleep(PERIOD_MS);
                    long cpu = cpuTiming ? threadBean.getThreadCpuTime(tid) : -1;
                    long gc = gcTotalNanos();
                    pushHistory(cpu, gc, FrameHook.frameCounter);

                    // Per-frame figures over the oldest/newest ring pair; a
                    // negative CPU endpoint makes the CPU figure -1.
                    int oldest = (histHead - histCount + cpuHist.length) % cpuHist.length;
                    int newest = (histHead - 1 + cpuHist.length) % cpuHist.length;
                    long df = frameHist[newest] - frameHist[oldest];
                    // If no frame completed in the window, the previous figures stay, which also
                    // avoids dividing by zero.
                    if (df > 0) {
                        FrameHook.windowCpuPerFrame = (cpuHist[newest] < 0 || cpuHist[oldest] < 0)
                                ? -1 : (cpuHist[newest] - cpuHist[oldest]) / df;
                        FrameHook.windowGcPerFrame = (gcHist[newest] - gcHist[oldest]) / df;
                    }
                    if (osBean != null) {
                        long now = System.nanoTime();
                        long procCpu = osBean.getProcessCpuTime();
                        // The first reading only primes the baseline. Example: 2 s of CPU over 1 s
                        // of wall time on 8 cores gives 0.25, stored as 2500.
                        if (lastProcCpu >= 0 && procCpu >= 0 && now > lastProcWall) {
                            // share of ALL cores: 1.0 = all cores maxed
                            double all = (procCpu - lastProcCpu) / ((double) (now - lastProcWall) * CORES);
                            FrameHook.processCpuPctX100 = Math.round(Math.min(1.0, all) * 10000);
                        }
                        lastProcCpu = procCpu;
                        lastProcWall = now;
                    }
                    Minecraft mc = Minecraft.getInstance();
                    if (mc != null && mc.options != null) {
                        // Live setting, read every period so a toggle is
                        // picked up.
                        FrameHook.ANALYZER.setVsyncEnabled(
                                Boolean.TRUE.equals(mc.options.enableVsync().get()));
                    }
                    FrameHook.ANALYZER.reportChunkQueue(chunkQueue(mc));
                    FrameHook.ANALYZER.publish();
                } catch (InterruptedException e) {
                    return;
                } catch (Throwable ignored) {
                    // one faulty bean must not end the sampler
                }
            }
        }

        /** Appends the period's absolute cumulative readings to the ring. */
        private void pushHistory(long cpu, long gc, long frames) {
            cpuHist[histHead] = cpu;
            gcHist[histHead] = gc;
            frameHist[histHead] = frames;
            histHead = (histHead + 1) % cpuHist.length;
            histCount = Math.min(cpuHist.length, histCount + 1);
        }

        /**
         * Sections waiting for a rebuild, from the render dispatcher, or -1
         * while no world renderer exists.
         */
        private static int chunkQueue(Minecraft mc) {
            try {
                if (mc == null || mc.level == null || mc.levelRenderer == null) {
                    return -1;
                }
                SectionRenderDispatcher dispatcher = mc.levelRenderer.sectionRenderDispatcher();
                return dispatcher == null ? -1 : dispatcher.getCompileQueueSize();
            } catch (Throwable t) {
                return -1;
            }
        }

        /** Enables thread CPU time accounting if the JVM allows it.
         *
         * @return {@code false} if it is unsupported or could not be enabled,
         *         {@code true} otherwise.
         */
        private boolean initCpuTiming() {
            try {
                if (!threadBean.isThreadCpuTimeSupported()) {
                    return false;
                }
                if (!threadBean.isThreadCpuTimeEnabled()) {
                    // This setting applies to thread CPU accounting for the whole JVM.
                    threadBean.setThreadCpuTimeEnabled(true);
                }
                return true;
            } catch (Throwable ignored) {
                return false;
            }
        }

        /**
         * Cumulative GC time in nanoseconds, summed over all collectors
         * except concurrent ones.
         */
        private long gcTotalNanos() {
            long total = 0;
            for (GarbageCollectorMXBean bean : gcBeans) {
                // Only stop-the-world collections stall frames; skip
                // concurrent collectors.
                if (bean.getName().contains("Concurrent")) {
                    continue;
                }
                total += bean.getCollectionTime();
            }
            // getCollectionTime is in milliseconds, so 12 ms becomes 12,000,000 ns.
            return total * 1_000_000L;
        }
    }
}
