// Stand-in for the host.
package net.minecraftforge.registries;

import net.minecraft.core.Registry;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.Item;

public final class ForgeRegistries {
    /**
     * Forge types these as IForgeRegistry.
     */
    public static final Registry<Item> ITEMS = new Registry<>();
    public static final Registry<EntityType> ENTITY_TYPES = new Registry<>();
}
