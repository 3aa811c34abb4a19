// Stand-in for the host.
package net.minecraft.world.entity.item;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Explosion;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.level.ExplosionEvent;

public class PrimedTnt extends Entity {
    private final Entity owner;
    private int fuse = 80;

    public PrimedTnt(EntityType type, ServerLevel level, double x, double y, double z, Entity owner) {
        super(type, level, x, y, z);
        this.owner = owner;
    }

    @Override
    public void tick() {
        if (--fuse > 0) return;
        discard();
        // Posts only Detonate and harms nothing; Forge also posts Start beforehand.
        MinecraftForge.EVENT_BUS.post(new ExplosionEvent.Detonate(new Explosion(this, owner)));
    }
}
