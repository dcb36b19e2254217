package de.garvitia.loadshift.analyze;

/**
 * Measured times of one frame in nanoseconds; -1 = not known for this
 * frame, mirroring the Analyzer conventions.
 *
 * GPU busy counts only when > 0; zero or negative means no GPU sample
 * this frame.
 */
public record FrameSample(
        /** the frame time in ns. */
        long frameTimeNanos,
        long cpuWorkNanos,
        /** <= 0 = no GPU sample this frame. */
        long gpuBusyNanos,
        /** -1 if unknown. */
        long gcWorkNanos,
        long surfaceWaitNanos,
        /** process CPU in percent x100; -1 if unknown. */
        long processCpuPctX100) {

    /**
     * Both markers are -1, matching the value Analyzer stores for unknown readings.
     */
    public static final long UNKNOWN = -1;
    public static final long GPU_UNKNOWN = -1;

    /**
     * Strictly positive, unlike the other checks: a zero GPU reading counts as no sample, as in
     * Analyzer.
     */
    public boolean hasGpu() {
        return gpuBusyNanos > 0;
    }

    public boolean hasCpu() {
        return cpuWorkNanos >= 0;
    }

    public boolean hasGc() {
        return gcWorkNanos >= 0;
    }

    public boolean hasSurfaceWait() {
        return surfaceWaitNanos >= 0;
    }

    public boolean hasProcessCpu() {
        return processCpuPctX100 >= 0;
    }
}
