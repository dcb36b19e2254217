// Stand-in for the game's GPU query pool: one timestamp a slot, empty until written.
package com.mojang.renderpearl.api.commands;

import java.util.OptionalLong;

public class GpuQueryPool {
    private final long[] values;
    private final boolean[] written;

    public GpuQueryPool(int size) {
        values = new long[size];
        written = new boolean[size];
    }

    void record(int index, long value) {
        values[index] = value;
        written[index] = true;
    }

    public OptionalLong getValue(int index) {
        return written[index] ? OptionalLong.of(values[index]) : OptionalLong.empty();
    }
}
