// Stand-in for the game's CommandBuildContext, handed to command registration (no registries here).
package net.minecraft.commands;

public final class CommandBuildContext {
}
