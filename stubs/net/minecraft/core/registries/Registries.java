// Stand-in for the host.
package net.minecraft.core.registries;

import net.minecraft.core.Registry;
import net.minecraft.world.item.CreativeModeTab;

public final class Registries {
    /**
     * A map of tabs here; in Minecraft this constant is only a registry key.
     */
    public static final Registry<CreativeModeTab> CREATIVE_MODE_TAB = new Registry<>();
}
