/*
 * Starts the game with fake Iris and DistantHorizons jars in mods/, a folder pack and a zip pack
 * in shaderpacks/, and an Iris properties file. It then checks LOD detection, the shader option
 * knobs and the shader on switch. The tests share the temp directory and that properties file.
 * Test 1 rewrites the file several times and leaves shaders off with Pack.zip selected, which test
 * 2 relies on, and the unordered LOD test runs after both.
 */
package de.garvitia.loadshift.client.balance;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.garvitia.loadshift.TestGame;
import de.garvitia.loadshift.analyze.Diagnosis;
import de.garvitia.loadshift.client.ModCompat;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Properties;
import java.util.function.Supplier;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.PauseScreen;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.io.TempDir;

/** Iris and a LOD mod dropped into mods/, with shader packs in shaderpacks/. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class ShaderAndLodModsTest {
    /**
     * The three profiles are written out of order. The trailing '# comment' on the LOW line does
     * not end up in shadowRes, which reads back as 512.
     */
    static final String PROPS = "profile.LOW=SHADOWS=false shadowRes=512 # comment\n"
            + "profile.HIGH=SHADOWS=true shadowRes=2048 fog=1\n"
            + "profile.MEDIUM=SHADOWS=true shadowRes=1024 fog=0\n";
    /**
     * Runs client work on the calling thread and reports being in a world with no screen open, so
     * apply and revert can be driven directly from the test.
     */
    static final Governor.ClientAccess INLINE = new Governor.ClientAccess() {
        public boolean inWorld() { return true; }
        public boolean screenOpen() { return false; }
        public <T> T onClient(Supplier<T> fn) { return fn.get(); }
        public void execute(Runnable fn) { fn.run(); }
    };

    @TempDir
    static Path dir;
    static String startLog;

    @BeforeAll
    static void start() throws Exception {
        // Each fake mod jar holds only a fabric.mod.json with its id.
        Files.createDirectories(dir.resolve("mods"));
        jar(dir.resolve("mods/iris.jar"), "fabric.mod.json", "{\"id\": \"iris\"}");
        jar(dir.resolve("mods/dh.jar"), "fabric.mod.json", "{\"id\": \"distanthorizons\"}");
        // The folder pack has two profiles and the single option x, while the zip pack uses PROPS.
        Files.createDirectories(dir.resolve("shaderpacks/Folder/shaders"));
        Files.writeString(dir.resolve("shaderpacks/Folder/shaders/shaders.properties"), "profile.A=x=1\nprofile.B=x=2\n");
        jar(dir.resolve("shaderpacks/Pack.zip"), "shaders/shaders.properties", PROPS);
        Files.createDirectories(dir.resolve("config"));
        iris("enableShaders=false\nshaderPack=Pack.zip\n");
        Governor.setTestMode(true);
        // Standard error is captured around start and restored in finally, so the LOD detection
        // line can be checked later.
        PrintStream err = System.err;
        ByteArrayOutputStream log = new ByteArrayOutputStream();
        System.setErr(new PrintStream(log, true));
        try {
            TestGame.start(dir);
        } finally {
            System.setErr(err);
        }
        startLog = log.toString();
    }

    /**
     * Writes a zip with one UTF-8 entry. Try-with-resources closes the ZipOutputStream first,
     * which finishes the archive before the file stream closes.
     */
    static void jar(Path file, String entry, String text) throws Exception {
        try (OutputStream out = Files.newOutputStream(file); ZipOutputStream zip = new ZipOutputStream(out)) {
            zip.putNextEntry(new ZipEntry(entry));
            zip.write(text.getBytes(StandardCharsets.UTF_8));
        }
    }

    static void iris(String text) throws Exception {
        Files.writeString(dir.resolve("config/iris.properties"), text);
    }

    @Test
    void lodModIsLoggedAndKeepsRenderDistanceTighter() {
        assertTrue(ModCompat.distanceLodMods() && ModCompat.hasDistantHorizons() && !ModCompat.hasVoxy());
        assertTrue(startLog.contains("LOD mod detected (DistantHorizons) - render distance kept tighter"), startLog);
    }

    @Test
    @Order(2)
    void governorTurnsShadersOnThroughIrisProperties() throws Exception {
        Governor.setTestMeasurement(60.0, Diagnosis.UNCERTAIN);
        // Shaders start off, and turning them on is held as pending until a menu is open. The
        // first cycle therefore reports the pending raise and changes nothing.
        assertFalse(IrisShaderKnob.shadersEnabled());
        assertFalse(Governor.INSTANCE.doCycle());
        assertEquals("shaders raise pending - applied when a menu is open", Governor.INSTANCE.lastAction());
        // With the pause screen open, the next cycle applies the raise, writing enableShaders=true
        // and keeping the selected pack.
        Minecraft.getInstance().gui.setScreen(new PauseScreen());
        assertTrue(Governor.INSTANCE.doCycle());
        assertEquals("shaders: 0 \u2192 1 (pending raise, applied with menu open)", Governor.INSTANCE.lastAction());
        Properties p = new Properties();
        p.load(Files.newBufferedReader(dir.resolve("config/iris.properties")));
        assertEquals("true", p.getProperty("enableShaders"));
        assertEquals("Pack.zip", p.getProperty("shaderPack"));
        assertTrue(IrisShaderKnob.shadersEnabled());
    }

    @Test
    @Order(1)
    void shaderOptionsFromZipAndFolderPacksAppliedAndReverted() throws Exception {
        // Shader options are only offered while shaders are on, as the empty handle list at the
        // end shows.
        iris("enableShaders=true\nshaderPack=Pack.zip\n");
        ShaderOptionKnobs.captureOriginals();
        List<ShaderOptionKnobs.Handle> knobs = ShaderOptionKnobs.handles();
        // The handles list the profile knob first and then the options. Profile max 2 covers the
        // three profiles, and shadowRes max 2 covers its three values of 512, 1024 and 2048.
        assertEquals(List.of("shader:profile", "shader:opt:SHADOWS", "shader:opt:fog", "shader:opt:shadowRes"),
                knobs.stream().map(ShaderOptionKnobs.Handle::id).toList());
        assertEquals(2, knobs.get(0).max());
        assertEquals(1, knobs.get(0).get().getAsDouble()); // no values known: the middle profile
        assertEquals(2, knobs.get(3).max());

        knobs.get(0).set().accept(0); // LOW
        knobs.get(2).set().accept(1); // fog=1
        assertTrue(ShaderOptionKnobs.hasPending());
        // Applying writes the chosen values to Pack.zip.txt beside the pack: LOW's SHADOWS and
        // shadowRes, plus the separately set fog=1.
        assertTrue(ShaderOptionKnobs.applyPending(INLINE, true, 0));
        Properties written = new Properties();
        written.load(Files.newBufferedReader(dir.resolve("shaderpacks/Pack.zip.txt")));
        assertEquals("false", written.getProperty("SHADOWS"));
        assertEquals("512", written.getProperty("shadowRes"));
        assertEquals("1", written.getProperty("fog"));
        assertTrue(ShaderOptionKnobs.describeLastApply().endsWith("[options.txt+Resource-Reload]"));
        assertEquals(0, ShaderOptionKnobs.handles().get(0).get().getAsDouble()); // read back from the options file

        knobs.get(2).set().accept(0);
        assertFalse(ShaderOptionKnobs.applyPending(INLINE, true, 30)); // reload cooldown
        // Reverting drops the pending change and deletes the options file that the apply created.
        ShaderOptionKnobs.revertAll(INLINE);
        assertFalse(ShaderOptionKnobs.hasPending());
        assertFalse(Files.exists(dir.resolve("shaderpacks/Pack.zip.txt")));

        // Selecting the folder pack swaps the handles for its profile and its single option.
        iris("shaderPack=Folder\n");
        assertEquals(List.of("shader:profile", "shader:opt:x"),
                ShaderOptionKnobs.handles().stream().map(ShaderOptionKnobs.Handle::id).toList());
        Files.writeString(dir.resolve("shaderpacks/Folder.txt"), "x=2\n");
        ShaderOptionKnobs.revertAll(INLINE); // the restore point is Pack.zip's, not this pack's
        assertEquals("x=2\n", Files.readString(dir.resolve("shaderpacks/Folder.txt")));
        // With shaders off no handles are offered. The last line restores the file state that the
        // order-2 test expects.
        iris("enableShaders=false\nshaderPack=Folder\n");
        assertTrue(ShaderOptionKnobs.handles().isEmpty());
        iris("enableShaders=false\nshaderPack=Pack.zip\n");
    }
}
