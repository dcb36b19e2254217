// Stand-in for the game's Screen: widgets in the order added, Tab moves the focus, keys and typed
// characters go to the focused widget, Escape calls onClose().
package net.minecraft.client.gui.screens;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.network.chat.Component;

public abstract class Screen {
    protected final Component title;
    protected Minecraft minecraft;
    protected Font font;
    public int width;
    public int height;
    private final List<AbstractWidget> widgets = new ArrayList<>();
    /** Index of the focused widget, kept when the widgets are rebuilt; -1 = none. */
    private int focusIndex = -1;

    protected Screen(Component title) {
        this.title = title;
    }

    public final void init(Minecraft minecraft, int width, int height) {
        this.minecraft = minecraft;
        this.font = minecraft.font;
        this.width = width;
        this.height = height;
        clearWidgets();
        init();
    }

    protected void init() {
    }

    public Component getTitle() {
        return title;
    }

    protected void clearWidgets() {
        widgets.clear();
    }

    protected <T extends AbstractWidget> T addRenderableWidget(T widget) {
        widget.setFocused(widgets.size() == focusIndex);
        widgets.add(widget);
        return widget;
    }

    public void onClose() {
        minecraft.gui.setScreen(null);
    }

    public boolean keyPressed(KeyEvent event) {
        // Escape always closes here, while the game first asks shouldCloseOnEsc().
        if (event.key() == 256) {
            onClose();
            return true;
        }
        if (event.key() == 258) {
            if (!widgets.isEmpty()) {
                // Tab only moves forward and wraps, ignoring Shift, while in the game Shift+Tab
                // moves backward.
                focusIndex = (focusIndex + 1) % widgets.size();
                for (int i = 0; i < widgets.size(); i++) {
                    widgets.get(i).setFocused(i == focusIndex);
                }
            }
            return true;
        }
        AbstractWidget focused = focused();
        return focused != null && focused.keyPressed(event);
    }

    public boolean keyReleased(KeyEvent event) {
        return false;
    }

    public boolean charTyped(char c) {
        AbstractWidget focused = focused();
        return focused != null && focused.charTyped(c);
    }

    private AbstractWidget focused() {
        return focusIndex >= 0 && focusIndex < widgets.size() ? widgets.get(focusIndex) : null;
    }

    public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        for (AbstractWidget widget : List.copyOf(widgets)) {
            widget.extractWidgetRenderState(graphics, font);
        }
    }
}
