// Stand-in for Brigadier's CommandDispatcher: a tree of literal and argument nodes; execute walks
// it word by word and runs the command of the node it ends on.
package com.mojang.brigadier;

import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.tree.CommandNode;

import java.util.HashMap;
import java.util.Map;

public class CommandDispatcher<S> {
    private final CommandNode<S> root = new CommandNode<>("", null, null);

    public CommandNode<S> register(LiteralArgumentBuilder<S> command) {
        CommandNode<S> node = command.build();
        root.addChild(node);
        return node;
    }

    public CommandNode<S> getRoot() {
        return root;
    }

    public int execute(String input, S source) throws CommandSyntaxException {
        CommandNode<S> node = root;
        Map<String, Object> arguments = new HashMap<>();
        // Input is trimmed and split on any run of whitespace, so extra spaces or tabs between
        // words pass here, while Brigadier takes exactly one space between words.
        for (String word : input.trim().split("\\s+")) {
            CommandNode<S> next = node.getChild(word);
            if (next == null) {
                CommandSyntaxException failure = null;
                for (CommandNode<S> child : node.getChildren()) {
                    if (child.getType() == null) {
                        continue;
                    }
                    try {
                        arguments.put(child.getName(), child.getType().parse(word));
                        next = child;
                        break;
                    } catch (CommandSyntaxException e) {
                        failure = e;
                    }
                }
                if (next == null) {
                    throw failure != null ? failure
                            : new CommandSyntaxException("Unknown or incomplete command, see below for error");
                }
            }
            node = next;
        }
        if (node.getCommand() == null) {
            throw new CommandSyntaxException("Unknown or incomplete command, see below for error");
        }
        return node.getCommand().run(new CommandContext<>(source, arguments));
    }
}
