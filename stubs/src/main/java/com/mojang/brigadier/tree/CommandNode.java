// Stand-in for Brigadier's CommandNode: a literal (no type) or an argument node with children.
package com.mojang.brigadier.tree;

import com.mojang.brigadier.Command;
import com.mojang.brigadier.arguments.ArgumentType;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

public class CommandNode<S> {
    private final String name;
    private final ArgumentType<?> type;
    private final Command<S> command;
    private final Map<String, CommandNode<S>> children = new LinkedHashMap<>();

    public CommandNode(String name, ArgumentType<?> type, Command<S> command) {
        this.name = name;
        this.type = type;
        this.command = command;
    }

    public void addChild(CommandNode<S> child) {
        // A second child of the same name replaces the first here, where Brigadier merges its
        // command and children into the existing one.
        children.put(child.name, child);
    }

    /** The literal child of that name, or null. */
    public CommandNode<S> getChild(String name) {
        CommandNode<S> child = children.get(name);
        return child != null && child.type == null ? child : null;
    }

    public Collection<CommandNode<S>> getChildren() {
        return children.values();
    }

    public String getName() {
        return name;
    }

    public ArgumentType<?> getType() {
        return type;
    }

    public Command<S> getCommand() {
        return command;
    }
}
