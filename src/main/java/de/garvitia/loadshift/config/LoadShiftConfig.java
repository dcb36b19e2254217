package de.garvitia.loadshift.config;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

/**
 * Persisted configuration, stored as pretty-printed JSON.
 */
public class LoadShiftConfig {

    public boolean enabled = true;
    public boolean optEntityCubes = true;
    public boolean showHud = false;

    /** Target frame rate. */
    public int targetFps = 120;
    /** Dwell time in seconds. */
    public int dwellSeconds = 15;
    /** Hysteresis margin in percent. */
    public double hysteresisPercent = 10.0;

    // Per-knob switches, looked up by id in isKnobEnabled.
    public boolean knobParticles = true;
    public boolean knobEntityDistance = true;
    public boolean knobClouds = true;
    public boolean knobWeather = true;
    public boolean knobFpsCap = true;
    public boolean knobShaders = true;
    public boolean knobRenderDistance = true;
    public boolean knobImprovedTransparency = true;
    public boolean knobCloudRange = true;
    public boolean knobCutoutLeaves = true;
    public boolean knobEntityShadows = true;
    public boolean knobAmbientOcclusion = true;
    public boolean knobBiomeBlend = true;

    public boolean stopWhenDescentStalls = true;
    public boolean respectManualChanges = true;

    /** Stutter guard threshold in percent. */
    public int stutterGuardPercent = 50;

    /** Whether individual shader options ("shader:" knobs) may be changed; also requires knobShaders. */
    public boolean knobShaderOptions = true;

    /** Minimum time in seconds between reloads caused by shader options. */
    public int shaderMinReloadSeconds = 30;

    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();

    /**
     * Transient, so Gson neither writes this path into the JSON nor reads it back. load sets it
     * instead.
     */
    private transient Path file;

    public static LoadShiftConfig load(Path file) {
        try {
            if (Files.exists(file)) {
                // Gson builds the object with the no-arg constructor, so keys missing from the
                // file keep their field defaults.
                LoadShiftConfig cfg = GSON.fromJson(Files.readString(file, StandardCharsets.UTF_8), LoadShiftConfig.class);
                if (cfg != null) {
                    cfg.file = file;
                    return cfg;
                }
            }
        } catch (Exception ignored) {
            // Corrupt config -> start from defaults.
        }
        // Missing, unreadable or null-parsed files fall back to defaults but keep the path, so a
        // later save overwrites the bad file.
        LoadShiftConfig cfg = new LoadShiftConfig();
        cfg.file = file;
        return cfg;
    }

    public void save(Path file) {
        try {
            Files.createDirectories(file.getParent());
            Files.writeString(file, GSON.toJson(this), StandardCharsets.UTF_8);
        } catch (Exception ignored) {
            // Write failures are ignored.
        }
    }

    /**
     * Does nothing unless this instance came from load, because only load sets file.
     */
    public void saveGovernorDefaults() {
        if (file != null) {
            save(file);
        }
    }

    /** Whether a given knob may be lowered. */
    public boolean isKnobEnabled(String id) {
        return switch (id) {
            case "particles" -> knobParticles;
            case "entityDistance" -> knobEntityDistance;
            case "clouds" -> knobClouds;
            case "weather" -> knobWeather;
            case "fpsCap" -> knobFpsCap;
            case "shaders" -> knobShaders;
            case "renderDistance" -> knobRenderDistance;
            case "improvedTransparency" -> knobImprovedTransparency;
            case "cloudRange" -> knobCloudRange;
            case "cutoutLeaves" -> knobCutoutLeaves;
            case "entityShadows" -> knobEntityShadows;
            case "ambientOcclusion" -> knobAmbientOcclusion;
            case "biomeBlend" -> knobBiomeBlend;
            // Unknown ids are never lowered. "shader:" ids need both knobShaderOptions and
            // knobShaders.
            default -> id.startsWith("shader:") ? knobShaderOptions && knobShaders : false;
        };
    }
}
