// Stand-in for the host.
package net.minecraft.client.player;

import net.minecraft.network.chat.Component;

public class LocalPlayer {
    /**
     * Prints to standard output with a [CHAT] prefix; Minecraft shows it in the chat window.
     */
    public void sendSystemMessage(Component message) {
        System.out.println("[CHAT] " + message.getString());
    }
}
