// Stand-in for the host.
package net.minecraft.server;

import java.util.List;

import net.minecraft.server.level.ServerLevel;

public class MinecraftServer {
    /**
     * Only one level; Minecraft has several dimensions.
     */
    private final List<ServerLevel> levels = List.of(new ServerLevel());
    private final ServerAdvancementManager advancements = new ServerAdvancementManager();

    public List<ServerLevel> getAllLevels() {
        return levels;
    }

    public ServerAdvancementManager getAdvancements() {
        return advancements;
    }
}
