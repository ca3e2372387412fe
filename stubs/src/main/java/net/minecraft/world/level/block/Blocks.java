// Stand-in for the game's block list (net.minecraft.world.level.block.Blocks): only what this project calls.
package net.minecraft.world.level.block;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;

public final class Blocks {
    public static final Block AIR = BuiltInRegistries.BLOCK.register(Identifier.withDefaultNamespace("air"), new Block());

    private Blocks() {
    }
}
