// Stand-in for the game's LocalPlayer: a position and system messages into the chat.
package net.minecraft.client.player;

import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;

public class LocalPlayer {
    private volatile double x;
    private volatile double y;
    private volatile double z;

    public LocalPlayer(double x, double y, double z) {
        setPos(x, y, z);
    }

    public void setPos(double x, double y, double z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public double getX() { return x; }
    public double getY() { return y; }
    public double getZ() { return z; }
    /**
     * These values are fixed here (no rotation, full health of 20), while the game's player
     * reports live values.
     */
    public float getYRot() { return 0f; }
    public float getXRot() { return 0f; }
    public float getHealth() { return 20f; }

    public void sendSystemMessage(Component message) {
        Minecraft.getInstance().gui.chat(message);
    }
}
