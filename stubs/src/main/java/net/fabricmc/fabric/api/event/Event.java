// Stand-in for Fabric API: an event whose invoker calls every listener in order.
package net.fabricmc.fabric.api.event;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;

import net.minecraft.world.InteractionResult;

public final class Event<T> {
    private final List<T> listeners = new ArrayList<>();
    private final T invoker;

    public Event(Function<List<T>, T> factory) {
        this.invoker = factory.apply(listeners);
    }

    public void register(T listener) {
        listeners.add(listener);
    }

    public T invoker() {
        return invoker;
    }

    public static <T> InteractionResult firstResult(List<T> listeners, Function<T, InteractionResult> call) {
        return listeners.stream().map(call).filter(result -> result != InteractionResult.PASS)
                .findFirst().orElse(InteractionResult.PASS);
    }
}
