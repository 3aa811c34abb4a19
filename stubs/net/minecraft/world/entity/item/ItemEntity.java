// Stand-in for the host.
package net.minecraft.world.entity.item;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;

public class ItemEntity extends Entity {
    /**
     * No item stack, unlike Minecraft.
     */
    public ItemEntity(EntityType type, ServerLevel level, double x, double y, double z) {
        super(type, level, x, y, z);
    }
}
