// Stand-in for Fabric API's event factory (net.fabricmc.fabric.api.event.EventFactory): only what this project calls.
package net.fabricmc.fabric.api.event;

import java.lang.reflect.Array;
import java.util.function.Function;

public final class EventFactory {
    private EventFactory() {
    }

    /** An event whose invoker is made from the listeners as an array, again on every registration. */
    @SuppressWarnings("unchecked")
    public static <T> Event<T> createArrayBacked(Class<? super T> type, Function<T[], T> invokerFactory) {
        return new Event<>(listeners -> invokerFactory.apply(listeners.toArray((T[]) Array.newInstance(type, 0))));
    }
}
