// Stand-in for the host.
package net.minecraft.core;

import java.util.LinkedHashMap;

import net.minecraft.resources.Identifier;

public class Registry<T> extends LinkedHashMap<Identifier, T> {
    public Identifier getKey(T value) {
        for (var entry : entrySet()) {
            if (entry.getValue() == value) return entry.getKey();
        }
        return null;
    }
}
