// Stand-in for the host.
package net.minecraftforge.event;

import net.minecraft.server.MinecraftServer;

public final class TickEvent {
    public static final class ServerTickEvent {
        public record Post(MinecraftServer server) {
        }
    }

    public static final class ClientTickEvent {
        public record Post() {
        }
    }
}
