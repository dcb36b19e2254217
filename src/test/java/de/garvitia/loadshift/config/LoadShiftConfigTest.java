/*
 * Loads the config from a missing, a corrupt and a partial JSON file. Wherever a value is absent
 * or unreadable, it expects defaults such as targetFps 120 and dwellSeconds 15. It also checks
 * that saveGovernorDefaults writes the file back, that knobShaders switches shader:profile and
 * that an unknown knob name reports false.
 */
package de.garvitia.loadshift.config;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class LoadShiftConfigTest {
    @Test
    void missingCorruptAndPartialFiles(@TempDir Path dir) throws Exception {
        Path file = dir.resolve("config/loadshift.json");
        LoadShiftConfig missing = LoadShiftConfig.load(file);
        assertEquals(120, missing.targetFps);
        missing.targetFps = 90;
        // Saving works though the config folder did not exist before; the reload reads 90.
        missing.saveGovernorDefaults();
        assertEquals(90, LoadShiftConfig.load(file).targetFps);

        Files.writeString(file, "{ not json");
        LoadShiftConfig corrupt = LoadShiftConfig.load(file);
        assertEquals(120, corrupt.targetFps);
        corrupt.saveGovernorDefaults();
        // The corrupt file is overwritten with the defaults.
        assertTrue(Files.readString(file).contains("\"targetFps\": 120"));

        Files.writeString(file, "{\"enabled\": false, \"knobShaders\": false}");
        LoadShiftConfig partial = LoadShiftConfig.load(file);
        assertFalse(partial.enabled);
        assertEquals(15, partial.dwellSeconds);
        assertFalse(partial.isKnobEnabled("shader:profile"));
        assertTrue(partial.isKnobEnabled("clouds"));
        assertFalse(partial.isKnobEnabled("unknown"));
    }
}
