// Stand-in for the host.
package net.minecraftforge.fml.event.lifecycle;

import net.minecraftforge.eventbus.api.bus.BusGroup;
import net.minecraftforge.eventbus.api.bus.EventBus;

public class FMLCommonSetupEvent {
    public static EventBus<FMLCommonSetupEvent> getBus(BusGroup group) {
        return new EventBus<>(group, FMLCommonSetupEvent.class);
    }

    /**
     * Runs the work at once, whereas Forge queues it.
     */
    public void enqueueWork(Runnable work) {
        work.run();
    }
}
