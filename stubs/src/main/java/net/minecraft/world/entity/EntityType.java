// Stand-in for the game's entity type (net.minecraft.world.entity.EntityType): only what this project calls.
package net.minecraft.world.entity;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;

public final class EntityType<T extends Entity> {
    /** The translated {@code entity.<namespace>.<path>} name. */
    public Component getDescription() {
        Identifier id = BuiltInRegistries.ENTITY_TYPE.getKey(this);
        return Component.translatable(id == null ? "entity.unregistered"
                : "entity." + id.getNamespace() + "." + id.getPath().replace('/', '.'));
    }
}
