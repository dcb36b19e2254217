// Stand-in for the game's AbstractWidget: a positioned, focusable screen element.
package net.minecraft.client.gui.components;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.network.chat.Component;

/**
 * This widget has no mouse handling, visibility or active state, unlike the game's AbstractWidget.
 */
public abstract class AbstractWidget {
    protected int x;
    protected int y;
    protected final int width;
    protected final int height;
    protected final Component message;
    private boolean focused;

    protected AbstractWidget(int x, int y, int width, int height, Component message) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
        this.message = message;
    }

    public void setX(int x) {
        this.x = x;
    }

    public void setY(int y) {
        this.y = y;
    }

    public void setFocused(boolean focused) {
        this.focused = focused;
    }

    public boolean keyPressed(KeyEvent event) {
        return false;
    }

    public boolean charTyped(char c) {
        return false;
    }

    public void extractWidgetRenderState(GuiGraphicsExtractor graphics, Font font) {
        if (focused) {
            graphics.outline(x - 1, y - 1, width + 2, height + 2, 0xFFFFFFFF);
        }
    }
}
