// Stand-in for the game's Gui: the open screen and the chat, printed to the console as [CHAT] lines.
package net.minecraft.client.gui;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

public class Gui {
    private final Minecraft minecraft;
    private volatile Screen screen;
    /** Chat history, newest last. */
    public final List<String> messages = new CopyOnWriteArrayList<>();

    public Gui(Minecraft minecraft) {
        this.minecraft = minecraft;
    }

    public Screen screen() {
        return screen;
    }

    public void setScreen(Screen screen) {
        this.screen = screen;
        if (screen != null) {
            screen.init(minecraft, minecraft.getWindow().getGuiScaledWidth(), minecraft.getWindow().getGuiScaledHeight());
        }
    }

    public void chat(Component message) {
        String text = message.getString();
        messages.add(text);
        System.out.println("[CHAT] " + text);
    }
}
