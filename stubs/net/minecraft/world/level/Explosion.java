// Stand-in for the host.
package net.minecraft.world.level;

import net.minecraft.world.entity.Entity;

public record Explosion(Entity getDirectSourceEntity, Entity getIndirectSourceEntity) {
}
