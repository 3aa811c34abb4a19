// Stand-in for the host.
package net.minecraft.world.entity;

import java.util.UUID;

import net.minecraft.server.level.ServerLevel;

public class Entity {
    private final EntityType type;
    private final ServerLevel level;
    private final UUID uuid = UUID.randomUUID();
    private final double x;
    private final double y;
    private final double z;

    public Entity(EntityType type, ServerLevel level, double x, double y, double z) {
        this.type = type;
        this.level = level;
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public EntityType getType() {
        return type;
    }

    public UUID getUUID() {
        return uuid;
    }

    public double getX() {
        return x;
    }

    public double getY() {
        return y;
    }

    public double getZ() {
        return z;
    }

    /**
     * Position is fixed and tick does nothing here; Minecraft's entity tick runs base logic.
     */
    public void tick() {
    }

    public void discard() {
        level.removeEntity(this);
    }
}
