/*
 * When an explosion's direct source is primed TNT and its indirect source is a server player, that
 * player is awarded the lit_tnt criterion of the mod's tnt advancement.
 */
package com.example.forcedmulticore;

import net.minecraft.advancements.AdvancementHolder;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.item.PrimedTnt;
import net.minecraftforge.event.level.ExplosionEvent;
import net.minecraftforge.eventbus.api.listener.SubscribeEvent;

/** Awards the player who lit a TNT the mod's advancement when that TNT explodes. */
public final class TntAdvancementTracker {
    private static final Identifier ADVANCEMENT_ID = Identifier.fromNamespaceAndPath(MultiCoreHelperForge.MOD_ID, "tnt");

    @SubscribeEvent
    public void onDetonate(ExplosionEvent.Detonate event) {
        if (event.getExplosion().getDirectSourceEntity() instanceof PrimedTnt
                && event.getExplosion().getIndirectSourceEntity() instanceof ServerPlayer player) {
            final AdvancementHolder advancement = player.getServer().getAdvancements().get(ADVANCEMENT_ID);
            // The lookup gives null when no advancement with this id is loaded, and then nothing
            // is awarded.
            if (advancement != null) {
                player.getAdvancements().award(advancement, "lit_tnt");
            }
        }
    }
}
