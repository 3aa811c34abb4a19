// Stand-in for the host.
package net.minecraft.server.level;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.PlayerAdvancements;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;

public class ServerPlayer extends Entity {
    private final MinecraftServer server;
    private final PlayerAdvancements advancements;

    public ServerPlayer(EntityType type, ServerLevel level, MinecraftServer server, String name) {
        super(type, level, 0, 64, 0);
        this.server = server;
        // Starts empty here; Minecraft loads a player's advancements from saved data.
        this.advancements = new PlayerAdvancements(name);
    }

    public MinecraftServer getServer() {
        return server;
    }

    public PlayerAdvancements getAdvancements() {
        return advancements;
    }
}
