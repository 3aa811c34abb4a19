// Stand-in for the host.
package net.minecraft.client;

import net.minecraft.client.player.LocalPlayer;

public final class Minecraft {
    private static final Minecraft INSTANCE = new Minecraft();
    public volatile LocalPlayer player;

    public static Minecraft getInstance() {
        return INSTANCE;
    }
}
