// Stand-in for the game's GuiGraphicsExtractor: draws fills and text with Java2D into the frame
// image, in GUI coordinates (scaled by the window's GUI scale).
package net.minecraft.client.gui;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;

import net.minecraft.network.chat.Component;

public class GuiGraphicsExtractor {
    private static final java.awt.Font AWT_FONT = new java.awt.Font(java.awt.Font.MONOSPACED, java.awt.Font.PLAIN, 10);
    private final Graphics2D g;

    public GuiGraphicsExtractor(Graphics2D g, int guiScale, Font font) {
        this.g = g;
        g.scale(guiScale, guiScale);
        g.setFont(AWT_FONT);
        g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
    }

    public void fill(int x1, int y1, int x2, int y2, int color) {
        g.setColor(new Color(color, true));
        g.fillRect(Math.min(x1, x2), Math.min(y1, y2), Math.abs(x2 - x1), Math.abs(y2 - y1));
    }

    /** The colour is ARGB: text with alpha 0 is fully transparent, as in the game. */
    public void text(Font font, String text, int x, int y, int color) {
        g.setColor(new Color(color, true));
        g.drawString(text, x, y + 8);
    }

    public void centeredText(Font font, Component text, int x, int y, int color) {
        String s = text.getString();
        text(font, s, x - font.width(s) / 2, y, color);
    }

    /** A one-pixel frame, for the focused widget. */
    public void outline(int x, int y, int width, int height, int color) {
        fill(x, y, x + width, y + 1, color);
        fill(x, y + height - 1, x + width, y + height, color);
        fill(x, y, x + 1, y + height, color);
        fill(x + width - 1, y, x + width, y + height, color);
    }
}
