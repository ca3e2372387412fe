// Stand-in for the command library's dispatcher (com.mojang.brigadier.CommandDispatcher): commands by their word.
package com.mojang.brigadier;

import java.util.LinkedHashMap;
import java.util.Map;

import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;

public final class CommandDispatcher<S> {
    private final Map<String, LiteralArgumentBuilder<S>> commands = new LinkedHashMap<>();

    public void register(LiteralArgumentBuilder<S> command) {
        commands.put(command.getLiteral(), command);
    }

    /** Runs the command {@code input} (without the slash) names; a word no command has, or one that runs nothing, throws. */
    public int execute(String input, S source) {
        LiteralArgumentBuilder<S> command = commands.get(input.strip());
        if (command == null || command.getCommand() == null) {
            throw new IllegalArgumentException("Unknown or incomplete command: " + input);
        }
        return command.getCommand().run(new CommandContext<>());
    }
}
