/*
 * Table test of Classifier.classify, where each row gives the classifier's inputs and the expected
 * diagnosis. Several rows come in pairs on either side of a threshold: 59 against 60 samples, GC
 * 0.149 against 0.15, spikes 1.79 against 1.8, a wait of 0.25 against 0.26, and a GPU lead over
 * CPU of 0.11 against 0.10.
 */
package de.garvitia.loadshift.analyze;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

class ClassifierTest {
    /**
     * NaN and -1 stand for a missing signal. The GC row gives GC_BOUND even with every other
     * signal high, so GC outranks backlog, limiter and vsync.
     */
    @ParameterizedTest(name = "{0}")
    @CsvSource({
        // case,                     samples, gpu,  cpu,  gc,    wait, vsync, limiter, chunks, spikes, expected
        "too few frames,             59,      0.9,  0.1,  0,     0,    false, -1,      -1,     1,      SAMPLING",
        "no GPU signal,              60,      NaN,  0.95, 0,     0,    false, -1,      -1,     1,      UNCERTAIN",
        "GC over the rest,           60,      0.9,  0.1,  0.15,  0.5,  true,  0.5,     100,    3,      GC_BOUND",
        "GC just below,              60,      0.9,  0.1,  0.149, 0,    false, -1,      -1,     1,      GPU_BOUND",
        "backlog with spikes,        60,      0.9,  0.1,  0,     0.5,  true,  0.5,     50,     1.8,    CHUNK_GEN_BOUND",
        "backlog without spikes,     60,      0.9,  0.1,  0,     0,    false, -1,      500,    1.79,   GPU_BOUND",
        "limiter sleeps,             60,      0.3,  0.2,  0,     0.5,  true,  0.10,    -1,     1,      FPS_CAPPED",
        "vsync wait,                 60,      0.3,  0.2,  0,     0.26, true,  0.09,    -1,     1,      VSYNC_CAPPED",
        "wait of exactly 25%,        60,      0.3,  0.2,  0,     0.25, true,  -1,      -1,     1,      UNCERTAIN",
        "wait without vsync,         60,      0.3,  0.2,  0,     0.26, false, -1,      -1,     1,      GPU_BOUND",
        "both high,                  60,      0.9,  0.75, 0,     0,    false, -1,      -1,     1,      UNCERTAIN",
        "GPU with margin,            60,      0.85, 0.74, 0,     0,    false, -1,      -1,     1,      GPU_BOUND",
        "GPU without margin,         60,      0.85, 0.75, 0,     0,    false, -1,      -1,     1,      UNCERTAIN",
        "CPU with margin,            60,      0.5,  0.85, 0,     0,    false, -1,      -1,     1,      CPU_RENDER_BOUND",
        "borderline,                 60,      0.8,  0.5,  -1,    -1,   false, -1,      -1,     1,      UNCERTAIN",
    })
    void diagnosis(String name, int samples, double gpu, double cpu, double gc, double wait, boolean vsync,
                   double limiter, double chunks, double spikes, Diagnosis expected) {
        // Only the diagnosis in the returned result is compared.
        assertEquals(expected, Classifier.classify(samples, gpu, cpu, gc, wait, vsync, limiter, chunks, spikes).diagnosis());
    }
}
