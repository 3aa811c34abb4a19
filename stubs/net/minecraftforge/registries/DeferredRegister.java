// Stand-in for the host.
package net.minecraftforge.registries;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Supplier;

import net.minecraft.core.Registry;
import net.minecraft.resources.Identifier;
import net.minecraftforge.eventbus.api.bus.BusGroup;

public final class DeferredRegister<T> {
    private final Registry<T> registry;
    private final String modId;
    private final Map<Identifier, Supplier<? extends T>> entries = new LinkedHashMap<>();

    private DeferredRegister(Registry<T> registry, String modId) {
        this.registry = registry;
        this.modId = modId;
    }

    public static <T> DeferredRegister<T> create(Registry<T> registry, String modId) {
        return new DeferredRegister<>(registry, modId);
    }

    public Identifier key(String name) {
        return Identifier.fromNamespaceAndPath(modId, name);
    }

    @SuppressWarnings("unchecked")
    public <I extends T> RegistryObject<I> register(String name, Supplier<? extends I> supplier) {
        final Identifier id = key(name);
        entries.put(id, supplier);
        return new RegistryObject<>(() -> (I) registry.get(id));
    }

    /** Creates the entries when the host fires registration on the mod's bus group. */
    public void register(BusGroup modBusGroup) {
        // Every RegisterEvent adds all entries to this registry, whereas Forge acts only on the
        // event for the matching registry.
        modBusGroup.addListener(RegisterEvent.class, event -> entries.forEach((id, supplier) -> registry.put(id, supplier.get())));
    }
}
