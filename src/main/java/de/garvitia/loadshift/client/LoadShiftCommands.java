/*
 * Registers a client-side command tree rooted at "loadshift" through Fabric's client command
 * callback; each literal branch calls the Governor singleton and replies in chat with translatable
 * feedback. Status combines the analyzer's latest snapshot from FrameHook with the governor's
 * config, last action and change log. Brigadier limits the target argument to 20..1000 before
 * setTarget runs, so out-of-range input is rejected as a syntax error. Calling register only
 * queues the callback; the tree is built when the event fires.
 */
package de.garvitia.loadshift.client;

import com.mojang.brigadier.arguments.IntegerArgumentType;

import de.garvitia.loadshift.LoadShift;
import de.garvitia.loadshift.analyze.Analyzer;
import de.garvitia.loadshift.client.analyze.FrameHook;
import de.garvitia.loadshift.client.balance.Governor;
import de.garvitia.loadshift.config.LoadShiftConfig;

import java.util.Locale;

import net.fabricmc.fabric.api.client.command.v2.ClientCommandRegistrationCallback;
import net.fabricmc.fabric.api.client.command.v2.ClientCommands;
import net.fabricmc.fabric.api.client.command.v2.FabricClientCommandSource;
import net.minecraft.network.chat.Component;

/**
 * Client commands: {@code /loadshift on|off|status|target|diag|revert}.
 */
public final class LoadShiftCommands {

    private LoadShiftCommands() {
    }

    public static void register() {
        ClientCommandRegistrationCallback.EVENT.register((dispatcher, buildContext) -> {
            dispatcher.register(ClientCommands.literal("loadshift")
                    .then(ClientCommands.literal("on").executes(ctx -> {
                        FabricClientCommandSource src = ctx.getSource();
                        Governor.INSTANCE.setEnabled(true);
                        // The target shown is read from the governor's config after enabling, so
                        // it reflects the stored value.
                        src.sendFeedback(Component.translatable("commands.loadshift.on",
                                Governor.INSTANCE.config().targetFps));
                        LoadShiftClient.warnIfAboveRefresh(
                                src.getClient(), Governor.INSTANCE.config().targetFps);
                        // Returning 1 reports one successful execution to Brigadier.
                        return 1;
                    }))
                    .then(ClientCommands.literal("off").executes(ctx -> {
                        Governor.INSTANCE.setEnabled(false);
                        ctx.getSource().sendFeedback(Component.translatable("commands.loadshift.off"));
                        return 1;
                    }))
                    .then(ClientCommands.literal("status").executes(ctx -> {
                        sendStatus(ctx.getSource());
                        return 1;
                    }))
                    .then(ClientCommands.literal("target").then(
                            ClientCommands.argument("fps", IntegerArgumentType.integer(20, 1000)).executes(ctx -> {
                                int fps = IntegerArgumentType.getInteger(ctx, "fps");
                                FabricClientCommandSource src = ctx.getSource();
                                Governor.INSTANCE.setTarget(fps);
                                src.sendFeedback(Component.translatable("commands.loadshift.target",
                                        Governor.INSTANCE.config().targetFps));
                                LoadShiftClient.warnIfAboveRefresh(src.getClient(), fps);
                                return 1;
                            })))
                    .then(ClientCommands.literal("revert").executes(ctx -> {
                        Governor.INSTANCE.revertAll();
                        ctx.getSource().sendFeedback(Component.translatable("commands.loadshift.revert"));
                        return 1;
                    }))
                    .then(ClientCommands.literal("diag").executes(ctx -> {
                        ctx.getSource().sendFeedback(Component.translatable(
                                "commands.loadshift.diag", Governor.INSTANCE.diagnostics()));
                        return 1;
                    })));
        });
        LoadShift.LOGGER.info("/loadshift client commands registered (on/off/status/target/revert/diag)");
    }

    private static void sendStatus(FabricClientCommandSource src) {
        // One snapshot is taken so every figure in the line comes from the same published
        // analysis.
        Analyzer.Snapshot snap = FrameHook.ANALYZER.snapshot();
        LoadShiftConfig cfg = Governor.INSTANCE.config();
        StringBuilder sb = new StringBuilder();
        // A null config prints "?" and 0. A negative GPU share or process CPU figure means not
        // measured and prints "n/a". Shares are fractions scaled by 100, e.g. 0.42 becomes "42%";
        // process CPU is already a percentage.
        sb.append(String.format(Locale.ROOT,
                "[LoadShift] %s | target %d FPS | %d FPS | GPU window %s | CPU(RT) %.0f%% | CPU(Sys) %s",
                cfg == null ? "?" : (cfg.enabled ? "on" : "off"),
                cfg == null ? 0 : cfg.targetFps,
                Math.round(snap.fps()),
                snap.gpuShare() < 0 ? "n/a" : String.format(Locale.ROOT, "%.0f%%", snap.gpuShare() * 100),
                snap.cpuShare() * 100,
                snap.processCpuPct() < 0 ? "n/a" : String.format(Locale.ROOT, "%.0f%%", snap.processCpuPct())));
        sb.append(String.format(" | diagnosis: %s (%s)", snap.diagnosis().display(), snap.detail()));
        sb.append(" | last action: ").append(Governor.INSTANCE.lastAction());
        src.sendFeedback(Component.literal(sb.toString()));
        // The change log is sent as a second message only when it has entries, joined with " | ".
        if (!Governor.INSTANCE.changeLog().isEmpty()) {
            src.sendFeedback(Component.translatable("commands.loadshift.changelog",
                    String.join(" | ", Governor.INSTANCE.changeLog())));
        }
    }
}
