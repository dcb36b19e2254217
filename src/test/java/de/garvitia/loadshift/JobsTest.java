/*
 * Drives one started game along a player's path, with the seven tests run in @Order sequence on
 * the shared mc, temp directory and captured start log. Each test inherits the state the one
 * before leaves. Test 4 ends with the target at 60, the revert in test 5 leaves the mod disabled,
 * and the settings screen in test 7 turns it back on. Running a test alone or out of order changes
 * what it sees.
 */
package de.garvitia.loadshift;

import static de.garvitia.loadshift.TestGame.frames;
import static de.garvitia.loadshift.TestGame.lastChat;
import static de.garvitia.loadshift.TestGame.type;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonParser;

import de.garvitia.loadshift.analyze.Diagnosis;
import de.garvitia.loadshift.client.analyze.FrameHook;
import de.garvitia.loadshift.client.balance.Governor;
import de.garvitia.loadshift.client.balance.MovementTracker;
import de.garvitia.loadshift.client.ui.LoadShiftScreen;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;

import net.fabricmc.fabric.api.client.rendering.v1.hud.HudElementRegistry;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.io.TempDir;

/** The jobs a player reaches in game: start, announcement, commands, frames, HUD, movement, screen. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class JobsTest {
    @TempDir
    static Path dir;
    static Minecraft mc;
    static String startLog;

    @BeforeAll
    static void start() throws Exception {
        // Standard error is swapped for an in-memory stream only while the game starts. The
        // finally block puts the original back even if start throws, so later output still reaches
        // the console. The captured text feeds the startup assertions.
        PrintStream err = System.err;
        ByteArrayOutputStream log = new ByteArrayOutputStream();
        System.setErr(new PrintStream(log, true));
        try {
            mc = TestGame.start(dir);
        } finally {
            System.setErr(err);
        }
        startLog = log.toString();
    }

    /**
     * The config file is read from disk on every call, so assertions see what the last command
     * wrote.
     */
    static String config() throws Exception {
        return Files.readString(dir.resolve("config/loadshift.json"));
    }

    @Test
    @Order(1)
    void modAndClientStartWriteDefaultsAndRegisterEverything() throws Exception {
        assertTrue(startLog.lines().anyMatch(l -> l.endsWith("LoadShift initialized")), startLog);
        // The default target of 120 FPS must appear both in the log line and in the written JSON.
        assertTrue(startLog.contains("LoadShift initialized: active, target 120 FPS"), startLog);
        assertEquals(120, JsonParser.parseString(config()).getAsJsonObject().get("targetFps").getAsInt());
        assertTrue(Governor.INSTANCE.isRunning());
        // This requires a client connection and exactly one registered HUD element.
        assertTrue(mc.getConnection() != null && HudElementRegistry.elements().size() == 1);
    }

    @Test
    @Order(2)
    void joinAnnouncementOnFirstTickWithRefreshWarning() {
        // One tick after start is enough for the join announcement to be the latest chat line.
        mc.tick();
        assertEquals("[LoadShift] active - FPS target: 120. Change: /loadshift target <fps> or Mod Menu > LoadShift",
                lastChat(mc));
        // The refresh warning sits at index 0, ahead of the announcement. The test game's monitor
        // reports 60 Hz, which is below the 120 target.
        assertTrue(mc.gui.messages.get(0).contains("Target 120 FPS is above your monitor's refresh rate (60 Hz)"));
    }

    @Test
    @Order(3)
    void framesReachTheAnalyzerAndStatus() {
        // These are 2.5 seconds of frames at the 60 Hz refresh, roughly 150 frames. That is well
        // above the 60 samples the assertion needs, and the FPS lands within 6 of the refresh
        // rate.
        frames(mc, 2500);
        var snap = FrameHook.ANALYZER.snapshot();
        assertTrue(snap.samples() >= 60, "samples " + snap.samples());
        assertEquals(60, snap.fps(), 6);
        assertTrue(snap.p99FrameMs() >= snap.p50FrameMs() && snap.gpuShare() > 0);
        // FPS held at the refresh rate with the target above it is diagnosed as the vsync cap.
        assertEquals(Diagnosis.VSYNC_CAPPED, snap.diagnosis());
        type(mc, "/loadshift status");
        assertTrue(lastChat(mc).startsWith("[LoadShift] on | target 120 FPS | 60 FPS | GPU window "), lastChat(mc));
        assertTrue(lastChat(mc).contains("diagnosis: VSync/refresh cap"), lastChat(mc));
    }

    @Test
    @Order(4)
    void offOnAndTargetCommands() throws Exception {
        type(mc, "/loadshift off");
        assertEquals("LoadShift disabled", lastChat(mc));
        assertTrue(config().contains("\"enabled\": false") && !Governor.INSTANCE.isRunning());
        type(mc, "/loadshift on");
        assertTrue(config().contains("\"enabled\": true") && Governor.INSTANCE.isRunning());
        assertTrue(mc.gui.messages.contains("LoadShift enabled - FPS target: 120"));
        // The command argument's minimum of 20 rejects 5 before the mod sees it, so the error text
        // is Brigadier's integer bound message.
        type(mc, "/loadshift target 5");
        assertEquals("Integer must not be less than 20, found 5", lastChat(mc));
        // 300 is accepted and saved, but its confirmation is not the last line, because a warning
        // about going above 260 FPS follows it.
        type(mc, "/loadshift target 300");
        assertTrue(mc.gui.messages.contains("FPS target set to 300"));
        assertTrue(lastChat(mc).contains("above 260 FPS"), lastChat(mc));
        assertTrue(config().contains("\"targetFps\": 300"));
        // For 60 the confirmation itself is the last line, and this target carries into the later
        // tests.
        type(mc, "/loadshift target 60");
        assertEquals("FPS target set to 60", lastChat(mc));
    }

    @Test
    @Order(5)
    void diagAndRevert() throws Exception {
        type(mc, "/loadshift diag");
        assertTrue(lastChat(mc).startsWith("[LoadShift] Governor: running | cycles "), lastChat(mc));
        type(mc, "/loadshift revert");
        assertEquals("All settings changed by LoadShift were restored - LoadShift disabled", lastChat(mc));
        // the next session's restore point comes from the originals file
        Files.writeString(dir.resolve("config/loadshift-originals.json"), "{\"renderDistance\": 20}");
        // The distance is set to 4 after the cycle so the revert visibly pulls it back to the
        // file's 20. The originals file is then deleted and the mod stays disabled.
        Governor.INSTANCE.doCycle();
        mc.options.renderDistance().set(4);
        type(mc, "/loadshift revert");
        assertEquals(20, mc.options.renderDistance().get());
        assertTrue(config().contains("\"enabled\": false"));
        assertFalse(Files.exists(dir.resolve("config/loadshift-originals.json")));
    }

    @Test
    @Order(6)
    void movementAndHudKeys() {
        // One pixel of the rendered frame is read before moving. After the A and W keys and two
        // ticks, a newly rendered frame must show a different colour there.
        int sky = mc.gameRenderer.mainRenderTarget().image().getRGB(12, 12);
        type(mc, "{a}", "{w}");
        mc.tick();
        mc.tick();
        // Two ticks of held movement keys give exactly 4.0 blocks per second from the movement
        // tracker.
        assertEquals(4.0, MovementTracker.blocksPerSecond(), 1e-9);
        assertTrue(MovementTracker.isMovingRecently(1));
        mc.runTick(true);
        assertNotEquals(sky, mc.gameRenderer.mainRenderTarget().image().getRGB(12, 12));
    }

    @Test
    @Order(7)
    void settingsScreenThroughModMenu() {
        // Escape opens the pause menu, and the tab and enter presses walk focus to Mod Menu and
        // then to LoadShift's entry. The counts depend on each screen's focus order.
        type(mc, "{escape}", "{tab}", "{tab}", "{enter}", "{tab}", "{enter}");
        Screen screen = mc.gui.screen();
        assertTrue(screen instanceof LoadShiftScreen, String.valueOf(screen));
        // Backspaces clear the field before 'abc' is typed, and the tab and enter then submit it
        // to the number check.
        type(mc, "{tab}", "{backspace}", "{backspace}", "{backspace}", "abc", "{tab}", "{enter}");
        assertTrue(texts(screen).contains("'abc' is not a number"));
        // Three backspaces remove 'abc', and 5 then fails the screen's own 20 to 1000 range check.
        type(mc, "{tab}", "{tab}", "{tab}", "{tab}", "{backspace}", "{backspace}", "{backspace}", "5", "{tab}", "{enter}");
        assertTrue(texts(screen).contains("The target must be between 20 and 1000 FPS"));
        // One backspace is enough here because the field holds only '5'. 300 passes the range but
        // brings the same above-260 warning as the command.
        type(mc, "{tab}", "{tab}", "{tab}", "{tab}", "{backspace}", "300", "{tab}", "{enter}");
        assertTrue(texts(screen).stream().anyMatch(t -> t.startsWith("[LoadShift] Target 300 FPS is above")
                && t.contains("above 260 FPS")), texts(screen).toString());
        // The accepted value reaches the live config at once.
        assertEquals(300, Governor.INSTANCE.config().targetFps);
        // The revert in the earlier test left enabled false, so this press turns it on.
        type(mc, "{tab}", "{enter}");
        assertTrue(Governor.INSTANCE.config().enabled);
        assertTrue(texts(screen).contains("LoadShift enabled"));
        assertTrue(texts(screen).stream().anyMatch(t -> t.startsWith("Movement: ")));
        // Leaving the screen returns to Mod Menu's list, titled 'Mods'.
        type(mc, "{tab}", "{tab}", "{enter}");
        assertEquals("Mods", mc.gui.screen().getTitle().getString());
    }

    /**
     * The screen is rendered once into a TextRecorder, with the mouse at 0,0 and partial tick 1.
     * Every visibly drawn string is returned.
     */
    static java.util.List<String> texts(Screen screen) {
        TestGame.TextRecorder g = new TestGame.TextRecorder();
        screen.extractRenderState(g, 0, 0, 1f);
        return g.texts;
    }
}
