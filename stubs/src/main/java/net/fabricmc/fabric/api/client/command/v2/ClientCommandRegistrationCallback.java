// Stand-in for Fabric API's ClientCommandRegistrationCallback: fired with the client command
// dispatcher when the client joins a world.
package net.fabricmc.fabric.api.client.command.v2;

import com.mojang.brigadier.CommandDispatcher;

import net.fabricmc.fabric.api.event.Event;
import net.minecraft.commands.CommandBuildContext;

@FunctionalInterface
public interface ClientCommandRegistrationCallback {
    Event<ClientCommandRegistrationCallback> EVENT = new Event<>(listeners -> (dispatcher, context) -> {
        for (ClientCommandRegistrationCallback l : listeners) {
            l.register(dispatcher, context);
        }
    });

    void register(CommandDispatcher<FabricClientCommandSource> dispatcher, CommandBuildContext buildContext);
}
