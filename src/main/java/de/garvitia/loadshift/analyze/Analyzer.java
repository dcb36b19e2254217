package de.garvitia.loadshift.analyze;

import java.util.Arrays;

/**
 * Aggregates frame samples into a rolling window and computes FPS and
 * percentiles (P50/P95/P99) plus GPU, CPU, GC, surface-wait and limiter
 * shares.
 *
 * Pure algorithm unit (same pattern as Classifier): no Minecraft API.
 * Readers only see the volatile snapshot, which is rebuilt on publish.
 * GPU / GC / surface-wait / limiter shares are medians of per-frame ratios
 * (value / frame time) - robust against individual spike frames; the CPU
 * share is the median CPU time over the median frame time.
 */
public final class Analyzer {

    private static final int CAPACITY = 1024;       // ~17 s window at 60 FPS

    /**
     * All eight long arrays are index-parallel: slot i of each holds the same frame.
     */
    private final long[] frameTimes = new long[CAPACITY];
    private final long[] cpuTimes = new long[CAPACITY];
    private final long[] gpuTimes = new long[CAPACITY];
    private final long[] gcTimes = new long[CAPACITY];
    private final long[] surfaceWaits = new long[CAPACITY];
    private final long[] processCpus = new long[CAPACITY];
    private final long[] limiterWaits = new long[CAPACITY];
    /** Timestamp (ns) of each recorded frame - for window statistics. */
    private final long[] frameStamps = new long[CAPACITY];

    /**
     * Frames held in the ring, saturating at CAPACITY once the buffer has wrapped.
     */
    private int count;
    /** Last chunk-queue readings - averaged for the diagnosis. */
    private final int[] chunkQueues = new int[8];
    private int chunkQueueHead;
    private int chunkQueueCount;
    private int head;   // next write index

    private volatile boolean vsyncEnabled;

    /**
     * True (default) = the recorded GPU region includes the limiter sleep,
     * which is subtracted per frame before the GPU share is computed.
     * False = the region is pure GPU busy time and is used as is.
     */
    private volatile boolean gpuWindowIncludesLimiter = true;

    private volatile Snapshot snapshot = Snapshot.EMPTY;

    private int sincePublish;
    private final boolean autoPublish;
    private final int gpuSampleStride;

    public Analyzer() {
        this(true, 1);
    }

    public Analyzer(boolean autoPublish, int gpuSampleStride) {
        this.autoPublish = autoPublish;
        // Clamped to at least 1 because shareRatio divides the validity requirement by it.
        this.gpuSampleStride = Math.max(1, gpuSampleStride);
    }

    /** Convenience overload for a record sample. */
    public void accept(FrameSample sample) {
        accept(sample.frameTimeNanos(), sample.cpuWorkNanos(), sample.gpuBusyNanos(),
                sample.gcWorkNanos(), sample.surfaceWaitNanos(), sample.processCpuPctX100());
    }

    /** Convenience overload without the limiter value (-1 = unknown). */
    public void accept(long frameTimeNanos, long cpuWorkNanos, long gpuBusyNanos,
                       long gcWorkNanos, long surfaceWaitNanos, long processCpuPctX100) {
        accept(frameTimeNanos, cpuWorkNanos, gpuBusyNanos, gcWorkNanos,
                surfaceWaitNanos, processCpuPctX100, -1L);
    }

    /**
     * Records one frame stamped with System.nanoTime() - all values in ns,
     * limiterWaitNanos = time the FPS cap sleeps (-1 unknown), which
     * separates a cap from a real bottleneck. Publishes automatically
     * (throttled) if auto-publish is enabled.
     */
    public void accept(long frameTimeNanos, long cpuWorkNanos, long gpuBusyNanos,
                       long gcWorkNanos, long surfaceWaitNanos, long processCpuPctX100,
                       long limiterWaitNanos) {
        accept(frameTimeNanos, cpuWorkNanos, gpuBusyNanos, gcWorkNanos,
                surfaceWaitNanos, processCpuPctX100, limiterWaitNanos,
                System.nanoTime());
    }

    /** As above with an explicit stamp. */
    public void accept(long frameTimeNanos, long cpuWorkNanos, long gpuBusyNanos,
                       long gcWorkNanos, long surfaceWaitNanos, long processCpuPctX100,
                       long limiterWaitNanos, long stampNanos) {
        // Non-positive frame times are dropped entirely: nothing is stored and count does not
        // move.
        if (frameTimeNanos <= 0) {
            return;
        }
        int idx = head;
        frameTimes[idx] = frameTimeNanos;
        // Every negative input is normalized to -1 so readers test only one marker; GPU also
        // treats 0 as unknown.
        cpuTimes[idx] = cpuWorkNanos >= 0 ? cpuWorkNanos : -1;
        gpuTimes[idx] = gpuBusyNanos > 0 ? gpuBusyNanos : -1;
        gcTimes[idx] = gcWorkNanos >= 0 ? gcWorkNanos : -1;
        surfaceWaits[idx] = surfaceWaitNanos >= 0 ? surfaceWaitNanos : -1;
        processCpus[idx] = processCpuPctX100 >= 0 ? processCpuPctX100 : -1;
        limiterWaits[idx] = limiterWaitNanos >= 0 ? limiterWaitNanos : -1;
        frameStamps[idx] = stampNanos;
        // Wraps after the last slot, overwriting the oldest frame.
        head = (idx + 1) % CAPACITY;
        if (count < CAPACITY) {
            count++;
        }

        // Publishes on every frame until 20 frames exist, then on every 20th frame, e.g. frames
        // 1..19 each publish, later frames 39, 59, ...
        if (autoPublish && (++sincePublish >= 20 || count < 20)) {
            sincePublish = 0;
            publishSnapshot();
        }
    }

    /** Publishes immediately. */
    public void publish() {
        publishSnapshot();
    }

    /**
     * VSync changes the treatment of surface waits (VSYNC_CAPPED vs.
     * GPU_BOUND) - republishing lets the label flip without waiting
     * for the next throttled publish.
     */
    public void setVsyncEnabled(boolean vsync) {
        // Only a real change republishes; repeated calls with the same value are free.
        if (this.vsyncEnabled != vsync) {
            this.vsyncEnabled = vsync;
            if (autoPublish) {
                publishSnapshot();
            }
        }
    }

    public Snapshot snapshot() {
        return snapshot;
    }

    /** See gpuWindowIncludesLimiter. */
    public void setGpuWindowIncludesLimiter(boolean includes) {
        // No republish here; the new mode applies from the next publish.
        this.gpuWindowIncludesLimiter = includes;
    }

    /**
     * Records a chunk-queue reading; a negative value clears the readings.
     * The diagnosis combines the average with frame spikes
     * (CHUNK_GEN_BOUND).
     */
    public synchronized void reportChunkQueue(int size) {
        // Any negative size clears; resetting the head keeps the filled slots at 0..count-1.
        if (size < 0) {
            chunkQueueCount = 0;
            chunkQueueHead = 0;
            return;
        }
        chunkQueues[chunkQueueHead] = size;
        chunkQueueHead = (chunkQueueHead + 1) % chunkQueues.length;
        // Count saturates at 8, after which the oldest reading is overwritten.
        chunkQueueCount = Math.min(chunkQueues.length, chunkQueueCount + 1);
    }

    /** Mean of the queue readings, -1 if there are none. */
    private double chunkQueueAverage() {
        // -1 with no readings keeps the Classifier's chunk rule from firing.
        if (chunkQueueCount == 0) {
            return -1;
        }
        long sum = 0;
        // Summing slots 0..count-1 is exact: slots fill from 0 upward after a clear and all 8 are
        // filled once count reaches 8.
        for (int i = 0; i < chunkQueueCount; i++) {
            sum += chunkQueues[i];
        }
        return (double) sum / chunkQueueCount;
    }

    /**
     * Window statistics since the stamp: frame count, FPS from the median
     * frame time and low FPS from the P99 frame time. Walks back from the
     * newest frame until a frame stamped before sinceNanos.
     */
    public Window windowSince(long sinceNanos) {
        int n = count;
        int h = head;
        long[] frames = new long[n];
        int m = 0;
        // Walks newest to oldest and stops at the first older stamp, so stamps are assumed to rise
        // in write order.
        for (int i = 1; i <= n; i++) {
            int idx = (h - i + CAPACITY) % CAPACITY;
            // Subtraction instead of a direct compare keeps the test correct across a
            // System.nanoTime() wraparound.
            if (frameStamps[idx] - sinceNanos < 0) {
                break;
            }
            frames[m++] = frameTimes[idx];
        }
        if (m == 0) {
            return new Window(0.0, 0.0, 0);
        }
        Arrays.sort(frames, 0, m);
        // Nearest-rank index, e.g. m = 100 gives P50 = index round(49.5) = 50 and P99 = index
        // round(98.01) = 98.
        double p50 = frames[(int) Math.round(0.50 * (m - 1))];
        double p99 = frames[(int) Math.round(0.99 * (m - 1))];
        // 1e9 divided by ns per frame, e.g. a 16_666_667 ns median gives 60 FPS.
        return new Window(p50 > 0 ? 1_000_000_000d / p50 : 0.0,
                p99 > 0 ? 1_000_000_000d / p99 : 0.0, m);
    }

    /** fps = from the median frame time, lowFps = P99-derived. */
    public record Window(double fps, double lowFps, int frames) {
    }

    /** Published snapshot. GPU/GC/wait shares and process CPU: -1 = unknown. */
    public record Snapshot(
            double fps,
            double p50FrameMs,
            double p95FrameMs,
            double p99FrameMs,
            double gpuShare,
            double cpuShare,
            double gcShare,
            double surfaceWaitShare,
            double processCpuPct,
            int samples,
            Diagnosis diagnosis,
            String detail,
            /* mean of the recent chunk-queue readings, -1 = no readings */
            double chunkQueue) {

        /** Low FPS (worst 1 % of the window). */
        public double lowFps() {
            // Same as Window.lowFps but from milliseconds, e.g. 25 ms gives 40 FPS.
            return p99FrameMs > 0 ? 1000.0 / p99FrameMs : 0.0;
        }

        /**
         * Shares -1 mark unknown, samples 0 and SAMPLING match what Classifier returns below
         * MIN_SAMPLES.
         */
        public static final Snapshot EMPTY = new Snapshot(
                0, 0, 0, 0, -1, 0, -1, -1, -1, 0,
                Diagnosis.SAMPLING, "Collecting data...", -1);
    }

    /** Copies the ring buffer, computes percentiles and shares and publishes a new snapshot. */
    private synchronized void publishSnapshot() {
        int n = count;
        int h = head;
        // Copies ordered oldest->newest, removes the ring buffer index jump.
        long[] frames = new long[n];
        long[] cpus = new long[n];
        long[] gpus = new long[n];
        long[] gcs = new long[n];
        long[] waits = new long[n];
        long[] procs = new long[n];
        long[] limits = new long[n];
        // Index of the oldest frame, e.g. count 1024 and head 5 give 5; count 10 and head 10 give
        // 0.
        int start = (h - n + CAPACITY) % CAPACITY;
        for (int i = 0; i < n; i++) {
            int idx = (start + i) % CAPACITY;
            frames[i] = frameTimes[idx];
            cpus[i] = cpuTimes[idx];
            gpus[i] = gpuTimes[idx];
            gcs[i] = gcTimes[idx];
            waits[i] = surfaceWaits[idx];
            procs[i] = processCpus[idx];
            limits[i] = limiterWaits[idx];
        }

        // The unsorted frames stay index-parallel to the other arrays for shareRatio.
        long[] sortedFrames = frames.clone();
        Arrays.sort(sortedFrames);
        Arrays.sort(cpus);

        double p50Frame = percentile(sortedFrames, 0.50);
        double p95Frame = percentile(sortedFrames, 0.95);
        double p99Frame = percentile(sortedFrames, 0.99);
        // Median CPU time of the frames with a reading over median frame time, e.g. 8 ms over
        // 16 ms gives 0.5; 0 with no reading. Sorted, the unknown (-1) frames come first.
        int cpuKnownFrom = 0;
        while (cpuKnownFrom < n && cpus[cpuKnownFrom] < 0) {
            cpuKnownFrom++;
        }
        double cpuShare = p50Frame > 0
                ? percentileLong(Arrays.copyOfRange(cpus, cpuKnownFrom, n), 0.50) / p50Frame : 0;
        // Share of frame time the FPS cap sleeps.
        double limiterShare = shareRatio(limits, frames, n, 0.0, 1.5, false, 1);
        // Pure GPU busy = region minus the included limiter sleep,
        // see gpuWindowIncludesLimiter.
        long[] gpuWork = new long[n];
        boolean subtractLimiter = gpuWindowIncludesLimiter;
        for (int i = 0; i < n; i++) {
            // Math.max(1, ...) keeps the value positive so the strictPositive filter still counts
            // the frame, e.g. a 15 ms region with 10 ms limiter gives 5 ms, with 12 ms limiter on
            // an 11 ms region gives 1.
            gpuWork[i] = (subtractLimiter && gpus[i] > 0 && limits[i] > 0)
                    ? Math.max(1, gpus[i] - limits[i]) : gpus[i];
        }
        // Raw region must reach a median of at least 0.02; the limiter-subtracted share may then
        // fall to 0.
        double rawGpuShare = shareRatio(gpus, frames, n, 0.02, 1.5, true, gpuSampleStride);
        // Validity is decided on the raw region samples, not on the
        // limiter-subtracted share; NaN = no reliable signal.
        double gpuShare = Double.isNaN(rawGpuShare) ? Double.NaN
                : shareRatio(gpuWork, frames, n, 0.0, 1.5, true, gpuSampleStride);
        double gcShare = shareRatio(gcs, frames, n, 0.0, 1.5, false, 1);
        double waitShare = shareRatio(waits, frames, n, 0.0, 1.5, false, 1);
        // Process CPU is reported as median (x100); -1 = no reliable signal.
        long[] procCopy = new long[n];
        int procValid = 0;
        for (int i = 0; i < n; i++) {
            if (procs[i] >= 0) {
                procCopy[procValid++] = procs[i];
            }
        }
        double processCpuPct;
        // At least 70 % of frames must carry a reading, truncated, e.g. n = 10 needs 7; at least
        // one reading in any case.
        if (procValid > 0 && procValid >= (int) (n * 0.7)) {
            Arrays.sort(procCopy, 0, procValid);
            // Readings are percent x100, so 4250 becomes 42.5 %.
            processCpuPct = procCopy[medianIndex(procValid)] / 100.0;
        } else {
            processCpuPct = -1;
        }

        double fps = p50Frame > 0 ? 1_000_000_000d / p50Frame : 0;
        double chunkQueue = chunkQueueAverage();
        // Spike ratio P99/P50 of the window - together with the chunk backlog
        // it identifies terrain building.
        double stutterRatio = p50Frame > 0 ? p99Frame / p50Frame : 1.0;
        Classifier.Result result = Classifier.classify(
                /* Sample count = frames of the window */ n,
                gpuShare, cpuShare, gcShare, waitShare, vsyncEnabled,
                /* -1 = unknown (Double.NaN maps to -1) */ Double.isNaN(limiterShare) ? -1 : limiterShare,
                chunkQueue, stutterRatio);

        snapshot = new Snapshot(
                fps,
                p50Frame / 1_000_000d,
                p95Frame / 1_000_000d,
                p99Frame / 1_000_000d,
                /* NaN = no reliable signal -> -1 (no value) */ Double.isNaN(gpuShare) ? -1 : gpuShare,
                cpuShare,
                Double.isNaN(gcShare) ? -1 : gcShare,
                /* NaN = no reliable signal -> -1 (no value) */ Double.isNaN(waitShare) ? -1 : waitShare,
                processCpuPct,
                n,
                result.diagnosis(),
                result.detail(),
                /* avg chunk backlog (-1 = no readings) */ chunkQueue);
    }

    /**
     * Median of the per-frame ratios value / frame time, NaN if fewer than
     * 70 % of the frames (divided by the stride) carry a value OR the median
     * lies outside the plausible [minPlausible, maxPlausible] range.
     */
    private static double shareRatio(long[] values, long[] frames, int n,
                                     double minPlausible, double maxPlausible,
                                     boolean strictPositive, /* sparse GPU queries: the required
                                     number of valid frames is divided by the stride */
                                     int stride) {
        long[] ratiosX10000 = new long[n];
        int valid = 0;
        for (int i = 0; i < n; i++) {
            boolean hasValue = strictPositive ? values[i] > 0 : values[i] >= 0;
            if (hasValue) {
                // Ratio scaled by 10_000 to keep integer precision, e.g. 4 ms over 16 ms gives
                // 2500, later 0.25.
                ratiosX10000[valid++] = values[i] * 10_000L / Math.max(1L, frames[i]);
            }
        }
        // Stride lowers the requirement for sparse GPU queries, e.g. n = 600 and stride 4 need 105
        // valid frames; valid == 0 covers windows small enough that the requirement truncates to
        // 0.
        if (valid == 0 || valid < (int) (n * 0.7 / stride)) {
            return Double.NaN;
        }
        Arrays.sort(ratiosX10000, 0, valid);
        double share = ratiosX10000[medianIndex(valid)] / 10_000d;
        // A median outside [minPlausible, maxPlausible] counts as no signal, not as a clamped
        // value.
        return share >= minPlausible && share <= maxPlausible ? share : Double.NaN;
    }

    /** Lower median index for n sorted values. */
    private static int medianIndex(int n) {
        // Lower median, e.g. n = 4 gives index 1 and n = 5 gives index 2.
        return (n - 1) / 2;
    }

    private static double percentile(long[] sorted, double p) {
        if (sorted.length == 0) {
            return 0;
        }
        // Nearest rank by rounding, no interpolation between neighbours.
        int idx = (int) Math.round(p * (sorted.length - 1));
        return sorted[idx];
    }

    private static double percentileLong(long[] sorted, double p) {
        // Same unit (ns) - no conversion needed.
        return percentile(sorted, p);
    }
}
