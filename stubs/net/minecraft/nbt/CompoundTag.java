// Stands in for Minecraft 1.20.1's CompoundTag, for building and running the mod here.
package net.minecraft.nbt;

import java.util.HashMap;
import java.util.Map;

public class CompoundTag implements Tag {
    private final Map<String, Object> tags = new HashMap<>();

    public boolean m_128441_(String key) {
        return this.tags.containsKey(key);
    }

    public void m_128473_(String key) {
        this.tags.remove(key);
    }

    public void m_128365_(String key, Tag value) {
        this.tags.put(key, value);
    }

    public void m_128359_(String key, String value) {
        this.tags.put(key, value);
    }

    public void m_128356_(String key, long value) {
        this.tags.put(key, value);
    }

    public void m_128379_(String key, boolean value) {
        this.tags.put(key, value);
    }

    public void m_128388_(String key, long[] value) {
        this.tags.put(key, value);
    }

    public String m_128461_(String key) {
        return this.tags.get(key) instanceof String value ? value : "";
    }

    public long m_128454_(String key) {
        return this.tags.get(key) instanceof Long value ? value : 0L;
    }

    public boolean m_128471_(String key) {
        return this.tags.get(key) instanceof Boolean value && value;
    }

    public long[] m_128467_(String key) {
        return this.tags.get(key) instanceof long[] value ? value : new long[0];
    }

    public CompoundTag m_128469_(String key) {
        return this.tags.get(key) instanceof CompoundTag value ? value : new CompoundTag();
    }

    /**
     * The type argument is ignored here. The game returns an empty list when the stored list's
     * elements are of another type.
     */
    public ListTag m_128437_(String key, int type) {
        return this.tags.get(key) instanceof ListTag value ? value : new ListTag();
    }
}
