// Stand-in for the game's Button: Enter or Space presses the focused button and runs its action.
package net.minecraft.client.gui.components;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.network.chat.Component;

public class Button extends AbstractWidget {
    @FunctionalInterface
    public interface OnPress {
        void onPress(Button button);
    }

    private final OnPress onPress;

    private Button(int x, int y, int width, int height, Component message, OnPress onPress) {
        super(x, y, width, height, message);
        this.onPress = onPress;
    }

    public static Builder builder(Component message, OnPress onPress) {
        return new Builder(message, onPress);
    }

    public void onPress() {
        onPress.onPress(this);
    }

    @Override
    public boolean keyPressed(KeyEvent event) {
        // This presses on Enter, Space or keypad Enter with no click sound, and without the game's
        // check that the button is active and visible.
        if (event.key() == 257 || event.key() == 32 || event.key() == 335) {
            onPress();
            return true;
        }
        return false;
    }

    @Override
    public void extractWidgetRenderState(GuiGraphicsExtractor graphics, Font font) {
        graphics.fill(x, y, x + width, y + height, 0xFF6F6F6F);
        graphics.centeredText(font, message, x + width / 2, y + (height - 8) / 2, 0xFFFFFFFF);
        super.extractWidgetRenderState(graphics, font);
    }

    public static class Builder {
        private final Component message;
        private final OnPress onPress;
        private int x;
        private int y;
        private int width = 150;

        private Builder(Component message, OnPress onPress) {
            this.message = message;
            this.onPress = onPress;
        }

        public Builder pos(int x, int y) {
            this.x = x;
            this.y = y;
            return this;
        }

        public Builder width(int width) {
            this.width = width;
            return this;
        }

        public Button build() {
            // The height here is always 20, and there is no size or tooltip setter, unlike the
            // game's builder.
            return new Button(x, y, width, 20, message, onPress);
        }
    }
}
