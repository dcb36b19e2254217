// Stand-in for the game's KeyEvent: a key code (GLFW), scancode and modifiers.
package net.minecraft.client.input;

public record KeyEvent(int key, int scancode, int modifiers) {
}
