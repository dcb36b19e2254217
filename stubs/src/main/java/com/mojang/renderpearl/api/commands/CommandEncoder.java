// Stand-in for the game's command encoder: a timestamp is the time it is written (no real GPU).
package com.mojang.renderpearl.api.commands;

public class CommandEncoder {
    public void writeTimestamp(GpuQueryPool pool, int index) {
        pool.record(index, System.nanoTime());
    }
}
