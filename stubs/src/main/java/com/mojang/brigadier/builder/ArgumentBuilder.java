// Stand-in for Brigadier's ArgumentBuilder: a node of the command tree with its children and its command.
package com.mojang.brigadier.builder;

import com.mojang.brigadier.Command;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public abstract class ArgumentBuilder<S, T extends ArgumentBuilder<S, T>> {
    private final List<ArgumentBuilder<S, ?>> children = new ArrayList<>();
    private Command<S> command;

    public T then(ArgumentBuilder<S, ?> child) {
        children.add(child);
        return getThis();
    }

    public T executes(Command<S> command) {
        this.command = command;
        return getThis();
    }

    protected abstract T getThis();

    /**
     * Takes the word when it belongs to this node, keeping an argument's value; false when it doesn't.
     */
    protected abstract boolean accepts(String word, Map<String, Object> arguments) throws CommandSyntaxException;

    /**
     * Runs the command that the words from {@code next} on lead to, below this node.
     */
    public int run(String[] words, int next, S source, Map<String, Object> arguments) throws CommandSyntaxException {
        if (next == words.length && command != null) {
            return command.run(new CommandContext<>(source, arguments));
        }
        if (next < words.length) {
            for (ArgumentBuilder<S, ?> child : children) {
                if (child.accepts(words[next], arguments)) {
                    return child.run(words, next + 1, source, arguments);
                }
            }
        }
        throw new CommandSyntaxException((next < words.length ? "Unknown" : "Incomplete") + " command: "
                + String.join(" ", words));
    }
}
