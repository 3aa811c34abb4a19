// Stand-in for the host.
package net.minecraft.world.item;

import net.minecraft.resources.Identifier;

public class Item {
    public Item(Properties properties) {
    }

    public static class Properties {
        /**
         * Ignores the id; Minecraft keeps it.
         */
        public Properties setId(Identifier id) {
            return this;
        }
    }
}
