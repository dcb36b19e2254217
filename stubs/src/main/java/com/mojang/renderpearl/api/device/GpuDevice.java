// Stand-in for the game's GPU device: timestamp query pools and command encoders.
package com.mojang.renderpearl.api.device;

import com.mojang.renderpearl.api.commands.CommandEncoder;
import com.mojang.renderpearl.api.commands.GpuQueryPool;

public class GpuDevice {
    private final CommandEncoder encoder = new CommandEncoder();

    public GpuQueryPool createTimestampQueryPool(int size) {
        return new GpuQueryPool(size);
    }

    public CommandEncoder createCommandEncoder() {
        return encoder;
    }
}
