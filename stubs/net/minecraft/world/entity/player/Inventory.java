// Stands in for Minecraft 1.20.1's Inventory, for building and running the mod here.
package net.minecraft.world.entity.player;

import java.util.Arrays;

import net.minecraft.world.item.ItemStack;

public class Inventory {
    private static final int MAIN_SLOTS = 36;
    public static final int OFFHAND_SLOT = 40;
    public int f_35977_;
    private final ItemStack[] slots = new ItemStack[41];

    public Inventory() {
        Arrays.fill(this.slots, ItemStack.f_41583_);
    }

    /**
     * Puts the whole stack in the first empty slot, whereas the game first merges it into matching
     * stacks.
     */
    public boolean m_36054_(ItemStack stack) {
        for (int slot = 0; slot < MAIN_SLOTS; slot++) {
            if (this.slots[slot].m_41619_()) {
                this.slots[slot] = stack;
                return true;
            }
        }
        return false;
    }

    public int m_6643_() {
        return this.slots.length;
    }

    public ItemStack m_8020_(int slot) {
        return this.slots[slot];
    }

    public void m_6836_(int slot, ItemStack stack) {
        this.slots[slot] = stack;
    }

    public void m_6596_() {
    }
}
