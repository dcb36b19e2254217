package de.garvitia.loadshift.client;

import de.garvitia.loadshift.LoadShift;
import de.garvitia.loadshift.client.balance.Governor;
import de.garvitia.loadshift.client.balance.MovementTracker;
import de.garvitia.loadshift.client.control.ControlServer;
import de.garvitia.loadshift.client.hud.AnalyzerHud;
import de.garvitia.loadshift.config.LoadShiftConfig;
import de.garvitia.loadshift.opt.Optimizations;

import java.nio.file.Path;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientLifecycleEvents;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;

/**
 * Client entry point: loads the config, registers the governor, commands,
 * the analyzer HUD, and announces itself to the player on login.
 */
@Environment(EnvType.CLIENT)
public class LoadShiftClient implements ClientModInitializer {

    @Override
    public void onInitializeClient() {
        Path configFile = FabricLoader.getInstance().getConfigDir().resolve("loadshift.json");
        // The config must be loaded before the optimizations and the governor are set up, because
        // both take it.
        LoadShiftConfig config = LoadShiftConfig.load(configFile);
        config.save(configFile); // written back even at defaults
        Optimizations.apply(config);
        Governor.INSTANCE.init(config, configFile);

        // The control server runs only when the JVM property loadshift.control is "true", and it
        // is stopped when the client stops.
        if (Boolean.parseBoolean(System.getProperty("loadshift.control", "false"))) {
            ControlServer.start();
            ClientLifecycleEvents.CLIENT_STOPPING.register(client -> ControlServer.stop());
        }

        LoadShiftCommands.register();
        MovementTracker.register();

        // One-element arrays give the tick lambda mutable state, because it can capture only
        // effectively final locals.
        final boolean[] announced = { false };
        final int[] tickCounter = { 0 };
        ClientTickEvents.END_CLIENT_TICK.register(client -> {
            if (client.player == null) {
                return;
            }
            // The flag is never reset, so the message appears only on the first tick with a player
            // after launch, not on every world join.
            if (!announced[0]) {
                announced[0] = true;
                if (config.enabled) {
                    warnIfAboveRefresh(client, config.targetFps);
                    client.player.sendSystemMessage(Component.literal(
                            "[LoadShift] active - FPS target: " + config.targetFps
                                    + ". Change: /loadshift target <fps> or Mod Menu > LoadShift"));
                } else {
                    client.player.sendSystemMessage(Component.literal(
                            "[LoadShift] is disabled - enable it with /loadshift on"));
                }
            }
            // every 100 ticks (~5 s) while in a world: restart the governor
            // if it is not running
            if (++tickCounter[0] % 100 == 0) {
                Governor.INSTANCE.ensureRunning();
            }
        });

        AnalyzerHud.register(config.showHud);

        if (ModCompat.distanceLodMods()) {
            // With a LOD-range mod present the governor keeps render
            // distance tighter; log it so the behaviour can be traced.
            LoadShift.LOGGER.info("LoadShift: LOD mod detected ({}{}) - render distance kept tighter",
                    ModCompat.hasDistantHorizons() ? "DistantHorizons" : "",
                    ModCompat.hasVoxy() ? "Voxy" : "");
        }
        LoadShift.LOGGER.info("LoadShift initialized: {}, target {} FPS",
                config.enabled ? "active" : "disabled", config.targetFps);
    }

    /** Warns the player in chat if the target is above the monitor's refresh
     * rate or above vanilla's FPS cap.
     */
    public static void warnIfAboveRefresh(Minecraft mc, int targetFps) {
        if (mc.player == null) {
            return;
        }
        // This is positive only when the refresh rate is known and the target exceeds it. hz fills
        // two placeholders of the message.
        int hz = RefreshRateInfo.aboveRefreshHz(targetFps, mc);
        if (hz > 0) {
            mc.player.sendSystemMessage(Component.translatable(
                    "loadshift.warn.refresh", targetFps, hz, hz));
        }
        // Target above vanilla's hard FPS cap.
        if (targetFps > RefreshRateInfo.VANILLA_FPS_CAP) {
            mc.player.sendSystemMessage(
                    Component.translatable("loadshift.warn.vanilla_cap"));
        }
    }
}
