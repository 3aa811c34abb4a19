// Stand-in for the host.
package net.minecraft.server.level;

import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

import net.minecraft.world.entity.Entity;

public class ServerLevel {
    private final Set<Entity> entities = new LinkedHashSet<>();

    public void addFreshEntity(Entity entity) {
        entities.add(entity);
    }

    public void removeEntity(Entity entity) {
        entities.remove(entity);
    }

    /** A live view, as the host's: discarding while iterating it fails. */
    public Collection<Entity> getAllEntities() {
        return Collections.unmodifiableSet(entities);
    }
}
