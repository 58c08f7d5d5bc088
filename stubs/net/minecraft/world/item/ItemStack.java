// Stands in for Minecraft 1.20.1's ItemStack, for building and running the mod here.
package net.minecraft.world.item;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;

public class ItemStack {
    public static final ItemStack f_41583_ = new ItemStack(null, 0);
    private final Item item;
    private int count;
    private CompoundTag tag;

    public ItemStack(Item item) {
        this(item, 1);
    }

    public ItemStack(Item item, int count) {
        this.item = item;
        this.count = count;
    }

    public boolean m_41619_() {
        // Has no air check, unlike Minecraft's isEmpty.
        return this.item == null || this.count <= 0;
    }

    public boolean m_150930_(Item item) {
        return !m_41619_() && this.item == item;
    }

    public int m_41613_() {
        return m_41619_() ? 0 : this.count;
    }

    public void m_41774_(int amount) {
        this.count -= amount;
    }

    public CompoundTag m_41737_(String key) {
        return this.tag != null && this.tag.m_128441_(key) ? this.tag.m_128469_(key) : null;
    }

    public CompoundTag m_41698_(String key) {
        if (this.tag == null) {
            this.tag = new CompoundTag();
        }
        if (!this.tag.m_128441_(key)) {
            this.tag.m_128365_(key, new CompoundTag());
        }
        return this.tag.m_128469_(key);
    }

    public ItemStack m_41714_(Component name) {
        m_41698_("display").m_128359_("Name", Component.Serializer.m_130703_(name));
        return this;
    }

    public void m_41749_(String key) {
        if (this.tag != null) {
            this.tag.m_128473_(key);
        }
    }

    /**
     * Leaves an emptied display tag behind; Minecraft's resetHoverName also drops display, and
     * then the whole tag, once they are empty.
     */
    public void m_41787_() {
        CompoundTag display = m_41737_("display");
        if (display != null) {
            display.m_128473_("Name");
        }
    }
}
