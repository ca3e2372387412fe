// Stand-in for the game's client world (net.minecraft.client.multiplayer.ClientLevel): only what this project calls.
package net.minecraft.client.multiplayer;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.tags.ItemTags;
import net.minecraft.world.item.enchantment.Enchantment;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;

import org.jetbrains.annotations.Nullable;

public final class ClientLevel {
    private final List<Player> players = new ArrayList<>();
    /** The registries a server sends with its world; the stand-in sends a few enchantments. */
    private final RegistryAccess registryAccess = new RegistryAccess().with(Registries.ENCHANTMENT, enchantments());

    public RegistryAccess registryAccess() {
        return registryAccess;
    }

    private static Registry<Enchantment> enchantments() {
        Registry<Enchantment> registry = new Registry<>();
        registry.register(Identifier.withDefaultNamespace("sharpness"), new Enchantment(
                Component.translatable("enchantment.minecraft.sharpness"), 5, stack -> stack.is(ItemTags.SWORDS) || stack.is(ItemTags.AXES)));
        registry.register(Identifier.withDefaultNamespace("unbreaking"), new Enchantment(
                Component.translatable("enchantment.minecraft.unbreaking"), 3, stack -> stack.isDamageableItem()));
        registry.register(Identifier.withDefaultNamespace("mending"), new Enchantment(
                Component.translatable("enchantment.minecraft.mending"), 1, stack -> stack.isDamageableItem()));
        return registry;
    }

    /** The players in the level, the local one included. */
    public List<Player> players() {
        return players;
    }

    /** Plays a sound at a point; the stand-in has no audio, so nothing is heard. */
    public void playSeededSound(@Nullable Entity source, double x, double y, double z, Holder<SoundEvent> sound,
                                SoundSource category, float volume, float pitch, long seed) {
    }

    @Nullable
    public Player getPlayerByUUID(UUID uuid) {
        for (Player player : players) {
            if (player.getUUID().equals(uuid)) {
                return player;
            }
        }
        return null;
    }
}
