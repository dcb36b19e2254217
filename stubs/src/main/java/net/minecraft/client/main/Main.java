// The launcher: plays the host's part that Fabric Loader, Mixin and the game play on a real
// install. Loads the mods, runs their `main` then `client` entrypoints, joins the stand-in world,
// fires the client command registration and runs the frame loop. The console is the keyboard:
// {key} presses a key, any other line is typed into the open screen or sent as chat (/... is a
// command); end of input stops the game.
package net.minecraft.client.main;

import com.mojang.blaze3d.platform.InputConstants;
import com.mojang.brigadier.CommandDispatcher;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.api.ModInitializer;
import net.fabricmc.fabric.api.client.command.v2.ClientCommandRegistrationCallback;
import net.fabricmc.fabric.api.client.command.v2.FabricClientCommandSource;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.commands.CommandBuildContext;

public final class Main {
    private static final ScheduledExecutorService KEY_RELEASE = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread t = new Thread(r, "key-release");
        t.setDaemon(true);
        return t;
    });

    private Main() {
    }

    public static void main(String[] args) throws IOException {
        Path gameDir = Path.of("run");
        for (int i = 0; i + 1 < args.length; i++) {
            if ("--gameDir".equals(args[i])) {
                gameDir = Path.of(args[i + 1]);
            }
        }
        Minecraft mc = start(gameDir.toAbsolutePath());
        Thread console = new Thread(() -> readConsole(mc), "console");
        console.setDaemon(true);
        console.start();
        mc.run();
        System.exit(0);
    }

    /** Starts the game with the mods on the calling thread (the client thread), in a world. */
    public static Minecraft start(Path gameDir) throws IOException {
        FabricLoader loader = FabricLoader.getInstance();
        loader.load(gameDir);
        Minecraft mc = new Minecraft(gameDir);
        loader.getEntrypoints("main", ModInitializer.class).forEach(e -> e.instance().onInitialize());
        loader.getEntrypoints("client", ClientModInitializer.class).forEach(e -> e.instance().onInitializeClient());
        CommandDispatcher<FabricClientCommandSource> dispatcher = new CommandDispatcher<>();
        ClientCommandRegistrationCallback.EVENT.invoker().register(dispatcher, new CommandBuildContext());
        mc.joinWorld(new ClientPacketListener(mc, dispatcher));
        return mc;
    }

    private static void readConsole(Minecraft mc) {
        try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8))) {
            for (String line; (line = in.readLine()) != null; ) {
                String typed = line;
                mc.execute(() -> input(mc, typed));
            }
        } catch (IOException e) {
            System.err.println("console closed: " + e);
        }
        mc.execute(mc::stop);
    }

    /** One console line, on the client thread. */
    public static void input(Minecraft mc, String line) {
        mc.markInput();
        Screen screen = mc.gui.screen();
        if (line.length() > 2 && line.startsWith("{") && line.endsWith("}")) {
            InputConstants.Key key;
            try {
                key = InputConstants.getKey("key.keyboard." + line.substring(1, line.length() - 1));
            } catch (IllegalArgumentException e) {
                System.out.println(e.getMessage());
                return;
            }
            if (screen != null) {
                screen.keyPressed(new KeyEvent(key.getValue(), 0, 0));
            } else if (key.getValue() == 256) {
                mc.pauseGame(false);
            } else {
                KeyMapping.click(key);
                KeyMapping.set(key, true);
                KEY_RELEASE.schedule(() -> mc.execute(() -> KeyMapping.set(key, false)), 250, TimeUnit.MILLISECONDS);
            }
        } else if (screen != null) {
            line.chars().forEach(c -> screen.charTyped((char) c));
        } else if (line.startsWith("/")) {
            mc.getConnection().sendCommand(line.substring(1));
        } else if (!line.isBlank()) {
            mc.getConnection().sendChat(line);
        }
    }
}
