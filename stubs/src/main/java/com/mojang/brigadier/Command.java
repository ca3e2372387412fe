// Stand-in for the command library's command (com.mojang.brigadier.Command): what a command does when it runs.
package com.mojang.brigadier;

import com.mojang.brigadier.context.CommandContext;

@FunctionalInterface
public interface Command<S> {
    int SINGLE_SUCCESS = 1;

    /** Runs the command; the result counts its successes. */
    int run(CommandContext<S> context);
}
