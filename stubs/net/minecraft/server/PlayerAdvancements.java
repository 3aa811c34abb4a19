// Stand-in for the host.
package net.minecraft.server;

import java.util.HashSet;
import java.util.Set;

import net.minecraft.advancements.AdvancementHolder;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;

public class PlayerAdvancements {
    private final String playerName;
    private final Set<Identifier> done = new HashSet<>();

    public PlayerAdvancements(String playerName) {
        this.playerName = playerName;
    }

    public boolean award(AdvancementHolder advancement, String criterion) {
        // Any one criterion completes it here; Minecraft tracks each criterion against the
        // requirements.
        if (!advancement.value().getAsJsonObject("criteria").has(criterion) || !done.add(advancement.id())) return false;
        final String title = advancement.value().getAsJsonObject("display").getAsJsonObject("title").get("translate").getAsString();
        System.out.println(playerName + " has made the advancement [" + Component.translatable(title).getString() + "]");
        return true;
    }
}
