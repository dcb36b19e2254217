// Stand-in for the game's Options: the vanilla defaults of the video options the mod reads, read
// from and saved to <gameDir>/options.txt, and the key mappings.
package net.minecraft.client;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.server.level.ParticleStatus;

public class Options {
    private final Map<String, OptionInstance<?>> all = new LinkedHashMap<>();
    private final Path file;

    private final OptionInstance<ParticleStatus> particles = add("particles", ParticleStatus.ALL);
    private final OptionInstance<Double> entityDistanceScaling = add("entityDistanceScaling", 1.0);
    private final OptionInstance<CloudStatus> cloudStatus = add("renderClouds", CloudStatus.FANCY);
    private final OptionInstance<Integer> weatherRadius = add("weatherRadius", 10);
    private final OptionInstance<Integer> framerateLimit = add("maxFps", 120);
    private final OptionInstance<Integer> renderDistance = add("renderDistance", 12);
    private final OptionInstance<Boolean> improvedTransparency = add("improvedTransparency", false);
    private final OptionInstance<Integer> cloudRange = add("cloudRange", 128);
    private final OptionInstance<Boolean> cutoutLeaves = add("cutoutLeaves", true);
    private final OptionInstance<Boolean> entityShadows = add("entityShadows", true);
    private final OptionInstance<Boolean> ambientOcclusion = add("ao", true);
    private final OptionInstance<Integer> biomeBlendRadius = add("biomeBlendRadius", 2);
    private final OptionInstance<Boolean> enableVsync = add("enableVsync", true);

    public final KeyMapping keyUp = new KeyMapping("key.forward", 87, KeyMapping.Category.MOVEMENT);
    /**
     * A growable list here; in the game keyMappings is an array, and Fabric's helper adds a
     * mapping by replacing it.
     */
    public final List<KeyMapping> keyMappings = new ArrayList<>(List.of(keyUp));

    public Options(Path gameDir) {
        this.file = gameDir.resolve("options.txt");
        load();
    }

    private <T> OptionInstance<T> add(String key, T value) {
        OptionInstance<T> option = new OptionInstance<>(value);
        all.put(key, option);
        return option;
    }

    public OptionInstance<ParticleStatus> particles() { return particles; }
    public OptionInstance<Double> entityDistanceScaling() { return entityDistanceScaling; }
    public OptionInstance<CloudStatus> cloudStatus() { return cloudStatus; }
    public OptionInstance<Integer> weatherRadius() { return weatherRadius; }
    public OptionInstance<Integer> framerateLimit() { return framerateLimit; }
    public OptionInstance<Integer> renderDistance() { return renderDistance; }
    public OptionInstance<Boolean> improvedTransparency() { return improvedTransparency; }
    public OptionInstance<Integer> cloudRange() { return cloudRange; }
    public OptionInstance<Boolean> cutoutLeaves() { return cutoutLeaves; }
    public OptionInstance<Boolean> entityShadows() { return entityShadows; }
    public OptionInstance<Boolean> ambientOcclusion() { return ambientOcclusion; }
    public OptionInstance<Integer> biomeBlendRadius() { return biomeBlendRadius; }
    public OptionInstance<Boolean> enableVsync() { return enableVsync; }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private void load() {
        if (!Files.exists(file)) {
            return;
        }
        try {
            for (String line : Files.readAllLines(file)) {
                int colon = line.indexOf(':');
                OptionInstance option = colon < 0 ? null : all.get(line.substring(0, colon));
                if (option == null) {
                    continue;
                }
                String text = line.substring(colon + 1).trim();
                Object current = option.get();
                // Enums are read and written by constant name, such as FANCY; the game's
                // options.txt stores particles as a number and clouds as true, fast or false,
                // which valueOf rejects, and the catch below then keeps defaults for every later
                // line.
                if (current instanceof Enum<?> e) {
                    option.set(Enum.valueOf(e.getDeclaringClass(), text));
                } else if (current instanceof Double) {
                    option.set(Double.parseDouble(text));
                } else if (current instanceof Integer) {
                    option.set(Integer.parseInt(text));
                } else {
                    option.set(Boolean.parseBoolean(text));
                }
            }
        } catch (IOException | RuntimeException e) {
            System.err.println("options.txt unreadable, using defaults: " + e);
        }
    }

    public void save() {
        StringBuilder sb = new StringBuilder();
        all.forEach((key, option) -> sb.append(key).append(':').append(option.get()).append('\n'));
        try {
            Files.createDirectories(file.getParent());
            Files.writeString(file, sb.toString());
        } catch (IOException e) {
            System.err.println("options.txt could not be saved: " + e);
        }
    }
}
