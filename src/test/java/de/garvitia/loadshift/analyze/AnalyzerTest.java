/*
 * Checks the frame analyzer's statistics by feeding it synthetic frames through accept and reading
 * what publish makes visible in snapshot. Times are in nanoseconds, and -1 marks a missing
 * reading. The second test shows sparse, missing or implausible signals coming out as -1 or
 * UNCERTAIN instead of a number.
 */
package de.garvitia.loadshift.analyze;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class AnalyzerTest {
    /**
     * One millisecond expressed in nanoseconds.
     */
    private static final long MS = 1_000_000L;

    @Test
    void percentilesFpsAndShares() {
        Analyzer a = new Analyzer(false, 1);
        // Because this frame is dropped, the sample count below is 100, not 101.
        a.accept(0, 1, 1, 1, 1, 1, 1, 0); // no frame time: dropped
        for (int i = 1; i <= 100; i++) {
            // frame i ms; CPU half of it; GPU window 80 % including a 20 % limiter sleep; wait 10 %
            a.accept(i * MS, i * MS / 2, i * MS * 8 / 10, 0, i * MS / 10, 2500, i * MS * 2 / 10, i);
        }
        a.publish();
        Analyzer.Snapshot s = a.snapshot();
        assertEquals(100, s.samples());
        // The sorted frame times are exactly 1 to 100 ms, so each percentile reads as a frame
        // length, and fps is derived from the 51 ms median.
        assertEquals(51.0, s.p50FrameMs());
        assertEquals(95.0, s.p95FrameMs());
        assertEquals(99.0, s.p99FrameMs());
        assertEquals(1000.0 / 51, s.fps(), 1e-9);
        assertEquals(0.5, s.cpuShare(), 1e-9);
        assertEquals(0.6, s.gpuShare(), 1e-9); // limiter taken out of the GPU window
        assertEquals(0.1, s.surfaceWaitShare(), 1e-9);
        assertEquals(0.0, s.gcShare());
        // The constant 2500 reading per frame reports as 25.0 percent.
        assertEquals(25.0, s.processCpuPct());

        a.setGpuWindowIncludesLimiter(false);
        a.publish();
        assertEquals(0.8, a.snapshot().gpuShare(), 1e-9);

        // windowSince(91) takes the frames indexed 91 to 100, which is ten frames. Their 96 ms
        // median gives 1000/96, and the slowest frame of 100 ms gives the low FPS. An index past
        // the last frame yields no frames.
        Analyzer.Window w = a.windowSince(91);
        assertEquals(10, w.frames());
        assertEquals(1000.0 / 96, w.fps(), 1e-9);
        assertEquals(1000.0 / 100, w.lowFps(), 1e-9);
        assertEquals(0, a.windowSince(101).frames());
    }

    @Test
    void sparseOrImplausibleSignalsAreUnknown() {
        Analyzer a = new Analyzer(false, 8);
        for (int i = 0; i < 80; i++) {
            // GPU only every 8th frame (enough for stride 8); GC readings missing; process CPU on too few frames
            a.accept(10 * MS, 5 * MS, i % 8 == 0 ? 9 * MS : -1, -1, 0, i < 50 ? 100 : -1, 0, i);
        }
        a.reportChunkQueue(80);
        a.reportChunkQueue(40);
        a.publish();
        Analyzer.Snapshot s = a.snapshot();
        // Ten GPU readings of 9 ms on 10 ms frames give 0.9, even with the other 70 readings
        // missing.
        assertEquals(0.9, s.gpuShare(), 1e-9);
        assertEquals(-1, s.gcShare());
        assertEquals(-1, s.processCpuPct());
        // Chunk queue reports of 80 and 40 average to 60, and a later -1 turns the value back to
        // unknown.
        assertEquals(60.0, s.chunkQueue());
        a.reportChunkQueue(-1);
        a.publish();
        assertEquals(-1, a.snapshot().chunkQueue());

        Analyzer c = new Analyzer(false, 1);
        // Publishing before any frame has arrived must not fail.
        c.publish(); // before the first frame
        c.accept(10 * MS, 5 * MS, 9 * MS, 0, 0, -1, 0, 0);
        c.publish();
        assertEquals(-1, c.snapshot().processCpuPct());

        Analyzer b = new Analyzer(false, 1);
        for (int i = 0; i < 80; i++) {
            b.accept(10 * MS, 5 * MS, 10 * MS / 100, 0, 0, 0, 0, i); // GPU median 1 %: below plausible
        }
        b.publish();
        assertEquals(-1, b.snapshot().gpuShare());
        assertEquals(Diagnosis.UNCERTAIN, b.snapshot().diagnosis());
    }
}
