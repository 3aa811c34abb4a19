// Stand-in for the host.
package net.minecraftforge.registries;

import java.util.function.Supplier;

public final class RegistryObject<T> implements Supplier<T> {
    private final Supplier<T> lookup;

    RegistryObject(Supplier<T> lookup) {
        this.lookup = lookup;
    }

    @Override
    public T get() {
        // Forge checks presence here; this stub doesn't.
        return lookup.get();
    }
}
