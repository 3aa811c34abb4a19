// Stand-in for the host.
package net.minecraftforge.eventbus.api.bus;

import java.util.function.Consumer;

public record EventBus<T>(BusGroup group, Class<T> eventType) {
    public void addListener(Consumer<T> listener) {
        group.addListener(eventType, listener);
    }
}
