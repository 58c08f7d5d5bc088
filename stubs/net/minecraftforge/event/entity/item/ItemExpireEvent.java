// Stands in for Forge 47's ItemExpireEvent, for building and running the mod here.
package net.minecraftforge.event.entity.item;

import net.minecraft.world.entity.item.ItemEntity;
import net.minecraftforge.eventbus.api.Event;

public class ItemExpireEvent extends Event {
    private final ItemEntity entity;

    public ItemExpireEvent(ItemEntity entity) {
        this.entity = entity;
    }

    public ItemEntity getEntity() {
        return this.entity;
    }
}
