// Stand-in for Brigadier's ArgumentBuilder: children and the command of one node.
package com.mojang.brigadier.builder;

import com.mojang.brigadier.Command;
import com.mojang.brigadier.tree.CommandNode;

import java.util.ArrayList;
import java.util.List;

/**
 * Brigadier's builder also has requires, redirect and fork; this stub keeps only children and
 * command.
 */
public abstract class ArgumentBuilder<S, T extends ArgumentBuilder<S, T>> {
    private final List<CommandNode<S>> children = new ArrayList<>();
    private Command<S> command;

    public T then(ArgumentBuilder<S, ?> child) {
        children.add(child.build());
        return getThis();
    }

    public T executes(Command<S> command) {
        this.command = command;
        return getThis();
    }

    protected abstract T getThis();

    public abstract CommandNode<S> build();

    protected CommandNode<S> build(String name, com.mojang.brigadier.arguments.ArgumentType<?> type) {
        CommandNode<S> node = new CommandNode<>(name, type, command);
        children.forEach(node::addChild);
        return node;
    }
}
