// Stand-in for the command library's run context (com.mojang.brigadier.context.CommandContext): only what this project calls.
package com.mojang.brigadier.context;

public final class CommandContext<S> {
}
