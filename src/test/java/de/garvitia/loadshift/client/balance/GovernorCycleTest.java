package de.garvitia.loadshift.client.balance;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.garvitia.loadshift.TestGame;
import de.garvitia.loadshift.analyze.Diagnosis;
import de.garvitia.loadshift.config.LoadShiftConfig;

import java.nio.file.Path;
import java.util.List;

import net.minecraft.client.CloudStatus;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.PauseScreen;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The governor's control cycle in a running game, with its test hooks for measurement and movement. */
class GovernorCycleTest {
    private final Governor gov = Governor.INSTANCE;
    private Minecraft mc;

    @Test
    void throttlesRaisesLowersLocksDefersAndUndoes(@TempDir Path dir) throws Exception {
        System.setProperty("standin.afkSeconds", "0.3");
        Governor.setTestMode(true);
        mc = TestGame.start(dir);
        LoadShiftConfig cfg = gov.config();
        cfg.dwellSeconds = 0;

        // the game throttles (AFK): measuring pauses
        Thread.sleep(400);
        assertFalse(gov.doCycle());
        assertTrue(gov.diagnostics().contains("FPS throttled by vanilla inactivity cap"), gov.diagnostics());

        // maximizing: one quality knob straight to its maximum, then holding
        Governor.setTestMeasurement(60.0, Diagnosis.UNCERTAIN);
        assertTrue(cycle());
        assertEquals(5.0, mc.options.entityDistanceScaling().get());
        assertFalse(cycle());
        assertTrue(gov.lastAction().startsWith("Maximization complete - holding target 120 FPS"));

        // below the band, GPU-bound and far off: render distance drops 3 steps of 2
        Governor.setTestMeasurement(50.0, Diagnosis.GPU_BOUND);
        assertTrue(cycle());
        assertEquals(6, mc.options.renderDistance().get());

        // a knob the player moved is left alone until the next target change
        mc.options.cloudStatus().set(CloudStatus.FAST);
        assertTrue(cycle());
        assertEquals(List.of("clouds"), List.copyOf(gov.userLockedKnobs()));
        assertEquals(CloudStatus.FAST, mc.options.cloudStatus().get());
        assertTrue(gov.changeLog().contains(
                "clouds: 2 \u2192 1 changed by you - left alone until the next target change"), gov.changeLog().toString());

        // in the band while moving: an idle-raise-only raise waits for a menu
        Governor.setTestMeasurement(120.0, Diagnosis.UNCERTAIN);
        Governor.setTestMovement(0.0);
        assertFalse(cycle());
        assertEquals("biomeBlend raise pending - applied when a menu is open", gov.lastAction());
        assertEquals(2, mc.options.biomeBlendRadius().get());
        mc.gui.setScreen(new PauseScreen());
        assertTrue(cycle());
        assertEquals(4, mc.options.biomeBlendRadius().get());
        mc.gui.setScreen(null);

        // the raise pushed FPS below the band: undone and blocked
        Governor.setTestMeasurement(100.0, Diagnosis.UNCERTAIN);
        assertTrue(cycle());
        assertEquals(2, mc.options.biomeBlendRadius().get());
        assertTrue(gov.lastAction().contains("undone, no raises for 5 min"), gov.lastAction());

        // after a lowering the dwell is at most 6 s
        cfg.dwellSeconds = 15;
        assertFalse(cycle());
        assertTrue(gov.diagnostics().contains("dwell waiting (6s after last change)"), gov.diagnostics());

        gov.setTarget(120);
        assertTrue(gov.userLockedKnobs().isEmpty());
    }

    private boolean cycle() {
        mc.markInput();
        return gov.doCycle();
    }
}
