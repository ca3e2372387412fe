// Stand-in for Fabric API's event (net.fabricmc.fabric.api.event.Event): listeners behind one invoker.
package net.fabricmc.fabric.api.event;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Function;

/** The invoker calls every listener in the order they registered; the host fires it. */
public final class Event<T> {
    private final List<T> listeners = new CopyOnWriteArrayList<>();
    private final Function<List<T>, T> invokerFactory;
    private T invoker;

    public Event(Function<List<T>, T> invokerFactory) {
        this.invokerFactory = invokerFactory;
        this.invoker = invokerFactory.apply(listeners);
    }

    /** Rebuilds the invoker, so one made from a copy of the listeners sees the new one too. */
    public void register(T listener) {
        listeners.add(listener);
        invoker = invokerFactory.apply(listeners);
    }

    public T invoker() {
        return invoker;
    }
}
