// Stand-in for the host.
package net.minecraft.world.entity;

import net.minecraft.server.level.ServerLevel;

public class ExperienceOrb extends Entity {
    /**
     * No experience value, unlike Minecraft.
     */
    public ExperienceOrb(EntityType type, ServerLevel level, double x, double y, double z) {
        super(type, level, x, y, z);
    }
}
