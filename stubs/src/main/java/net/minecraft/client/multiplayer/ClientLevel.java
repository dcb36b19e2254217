// Stand-in for the game's ClientLevel: the joined world (no blocks or entities here).
package net.minecraft.client.multiplayer;

public class ClientLevel {
}
