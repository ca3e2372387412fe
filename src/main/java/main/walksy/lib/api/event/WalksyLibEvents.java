package main.walksy.lib.api.event;

import net.fabricmc.fabric.api.event.Event;
import net.fabricmc.fabric.api.event.EventFactory;
import net.minecraft.world.entity.player.Player;

/**
 * Events the library fires for other mods to listen to.
 */
public final class WalksyLibEvents {

    /** Fired when a player the local player hit has their shield disabled. */
    public static final Event<ShieldDisable> SHIELD_DISABLE = EventFactory.createArrayBacked(ShieldDisable.class, listeners -> player -> {
        for (ShieldDisable listener : listeners) {
            listener.disable(player);
        }
    });

    private WalksyLibEvents() {
    }

    @FunctionalInterface
    public interface ShieldDisable {
        void disable(Player player);
    }
}
