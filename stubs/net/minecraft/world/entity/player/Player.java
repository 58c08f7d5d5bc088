// Stands in for Minecraft 1.20.1's Player, for building and running the mod here.
package net.minecraft.world.entity.player;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.chat.Component;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

public abstract class Player extends LivingEntity {
    /** The messages shown to this player, in order. */
    public final List<Component> messages = new ArrayList<>();
    private final String name;
    private final Inventory inventory = new Inventory();
    private final Abilities abilities = new Abilities();

    protected Player(Level level, String name) {
        super(level);
        this.name = name;
    }

    public Component m_7755_() {
        return Component.m_237113_(this.name);
    }

    public Inventory m_150109_() {
        return this.inventory;
    }

    public Abilities m_150110_() {
        return this.abilities;
    }

    public void m_5661_(Component message, boolean actionBar) {
        this.messages.add(message);
    }

    @Override
    public ItemStack m_21120_(InteractionHand hand) {
        return this.inventory.m_8020_(hand == InteractionHand.MAIN_HAND ? this.inventory.f_35977_ : Inventory.OFFHAND_SLOT);
    }

    public ItemEntity m_36176_(ItemStack stack, boolean includeThrowerName) {
        // Spawns at the feet, even for an empty stack. The game drops from eye height with a
        // pickup delay and returns null for an empty stack.
        ItemEntity item = new ItemEntity(m_9236_(), m_20185_(), m_20186_(), m_20189_(), stack);
        m_9236_().m_7967_(item);
        return item;
    }
}
