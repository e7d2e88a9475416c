// Stand-in for Brigadier's CommandDispatcher: holds the registered command tree and runs typed lines through it.
package com.mojang.brigadier;

import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.util.HashMap;

public class CommandDispatcher<S> {
    private final LiteralArgumentBuilder<S> root = LiteralArgumentBuilder.literal("");

    public void register(LiteralArgumentBuilder<S> command) {
        root.then(command);
    }

    /**
     * Parses the line word by word through the tree and runs the command of the node it ends on.
     */
    public int execute(String input, S source) throws CommandSyntaxException {
        return root.run(input.split(" ", -1), 0, source, new HashMap<>());
    }
}
