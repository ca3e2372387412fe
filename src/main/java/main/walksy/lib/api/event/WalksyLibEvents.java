package main.walksy.lib.api.event;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Function;

import net.minecraft.world.entity.player.Player;

/**
 * Events the library fires for other mods to listen to.
 */
public final class WalksyLibEvents {

    /** Fired when a player the local player hit has their shield disabled. */
    public static final Event<ShieldDisable> SHIELD_DISABLE = new Event<>(listeners -> player -> {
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

    /**
     * A list of listeners behind one invoker that calls each of them in registration order.
     */
    public static final class Event<T> {
        private final List<T> listeners = new CopyOnWriteArrayList<>();
        private final T invoker;

        private Event(Function<List<T>, T> invokerFactory) {
            this.invoker = invokerFactory.apply(this.listeners);
        }

        public void register(T listener) {
            this.listeners.add(listener);
        }

        /** Calls every registered listener. */
        public T invoker() {
            return this.invoker;
        }
    }
}
