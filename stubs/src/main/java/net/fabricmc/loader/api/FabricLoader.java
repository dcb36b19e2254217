// Stand-in for Fabric Loader: finds mods by their fabric.mod.json (on the classpath and in jars in
// <gameDir>/mods), reads their mixin configs and lang files, and hands out their entrypoints.
package net.fabricmc.loader.api;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.jar.JarFile;
import java.util.stream.Stream;

import net.fabricmc.loader.impl.Mixins;
import net.minecraft.locale.Language;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class FabricLoader {
    private static final Logger LOGGER = LoggerFactory.getLogger("FabricLoader");
    private static final FabricLoader INSTANCE = new FabricLoader();

    private record Mod(String id, String name, JsonObject meta, ClassLoader loader) {
    }

    /** One entrypoint with the name of the mod that declares it. */
    public record Entrypoint<T>(String modName, T instance) {
    }

    private final List<Mod> mods = new ArrayList<>();
    private Path gameDir = Path.of("run").toAbsolutePath();

    private FabricLoader() {
    }

    public static FabricLoader getInstance() {
        return INSTANCE;
    }

    public Path getGameDir() {
        return gameDir;
    }

    public Path getConfigDir() {
        return gameDir.resolve("config");
    }

    public boolean isModLoaded(String id) {
        return mods.stream().anyMatch(m -> m.id().equals(id));
    }

    /** Host: discovers the mods and reads their mixin configs and translations. */
    public void load(Path gameDir) throws IOException {
        this.gameDir = gameDir;
        ClassLoader base = FabricLoader.class.getClassLoader();
        for (URL url : Collections.list(base.getResources("fabric.mod.json"))) {
            try (InputStream in = url.openStream()) {
                add(in, base);
            }
        }
        Path modsDir = gameDir.resolve("mods");
        List<Path> jars = new ArrayList<>();
        if (Files.isDirectory(modsDir)) {
            try (Stream<Path> files = Files.list(modsDir)) {
                files.filter(p -> p.toString().endsWith(".jar")).sorted().forEach(jars::add);
            }
        }
        URL[] urls = new URL[jars.size()];
        for (int i = 0; i < urls.length; i++) {
            urls[i] = jars.get(i).toUri().toURL();
        }
        ClassLoader jarLoader = new URLClassLoader(urls, base);
        for (Path jar : jars) {
            try (JarFile file = new JarFile(jar.toFile())) {
                var entry = file.getJarEntry("fabric.mod.json");
                if (entry != null) {
                    add(file.getInputStream(entry), jarLoader);
                }
            }
        }
        LOGGER.info("Loading {} mods: {}", mods.size(), mods.stream().map(Mod::id).toList());
        for (Mod mod : mods) {
            for (String config : strings(mod.meta().get("mixins"), "config")) {
                Mixins.load(config, mod.loader());
            }
            try (InputStream in = mod.loader().getResourceAsStream("assets/" + mod.id() + "/lang/en_us.json")) {
                if (in != null) {
                    // Fabric Loader itself reads no translations; the game loads lang files
                    // through its resource manager.
                    Language.getInstance().load(in);
                }
            }
        }
    }

    private void add(InputStream in, ClassLoader loader) {
        JsonObject meta = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
        String id = meta.get("id").getAsString();
        // Two mods with the same id are both kept here, where Fabric Loader would refuse to start.
        mods.add(new Mod(id, meta.has("name") ? meta.get("name").getAsString() : id, meta, loader));
    }

    /** Host: new instances of every entrypoint of that kind, in mod order. */
    public <T> List<Entrypoint<T>> getEntrypoints(String key, Class<T> type) {
        // Each call builds fresh instances, while Fabric Loader keeps one instance per entrypoint
        // class, and its getEntrypoints returns the bare instances rather than records with the
        // mod name.
        List<Entrypoint<T>> out = new ArrayList<>();
        for (Mod mod : mods) {
            JsonObject entrypoints = mod.meta().getAsJsonObject("entrypoints");
            for (String className : strings(entrypoints == null ? null : entrypoints.get(key), "value")) {
                try {
                    // Only a no-argument constructor is used; Fabric Loader also accepts static
                    // fields and methods named as Class::member, and language adapters.
                    Class<?> cls = Class.forName(className, true, mod.loader());
                    out.add(new Entrypoint<>(mod.name(), type.cast(cls.getDeclaredConstructor().newInstance())));
                } catch (ReflectiveOperationException e) {
                    throw new IllegalStateException("Entrypoint " + className + " of " + mod.id() + " failed", e);
                }
            }
        }
        return out;
    }

    /** Entries of a JSON array given as plain strings or as objects holding the string under field. */
    private static List<String> strings(JsonElement array, String field) {
        List<String> out = new ArrayList<>();
        if (array != null && array.isJsonArray()) {
            for (JsonElement e : array.getAsJsonArray()) {
                out.add(e.isJsonObject() ? e.getAsJsonObject().get(field).getAsString() : e.getAsString());
            }
        }
        return out;
    }
}
