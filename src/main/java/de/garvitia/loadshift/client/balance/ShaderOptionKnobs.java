package de.garvitia.loadshift.client.balance;

import de.garvitia.loadshift.LoadShift;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Properties;
import java.util.TreeMap;
import java.util.function.DoubleConsumer;
import java.util.function.DoubleSupplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.client.Minecraft;

/**
 * Parses the active shader pack's profiles as knobs and applies them.
 *
 * <p>Discovery: active pack from iris.properties, profiles from
 * shaders.properties ({@code profile.X = opt=val ...}), variable options from these
 * profile values.</p>
 *
 * <p>Apply: strategy A via reflection into Iris (queue options + reload). If that fails,
 * fallback B: write options.txt + vanilla resource reload. The original options.txt
 * can be captured once per session and restored on revert.</p>
 */
public final class ShaderOptionKnobs {

    private static final int MAX_OPTION_KNOBS = 32; // safe ceiling

    private ShaderOptionKnobs() {}

    public record Handle(String id, double min, double max, double step,
                         DoubleSupplier get,
                         DoubleConsumer set) {}

    /** Parsed pack model. {@code optionLevels} maps option key -> sorted distinct values. */
    static final class PackModel {
        final String packName;
        final Path optionsFile;
        final List<String> profileNames = new ArrayList<>();
        final Map<String, Map<String, String>> profiles = new LinkedHashMap<>(); // profile -> options
        /**
         * TreeMap keeps option keys alphabetical.
         */
        final Map<String, List<String>> optionLevels = new TreeMap<>();
        final List<String> optionOrder = new ArrayList<>();

        PackModel(String packName, Path optionsFile) {
            this.packName = packName;
            this.optionsFile = optionsFile;
        }
    }

    private static volatile PackModel model;
    private static volatile long modelStamp;

    /** Effective option values of the loaded pack (key -> value), read via reflection. */
    private static volatile Map<String, String> effectiveValues = Map.of();
    private static volatile boolean effectiveFromReflection;

    // Uncommitted changes (key -> value), apply as batch via applyPending.
    private static final Map<String, String> PENDING = new LinkedHashMap<>();
    private static volatile long lastApplyNanos;
    private static volatile String lastApplyDescription = "-";

    // Backup for revert: original options.txt bytes, or flag that it did not exist, and the file
    private static volatile boolean originalsCaptured;
    private static volatile Path originalOptionsFile;
    private static volatile byte[] originalOptionsBytes;
    private static volatile boolean originalOptionsAbsent;

    private static volatile Boolean irisHookAvailable;
    private static Method irisQueueMethod;      // Iris.queueShaderPackOptionsFromProperties(Properties)
    private static Method irisReloadMethod;     // Iris.reload()
    private static Method irisGetPackMethod;    // Iris.getCurrentPack() -> Optional<ShaderPack>
    private static Method packOptionsMethod;    // ShaderPack.getShaderPackOptions()
    private static Method optionValuesMethod;   // ShaderPackOptions.getOptionValues()
    private static Method stringValueMethod;    // OptionValues.getStringValueOrDefault(String)
    private static Method booleanValueMethod;   // OptionValues.getBooleanValueOrDefault(String)

    /** Knobs for the active pack; empty if no shader active or pack without profiles. */
    public static synchronized List<Handle> handles() {
        PackModel m = discover();
        if (m == null || m.profileNames.isEmpty()) return List.of();
        List<Handle> out = new ArrayList<>();

        int profileCount = m.profileNames.size();
        // Range is 0..profileCount-1 with step 1. The setter rounds to an int, and queueProfile
        // ignores indices out of range.
        out.add(new Handle("shader:profile", 0, profileCount - 1, 1,
            () -> currentProfileIndex(m),
            v -> queueProfile(m, (int) Math.round(v))));

        int count = 0;
        for (String key : m.optionOrder) {
            // At most 32 option knobs, taken in key order; later keys get no knob.
            if (count++ >= MAX_OPTION_KNOBS) break; // safety limit against absurd packs
            List<String> levels = m.optionLevels.get(key);
            // Every remaining key has at least two levels, so max is at least 1.
            out.add(new Handle("shader:opt:" + key, 0, levels.size() - 1, 1,
                () -> currentOptionIndex(m, key),
                v -> queueOption(key, levelFor(levels, v))));
        }
        return out;
    }

    /** Drops cached pack model (e.g. after apply). */
    public static synchronized void invalidate() {
        model = null;
    }

    public static boolean hasPending() { return !PENDING.isEmpty(); }

    public static boolean inCooldown(int minIntervalSeconds) {
        long last = lastApplyNanos;
        // The long literal keeps the product from overflowing int; 30 s is 30_000_000_000 ns,
        // beyond int range. A zero timestamp means nothing has been applied yet, so there is no
        // cooldown.
        return last != 0 && (System.nanoTime() - last) < minIntervalSeconds * 1_000_000_000L;
    }

    // --- Apply as batch ---

    /** Queues an option value (no write yet). */
    static synchronized void queueOption(String key, String value) {
        if (key == null || value == null) return;
        // Last write wins per key, so a later option or profile overrides earlier pending values
        // for the same key.
        String old = PENDING.put(key, value);
        if (old == null) {
            LoadShift.LOGGER.info("Shader option queued: {} = {}", key, value);
        } else if (!old.equals(value)) {
            LoadShift.LOGGER.info("Shader option updated: {} = {} (was pending {})",
                key, value, old);
        }
    }

    /** Queues all option values of a profile individually. */
    static synchronized void queueProfile(PackModel m, int profileIndex) {
        if (m == null || profileIndex < 0 || profileIndex >= m.profileNames.size()) return;
        String name = m.profileNames.get(profileIndex);
        for (Map.Entry<String, String> e : m.profiles.get(name).entrySet()) {
            queueOption(e.getKey(), e.getValue());
        }
    }

    /**
     * Applies all queued changes as a batch (one queue+reload) if allowed and
     * outside the cooldown. Returns whether it applied.
     */
    public static synchronized boolean applyPending(Governor.ClientAccess acc,
                                                    boolean allowedNow, int minIntervalSeconds) {
        if (PENDING.isEmpty() || !allowedNow) return false;
        long now = System.nanoTime();
        // Same test as inCooldown, but it uses the captured now so lastApplyNanos records exactly
        // this instant.
        if (lastApplyNanos != 0 && (now - lastApplyNanos) < minIntervalSeconds * 1_000_000_000L) return false;

        Properties props = new Properties();
        // Snapshot of the pending values, so PENDING can be cleared independently of what was
        // sent.
        props.putAll(PENDING);
        boolean viaReflection = applyViaIris(acc, props);
        // The file path runs only when the Iris hook is missing or its queue/reload call failed.
        // If it fails too, the changes stay pending and no cooldown starts.
        if (!viaReflection && !applyViaFile(acc, props)) {
            return false;
        }
        StringBuilder sb = new StringBuilder();
        for (var e : PENDING.entrySet()) {
            if (sb.length() > 0) sb.append(", ");
            sb.append(e.getKey()).append('=').append(e.getValue());
        }
        lastApplyDescription = sb + " [" + (viaReflection ? "Iris-API" : "options.txt+Resource-Reload") + "]";
        // Pending changes are cleared and the cooldown starts after either path succeeded.
        PENDING.clear();
        lastApplyNanos = now;
        // Forces the next discover() to re-parse and re-read effective values, even if the stamp
        // is unchanged.
        invalidate();
        LoadShift.LOGGER.info("Shader options applied: {}", lastApplyDescription);
        return true;
    }

    public static String describeLastApply() { return lastApplyDescription; }

    // --- Backup & revert ---

    /** Captures the original bytes of options.txt once per session. */
    public static synchronized void captureOriginals() {
        // Later calls in the same session return immediately.
        if (originalsCaptured) return;
        // Set before discovery, so a call with no active pack, or a failed read, still uses up the
        // single capture for this session.
        originalsCaptured = true;
        PackModel m = discover();
        if (m == null) return;
        originalOptionsFile = m.optionsFile;
        try {
            if (Files.exists(m.optionsFile)) {
                originalOptionsBytes = Files.readAllBytes(m.optionsFile);
                originalOptionsAbsent = false;
            } else {
                originalOptionsAbsent = true;
            }
        } catch (IOException e) {
            LoadShift.LOGGER.warn("options.txt original could not be captured: {}", e.toString());
        }
    }

    /** Restores the captured original options.txt and reloads the shader pack. */
    public static synchronized void revertAll(Governor.ClientAccess acc) {
        PENDING.clear();
        if (!originalsCaptured) return;
        PackModel m = discover();
        if (m == null) return;
        try {
            // Absent at capture time means revert removes the file instead of writing it. Only the
            // captured pack's file is restored, even if another pack is active now.
            if (originalOptionsAbsent) {
                Files.deleteIfExists(originalOptionsFile);
            } else if (originalOptionsBytes != null) {
                Files.write(originalOptionsFile, originalOptionsBytes);
            }
            invalidate();
            // Reflection: empty options properties + reload; fallback: options.txt is back, reload pack.
            boolean ok = applyViaIris(acc, new Properties());
            if (!ok) {
                acc.execute(() -> Minecraft.getInstance().reloadResourcePacks());
            }
            LoadShift.LOGGER.info("Shader options reverted (original options.txt restored)");
        } catch (IOException e) {
            LoadShift.LOGGER.warn("Shader revert failed: {}", e.toString());
        }
    }

    /** Name of pack currently resolved for shader options, or null. Test/diagnosis helper. */
    public static String activePackNameForTest() {
        PackModel m = discover();
        return m == null ? null : m.packName;
    }

    /** Test support: re-read the current effective values from Iris. */
    public static synchronized boolean refreshEffectiveForTest() {
        // Uses the cached model and discovers only if none is cached.
        PackModel m = model;
        if (m == null) m = discover();
        if (m == null) return false;
        return readEffectiveViaReflection(m);
    }

    // --- Discovery ---

    private static PackModel discover() {
        String packName = IrisShaderKnob.isAvailable() ? activePackName() : null;
        if (packName == null) {
            model = null;
            return null;
        }
        Path shaderpacksDir = FabricLoader.getInstance().getGameDir().resolve("shaderpacks");
        Path packFile = shaderpacksDir.resolve(packName);
        Path optionsFile = shaderpacksDir.resolve(packName + ".txt");

        long stamp;
        try {
            // Stamp = pack time × 31 + options.txt time, or + 0 when options.txt is absent; e.g.
            // 1000 and 2000 ms give 33000. Changing either file usually changes the stamp and
            // forces a re-parse. For a directory pack this is the directory's own time.
            stamp = Files.getLastModifiedTime(packFile).toMillis() * 31
                + (Files.exists(optionsFile)
                    ? Files.getLastModifiedTime(optionsFile).toMillis() : 0);
        } catch (IOException e) {
            model = null;
            return null;
        }
        PackModel m = model;
        // Reuse only when both the pack name and the stamp match the cached model.
        if (m != null && m.packName.equals(packName) && stamp == modelStamp) {
            return m;
        }
        m = parsePack(packName, packFile, optionsFile);
        if (m != null) {
            model = m;
            modelStamp = stamp;
            // Effective values: attach to loaded pack state via reflection.
            effectiveFromReflection = readEffectiveViaReflection(m);
            if (!effectiveFromReflection) {
                // Fallback: the values in options.txt, else the profile heuristic (imprecise for
                // non-profile options)
                effectiveValues = readOptionsFile(optionsFile);
                LoadShift.LOGGER.info("Shader options: current values from {} (reflection unavailable)",
                    Files.exists(optionsFile) ? "options.txt" : "Profil-Heuristik");
            }
        } else {
            model = null;
        }
        return m;
    }

    /** Entries of the pack's options.txt; empty if it is absent or unreadable. */
    private static Map<String, String> readOptionsFile(Path optionsFile) {
        Map<String, String> out = new LinkedHashMap<>();
        if (Files.exists(optionsFile)) {
            Properties p = new Properties();
            try (InputStream in = Files.newInputStream(optionsFile)) {
                p.load(in);
            } catch (IOException e) {
                return Map.of();
            }
            p.forEach((k, v) -> out.put(k.toString(), v.toString()));
        }
        return out;
    }

    /** Active pack name from iris.properties, null if none/off. */
    private static String activePackName() {
        try {
            Path irisProps = FabricLoader.getInstance().getConfigDir().resolve("iris.properties");
            if (!Files.exists(irisProps)) return null;
            Properties p = new Properties();
            try (InputStream in = Files.newInputStream(irisProps)) {
                p.load(in);
            }
            // A missing enableShaders counts as enabled.
            if (!"true".equalsIgnoreCase(p.getProperty("enableShaders", "true"))) return null;
            String pack = p.getProperty("shaderPack");
            // "(off)" is treated the same as no pack selected.
            if (pack == null || pack.isBlank() || "(off)".equals(pack)) return null;
            return pack;
        } catch (IOException e) {
            return null;
        }
    }

    /** Reads profile + variable options from the pack's shaders.properties (.zip or directory). */
    private static PackModel parsePack(String packName, Path packFile, Path optionsFile) {
        String propsText = readShadersProperties(packFile);
        if (propsText == null) return null;

        PackModel m = new PackModel(packName, optionsFile);
        Properties props = new Properties();
        try {
            // Properties handles \-continuations; the profile order is read from the lines below.
            props.load(new StringReader(propsText));
        } catch (IOException e) {
            return null;
        }

        // Profile names in line order (= order in shaders.properties)
        for (String line : propsText.split("\r?\n")) {
            Matcher mm = PROFILE_LINE.matcher(line.trim());
            // Profile names keep file order; the profile knob's index follows this order.
            if (mm.matches()) m.profileNames.add(mm.group(1));
        }
        // A model without profiles is still returned; handles() then yields no knobs.
        if (m.profileNames.isEmpty()) return m; // no profiles -> no knobs

        for (String name : m.profileNames) {
            String spec = props.getProperty("profile." + name);
            if (spec == null) continue;
            Map<String, String> values = new LinkedHashMap<>();
            for (String token : spec.trim().split("\\s+")) {
                int eq = token.indexOf('=');
                // Tokens with no key before '=' are ignored.
                if (eq <= 0) continue;
                String key = token.substring(0, eq);
                String value = token.substring(eq + 1);
                values.put(key, value);
                List<String> levels = m.optionLevels.computeIfAbsent(key, k -> new ArrayList<>());
                // Values are kept distinct and stay in first-seen order until sorted below.
                if (!levels.contains(value)) levels.add(value);
            }
            m.profiles.put(name, values);
        }
        // Only variable options (>= 2 observed values) are real knobs.
        m.optionLevels.values().removeIf(levels -> levels.size() < 2);
        for (List<String> levels : m.optionLevels.values()) {
            // Numeric pairs compare as numbers ("2" before "10"). Any pair that is not both
            // numeric compares case-insensitively as text.
            levels.sort(ShaderOptionKnobs::compareValues);
        }
        m.optionOrder.addAll(m.optionLevels.keySet());
        m.optionOrder.sort(Comparator.naturalOrder());

        LoadShift.LOGGER.info("Shader options: {} profiles, {} variable options in {}",
            m.profileNames.size(), m.optionOrder.size(), packName);
        return m;
    }

    /**
     * Names are limited to letters, digits and underscore, matched against the trimmed line.
     */
    private static final Pattern PROFILE_LINE = Pattern.compile("profile\\.([A-Za-z0-9_]+)\\s*=.*");

    private static String readShadersProperties(Path packFile) {
        try {
            if (Files.isDirectory(packFile)) {
                Path props = packFile.resolve("shaders").resolve("shaders.properties");
                return Files.exists(props) ? Files.readString(props, StandardCharsets.UTF_8) : null;
            }
            // Anything that is not a directory is opened as a zip; an unreadable archive ends in
            // the IOException branch and yields null.
            try (ZipFile zip = new ZipFile(packFile.toFile())) {
                ZipEntry entry = zip.getEntry("shaders/shaders.properties");
                if (entry == null) return null;
                try (InputStream in = zip.getInputStream(entry)) {
                    return new String(in.readAllBytes(), StandardCharsets.UTF_8);
                }
            }
        } catch (IOException e) {
            LoadShift.LOGGER.warn("shaders.properties of {} unreadable: {}", packFile, e.toString());
            return null;
        }
    }

    /** Numeric values sorted numerically, otherwise case-insensitively. */
    private static int compareValues(String a, String b) {
        try {
            double da = Double.parseDouble(a), db = Double.parseDouble(b);
            return Double.compare(da, db);
        } catch (NumberFormatException e) {
            return a.compareToIgnoreCase(b);
        }
    }

    private static String levelFor(List<String> levels, double index) {
        // Rounds, then clamps to a valid index; e.g. with 3 levels, 2.6 rounds to 3 and clamps to
        // 2, and -0.4 rounds to 0.
        int i = Math.max(0, Math.min(levels.size() - 1, (int) Math.round(index)));
        return levels.get(i);
    }

    // --- Effective values (what Iris actually uses) ---

    /**
     * Effective current value of an option: from loaded pack state (reflection),
     * fallback = value in the median profile, else the middle level.
     */
    private static String effectiveValue(PackModel m, String key) {
        String v = effectiveValues.get(key);
        if (v != null) return v;
        // Fallback when no effective value is known.
        List<String> levels = m.optionLevels.get(key);
        if (levels == null || levels.isEmpty()) return null;
        String fallback = medianProfileValue(m, key);
        // With an even count this picks the upper middle, e.g. 4 levels give index 2.
        return fallback != null ? fallback : levels.get(levels.size() / 2);
    }

    private static String medianProfileValue(PackModel m, String key) {
        if (m.profileNames.isEmpty()) return null;
        // Same upper-middle rule: 4 profiles give profile index 2.
        String name = m.profileNames.get(m.profileNames.size() / 2);
        return m.profiles.get(name).get(key);
    }

    /** Index of profile that currently matches the most options; median profile if none matches. */
    private static double currentProfileIndex(PackModel m) {
        Map<String, String> eff = effectiveValues;
        // Starting at score 0 means a profile needs at least one matching option to win. The
        // strict ">" keeps the earlier profile on ties.
        int bestIndex = -1, bestScore = 0;
        for (int i = 0; i < m.profileNames.size(); i++) {
            Map<String, String> profile = m.profiles.get(m.profileNames.get(i));
            if (profile == null) continue;
            int score = 0;
            for (var e : profile.entrySet()) {
                String cur = eff.get(e.getKey());
                if (cur != null && cur.equals(e.getValue())) score++;
            }
            if (score > bestScore) { bestScore = score; bestIndex = i; }
        }
        return bestIndex < 0 ? m.profileNames.size() / 2 : bestIndex;
    }

    /** Current effective value as level index, else nearest numeric level, otherwise median. */
    private static double currentOptionIndex(PackModel m, String key) {
        List<String> levels = m.optionLevels.get(key);
        if (levels == null || levels.isEmpty()) return 0;
        String cur = effectiveValue(m, key);
        if (cur == null) return levels.size() / 2;
        int idx = levels.indexOf(cur);
        if (idx >= 0) return idx;
        // not among known levels (e.g. effective != profile): nearest numeric value
        try {
            double dv = Double.parseDouble(cur);
            int best = 0;
            double bestDist = Double.MAX_VALUE;
            for (int i = 0; i < levels.size(); i++) {
                try {
                    double d = Double.parseDouble(levels.get(i));
                    if (Math.abs(d - dv) < bestDist) { bestDist = Math.abs(d - dv); best = i; }
                } catch (NumberFormatException ignored) {}
            }
            return best;
        } catch (NumberFormatException e) {
            return levels.size() / 2;
        }
    }

    // --- Iris reflection ---

    private static synchronized boolean initIrisReflection() {
        // Three states: null means not tried yet. Setting false before the lookups means any
        // failure below leaves it false, and it is never retried in this session.
        if (irisHookAvailable != null) return irisHookAvailable;
        irisHookAvailable = false;
        try {
            Class<?> iris = Class.forName("net.irisshaders.iris.Iris");
            irisQueueMethod = iris.getMethod("queueShaderPackOptionsFromProperties", Properties.class);
            irisReloadMethod = iris.getMethod("reload");
            irisGetPackMethod = iris.getMethod("getCurrentPack");

            Class<?> shaderPack = Class.forName("net.irisshaders.iris.shaderpack.ShaderPack");
            packOptionsMethod = shaderPack.getMethod("getShaderPackOptions");
            Class<?> packOptions = Class.forName("net.irisshaders.iris.shaderpack.option.ShaderPackOptions");
            optionValuesMethod = packOptions.getMethod("getOptionValues");
            Class<?> optionValues = Class.forName("net.irisshaders.iris.shaderpack.option.values.OptionValues");
            stringValueMethod = optionValues.getMethod("getStringValueOrDefault", String.class);
            booleanValueMethod = optionValues.getMethod("getBooleanValueOrDefault", String.class);

            irisHookAvailable = true;
            LoadShift.LOGGER.info("Shader options: Iris reflection available (strategy A: option queue + reload)");
        } catch (Throwable t) {
            LoadShift.LOGGER.info("Shader options: Iris reflection unavailable ({}) - fallback to options.txt + resource reload",
                t.toString());
        }
        return irisHookAvailable;
    }

    /** Reads effective values for all known option keys from the loaded pack. */
    private static boolean readEffectiveViaReflection(PackModel m) {
        if (!initIrisReflection()) return false;
        try {
            Optional<?> pack = (Optional<?>) irisGetPackMethod.invoke(null);
            if (pack.isEmpty()) return false;
            Object options = packOptionsMethod.invoke(pack.get());
            Object values = optionValuesMethod.invoke(options);
            Map<String, String> out = new LinkedHashMap<>();
            for (String key : m.optionOrder) {
                String v;
                try {
                    // String lookup first, then boolean. String.valueOf turns a Boolean into
                    // "true" or "false", matching how profile values are compared.
                    v = (String) stringValueMethod.invoke(values, key);
                } catch (Throwable ignored) {
                    v = null;
                }
                if (v == null) {
                    try {
                        v = String.valueOf(booleanValueMethod.invoke(values, key));
                    } catch (Throwable ignored) {
                        v = null;
                    }
                }
                // Keys with no readable value stay absent, so effectiveValue falls back to the
                // profile heuristic for them.
                if (v != null) out.put(key, v);
            }
            // The map is replaced whole, never mutated, so readers of the volatile field see
            // either old or new values.
            effectiveValues = out;
            return true;
        } catch (Throwable t) {
            LoadShift.LOGGER.info("Shader options: effective values unreadable ({})", t.toString());
            return false;
        }
    }

    // --- Apply ---

    private static boolean applyViaIris(Governor.ClientAccess acc, Properties props) {
        if (!initIrisReflection()) return false;
        try {
            return acc.onClient(() -> {
                try {
                    // Queue first, then reload, in this order.
                    irisQueueMethod.invoke(null, props);
                    irisReloadMethod.invoke(null);
                    return true;
                } catch (Throwable t) {
                    LoadShift.LOGGER.warn("Iris option queue/reload failed: {}", t.toString());
                    return false;
                }
            });
        } catch (Throwable t) {
            LoadShift.LOGGER.warn("Iris apply (strategy A) failed: {}", t.toString());
            return false;
        }
    }

    private static boolean applyViaFile(Governor.ClientAccess acc, Properties changes) {
        // The model is still cached here, since invalidate() runs only after the apply.
        PackModel m = discover();
        if (m == null) return false;
        try {
            // Existing entries are loaded first so keys not pending survive. Pending values then
            // overwrite same-named keys.
            Properties merged = new Properties();
            if (Files.exists(m.optionsFile)) {
                try (InputStream in = Files.newInputStream(m.optionsFile)) {
                    merged.load(in);
                }
            }
            merged.putAll(changes);
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            // The whole file is rewritten in Properties format with a comment header. Comments and
            // line order of the previous file are not kept.
            merged.store(bos, "LoadShift: shader pack options");
            Files.createDirectories(m.optionsFile.getParent());
            Files.write(m.optionsFile, bos.toByteArray());
            LoadShift.LOGGER.info("options.txt written: {} ({} entries total)", m.optionsFile, merged.size());
            // The resource reload is handed to acc.execute rather than run directly here.
            acc.execute(() -> Minecraft.getInstance().reloadResourcePacks());
            return true;
        } catch (IOException e) {
            LoadShift.LOGGER.warn("options.txt could not be written: {}", e.toString());
            return false;
        }
    }
}
