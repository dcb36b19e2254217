// Stand-in for the game's connection to a server: a command goes to the client commands first (as
// Fabric API does), else to the stand-in server, which knows none; chat comes back as <Player> text.
package net.minecraft.client.multiplayer;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import net.fabricmc.fabric.api.client.command.v2.FabricClientCommandSource;
import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;

public class ClientPacketListener {
    private final Minecraft minecraft;
    private final CommandDispatcher<FabricClientCommandSource> clientCommands;

    public ClientPacketListener(Minecraft minecraft, CommandDispatcher<FabricClientCommandSource> clientCommands) {
        this.minecraft = minecraft;
        this.clientCommands = clientCommands;
    }

    public void sendCommand(String command) {
        String first = command.trim().split("\\s+")[0];
        if (clientCommands.getRoot().getChild(first) == null) {
            minecraft.gui.chat(Component.literal("Unknown or incomplete command"));
            return;
        }
        FabricClientCommandSource source = new FabricClientCommandSource(minecraft);
        try {
            clientCommands.execute(command, source);
        } catch (CommandSyntaxException e) {
            source.sendError(Component.literal(e.getMessage()));
        }
    }

    public void sendChat(String message) {
        minecraft.gui.chat(Component.literal("<Player> " + message));
    }
}
