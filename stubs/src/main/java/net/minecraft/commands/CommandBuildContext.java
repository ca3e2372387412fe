// Stand-in for the game's command registries access (net.minecraft.commands.CommandBuildContext): commands here take
// no registry arguments, so it is only handed on.
package net.minecraft.commands;

public interface CommandBuildContext {
}
