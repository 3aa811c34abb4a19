// Stand-in for the host.
package net.minecraftforge.eventbus.api.bus;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

import net.minecraftforge.eventbus.api.listener.SubscribeEvent;

public final class BusGroup {
    private final List<Listener> listeners = new CopyOnWriteArrayList<>();

    @SuppressWarnings("unchecked")
    public <T> void addListener(Class<T> eventType, Consumer<T> listener) {
        listeners.add(new Listener(eventType, (Consumer<Object>) listener));
    }

    /** Adds the @SubscribeEvent methods: static ones of a class, instance ones of any other object. */
    public void register(Object subscriber) {
        final boolean isClass = subscriber instanceof Class<?>;
        final Class<?> type = isClass ? (Class<?>) subscriber : subscriber.getClass();
        for (Method method : type.getDeclaredMethods()) {
            if (method.isAnnotationPresent(SubscribeEvent.class) && Modifier.isStatic(method.getModifiers()) == isClass) {
                method.setAccessible(true);
                listeners.add(new Listener(method.getParameterTypes()[0], event -> invoke(method, isClass ? null : subscriber, event)));
            }
        }
    }

    /** Hands the event to every listener whose parameter type it is. */
    public void post(Object event) {
        // Listeners run in registration order, without the priorities or cancellation of Forge's
        // event bus.
        for (Listener listener : listeners) {
            if (listener.eventType.isInstance(event)) listener.action.accept(event);
        }
    }

    private static void invoke(Method method, Object target, Object event) {
        try {
            method.invoke(target, event);
        } catch (InvocationTargetException e) {
            throw e.getCause() instanceof RuntimeException cause ? cause : new IllegalStateException(e.getCause());
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    private record Listener(Class<?> eventType, Consumer<Object> action) {
    }
}
