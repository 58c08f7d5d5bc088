// Stands in for Forge 47's IEventBus, for building and running the mod here.
package net.minecraftforge.eventbus.api;

import java.util.function.Consumer;

/**
 * This stub keeps only addListener and post from Forge's larger interface.
 */
public interface IEventBus {
    <T extends Event> void addListener(Consumer<T> consumer);

    boolean post(Event event);
}
