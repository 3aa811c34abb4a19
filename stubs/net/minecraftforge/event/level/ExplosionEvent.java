// Stand-in for the host.
package net.minecraftforge.event.level;

import net.minecraft.world.level.Explosion;

public class ExplosionEvent {
    private final Explosion explosion;

    public ExplosionEvent(Explosion explosion) {
        this.explosion = explosion;
    }

    public Explosion getExplosion() {
        return explosion;
    }

    public static class Detonate extends ExplosionEvent {
        public Detonate(Explosion explosion) {
            super(explosion);
        }
    }
}
