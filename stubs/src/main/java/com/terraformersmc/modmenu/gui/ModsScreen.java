// Stand-in for Mod Menu's mods screen: one button per mod whose `modmenu` entrypoint gives a config
// screen; pressing it opens that screen with this one as parent.
package com.terraformersmc.modmenu.gui;

import com.terraformersmc.modmenu.api.ConfigScreenFactory;
import com.terraformersmc.modmenu.api.ModMenuApi;

import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

public class ModsScreen extends Screen {
    private final Screen parent;

    public ModsScreen(Screen parent) {
        super(Component.literal("Mods"));
        this.parent = parent;
    }

    @Override
    protected void init() {
        int y = 40;
        // Only mods whose factory is non-null get a button, 24 pixels apart from y 40; Mod Menu
        // itself lists every installed mod, not only those with a config screen.
        for (FabricLoader.Entrypoint<ModMenuApi> e : FabricLoader.getInstance().getEntrypoints("modmenu", ModMenuApi.class)) {
            ConfigScreenFactory<?> factory = e.instance().getModConfigScreenFactory();
            if (factory != null) {
                addRenderableWidget(Button.builder(Component.literal(e.modName()),
                        b -> minecraft.gui.setScreen(factory.create(this))).pos(width / 2 - 100, y).width(200).build());
                y += 24;
            }
        }
        addRenderableWidget(Button.builder(Component.literal("Done"), b -> onClose())
                .pos(width / 2 - 100, height - 28).width(200).build());
    }

    @Override
    public void onClose() {
        minecraft.gui.setScreen(parent);
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        graphics.centeredText(font, title, width / 2, 14, 0xFFFFFFFF);
        super.extractRenderState(graphics, mouseX, mouseY, partialTick);
    }
}
