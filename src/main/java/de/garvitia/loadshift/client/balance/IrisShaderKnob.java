package de.garvitia.loadshift.client.balance;

import de.garvitia.loadshift.LoadShift;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;

import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.client.Minecraft;

/**
 * Controls Iris (if installed) with two strategies:
 *
 * <ol>
 *   <li><strong>Strategy A — IrisApi v0 with an instant toggle</strong>:
 *       {@code setShadersEnabledAndApply(bool)} switches the state <em>at once</em>. If the
 *       reflection fails, strategy B is used.</li>
 *   <li><strong>Strategy B — iris.properties + reload</strong>: LoadShift sets
 *       {@code enableShaders} in {@code <config>/iris.properties} and triggers a
 *       resource reload.</li>
 * </ol>
 *
 * The state is read from Iris with strategy A, and straight from the properties file with
 * strategy B. Without Iris nothing happens.
 */
public final class IrisShaderKnob {
    /**
     * Iris is looked up at runtime through reflection and the mod loader, so this class works with
     * or without Iris installed.
     */
    private IrisShaderKnob() {}

    /**
     * A null value means the loader has not been asked yet. Concurrent first calls may both ask
     * the loader, but they get the same answer.
     */
    private static volatile Boolean irisLoaded;
    private static boolean reflectionInitialized;
    private static boolean reflectionAvailable;
    private static Object apiConfig;
    private static Method areShadersEnabled;
    private static Method setShadersEnabledAndApply;

    private static synchronized void initReflection() {
        // The flag is set before the lookup, so a failed lookup is never retried and strategy B
        // stays in use for the rest of the session.
        if (reflectionInitialized) return;
        reflectionInitialized = true;
        try {
            Class<?> apiClass = Class.forName("net.irisshaders.iris.api.v0.IrisApi");
            Object api = apiClass.getMethod("getInstance").invoke(null);
            Object cfg = apiClass.getMethod("getConfig").invoke(api);
            areShadersEnabled = cfg.getClass().getMethod("areShadersEnabled");
            setShadersEnabledAndApply = cfg.getClass().getMethod("setShadersEnabledAndApply", boolean.class);
            apiConfig = cfg;
            // This is set only after every reflective lookup has succeeded, so strategy A never
            // runs with a partially resolved API.
            reflectionAvailable = true;
            LoadShift.LOGGER.info("Iris shader knob: strategy A (IrisApi v0, instant)");
        } catch (Throwable t) {
            // IrisApi missing or with a different signature:
            // fallback to strategy B — no crash, no further reflection.
            reflectionAvailable = false;
            LoadShift.LOGGER.info("Iris shader knob: strategy A unavailable ({}) - using iris.properties + reload", t.toString());
        }
    }

    /** Is Iris loaded? Initialises the reflection lookup once Iris is confirmed. */
    public static boolean isAvailable() {
        Boolean loaded = irisLoaded;
        if (loaded == null) {
            loaded = FabricLoader.getInstance().isModLoaded("iris");
            irisLoaded = loaded;
        }
        // Only now (Iris confirmed) initialise the reflection.
        if (loaded) initReflection();
        return loaded;
    }

    /** Active shader pack? Always false if Iris is absent. */
    public static boolean shadersEnabled() {
        if (!isAvailable()) return false;
        if (reflectionAvailable) {
            try {
                // If the call fails at this point, the properties file below answers instead. It
                // may lag behind Iris's live state.
                return (Boolean) areShadersEnabled.invoke(apiConfig);
            } catch (Throwable ignored) {
                // Fall back to reading the properties file below instead of crashing.
            }
        }
        return readPropertiesEnabled();
    }

    /** Activate / deactivate the shader pack. No-op without Iris. */
    public static void setShadersEnabled(boolean on) {
        if (!isAvailable()) return;
        if (reflectionAvailable) {
            try {
                setShadersEnabledAndApply.invoke(apiConfig, on);  // instant — no properties write
                return;
            } catch (Throwable t) {
                LoadShift.LOGGER.warn("IrisApi call failed - falling back to iris.properties: {}", t.toString());
                // Fall through to Strategy B (iris.properties + reload).
            }
        }
        // Strategy B only takes effect after the reload below. A failed write is logged inside and
        // the reload still runs.
        setPropertiesEnabled(on);
        // Trigger a resource reload so the setting takes effect.
        Minecraft.getInstance().reloadResourcePacks();
    }

    private static Path propertiesFile() {
        return FabricLoader.getInstance().getConfigDir().resolve("iris.properties");
    }

    private static boolean readPropertiesEnabled() {
        try {
            Path f = propertiesFile();
            // A missing or unreadable file counts as enabled. Any value other than "true"
            // (case-insensitive) counts as disabled.
            if (!Files.exists(f)) return true; // missing file counts as "on"
            Properties p = new Properties();
            try (InputStream in = Files.newInputStream(f)) { p.load(in); }
            String v = p.getProperty("enableShaders", "true");
            return v.equalsIgnoreCase("true");
        } catch (IOException e) {
            return true;
        }
    }

    private static void setPropertiesEnabled(boolean on) {
        try {
            Path f = propertiesFile();
            Properties p = new Properties();
            // The existing file is loaded first so that other Iris keys survive. Properties.store
            // drops original comments and key order.
            if (Files.exists(f)) {
                try (InputStream in = Files.newInputStream(f)) { p.load(in); }
            }
            p.setProperty("enableShaders", String.valueOf(on));
            // The content is serialized in memory, so the file is only truncated and rewritten
            // once the full text exists.
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            p.store(bos, "LoadShift: shader knob");
            Files.write(f, bos.toByteArray());
            LoadShift.LOGGER.info("iris.properties: enableShaders={} - resource reload triggered", on);
        } catch (IOException e) {
            LoadShift.LOGGER.warn("iris.properties could not be written: {}", e.toString());
        }
    }
}
