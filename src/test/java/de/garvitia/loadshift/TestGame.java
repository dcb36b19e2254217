package de.garvitia.loadshift;

import java.awt.image.BufferedImage;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.main.Main;

/** Starts the game with the mod through the launcher, and drives it from a test. */
public final class TestGame {
    private TestGame() {
    }

    public static Minecraft start(Path gameDir) throws Exception {
        return Main.start(gameDir);
    }

    /** Types a console line (key, text or chat) on the calling (client) thread. */
    public static void type(Minecraft mc, String... lines) {
        for (String line : lines) {
            Main.input(mc, line);
        }
    }

    /** Runs frames (and the ticks due in them) for the given time. */
    public static void frames(Minecraft mc, long millis) {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            mc.runTick(true);
        }
    }

    public static String lastChat(Minecraft mc) {
        return mc.gui.messages.get(mc.gui.messages.size() - 1);
    }

    /** Graphics that records every text drawn visibly (alpha above 0). */
    public static final class TextRecorder extends GuiGraphicsExtractor {
        public final List<String> texts = new ArrayList<>();

        public TextRecorder() {
            super(new BufferedImage(854, 480, BufferedImage.TYPE_INT_ARGB).createGraphics(), 2, new Font());
        }

        @Override
        public void text(Font font, String text, int x, int y, int color) {
            if ((color >>> 24) != 0) {
                texts.add(text);
            }
        }
    }
}
