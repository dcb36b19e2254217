// Stand-in for the game's EditBox: a one-line text field with a hint, typed characters and backspace.
package net.minecraft.client.gui.components;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.network.chat.Component;

public class EditBox extends AbstractWidget {
    private String value = "";
    private Component hint;
    private int maxLength = 32;

    public EditBox(Font font, int x, int y, int width, int height, Component message) {
        super(x, y, width, height, message);
    }

    public void setMaxLength(int maxLength) {
        this.maxLength = maxLength;
        if (value.length() > maxLength) {
            value = value.substring(0, maxLength);
        }
    }

    public void setHint(Component hint) {
        this.hint = hint;
    }

    public void setValue(String value) {
        this.value = value.length() > maxLength ? value.substring(0, maxLength) : value;
    }

    public String getValue() {
        return value;
    }

    @Override
    public boolean charTyped(char c) {
        if (c < ' ' || value.length() >= maxLength) {
            return false;
        }
        // Typing always appends at the end, with no cursor or selection as in the game's EditBox,
        // and this accepts § and DEL, which the game's filter refuses.
        value += c;
        return true;
    }

    @Override
    public boolean keyPressed(KeyEvent event) {
        if (event.key() == 259 && !value.isEmpty()) {
            value = value.substring(0, value.length() - 1);
            return true;
        }
        return false;
    }

    @Override
    public void extractWidgetRenderState(GuiGraphicsExtractor graphics, Font font) {
        graphics.fill(x, y, x + width, y + height, 0xFF000000);
        graphics.outline(x, y, width, height, 0xFFA0A0A0);
        boolean empty = value.isEmpty() && hint != null;
        graphics.text(font, empty ? hint.getString() : value, x + 4, y + (height - 8) / 2, empty ? 0xFF707070 : 0xFFE0E0E0);
        super.extractWidgetRenderState(graphics, font);
    }
}
