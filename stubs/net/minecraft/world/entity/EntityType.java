// Stand-in for the host.
package net.minecraft.world.entity;

/** An entity type; its id is its key in ForgeRegistries.ENTITY_TYPES. */
public final class EntityType {
}
