// Stand-in for the game's block type (net.minecraft.world.level.block.Block): only what this project calls.
package net.minecraft.world.level.block;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.world.level.block.state.BlockState;

public class Block {
    private final BlockState defaultState = new BlockState(this);

    public BlockState defaultBlockState() {
        return defaultState;
    }

    /** The translated {@code block.<namespace>.<path>} name. */
    public Component getName() {
        Identifier id = BuiltInRegistries.BLOCK.getKey(this);
        return Component.translatable(id == null ? "block.unregistered"
                : "block." + id.getNamespace() + "." + id.getPath().replace('/', '.'));
    }
}
