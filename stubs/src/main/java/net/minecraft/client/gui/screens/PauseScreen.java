// Stand-in for the game's pause screen: Back to Game, and Mods (the Mod Menu stand-in).
package net.minecraft.client.gui.screens;

import com.terraformersmc.modmenu.gui.ModsScreen;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.network.chat.Component;

/**
 * This has just two buttons, where the game's pause screen also offers options, advancements,
 * quitting and more.
 */
public class PauseScreen extends Screen {
    public PauseScreen() {
        super(Component.literal("Game Menu"));
    }

    @Override
    protected void init() {
        addRenderableWidget(Button.builder(Component.literal("Back to Game"), b -> onClose())
                .pos(width / 2 - 102, height / 4 + 24).width(204).build());
        addRenderableWidget(Button.builder(Component.literal("Mods"), b -> minecraft.gui.setScreen(new ModsScreen(this)))
                .pos(width / 2 - 102, height / 4 + 48).width(204).build());
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        graphics.centeredText(font, title, width / 2, 40, 0xFFFFFFFF);
        super.extractRenderState(graphics, mouseX, mouseY, partialTick);
    }
}
