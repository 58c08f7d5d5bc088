// Stands in for Minecraft 1.20.1's DimensionDataStorage, for building and running the mod here.
package net.minecraft.world.level.storage;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Function;
import java.util.function.Supplier;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.saveddata.SavedData;

public class DimensionDataStorage {
    /** The level's data folder: the tag last saved under each name. */
    public final Map<String, CompoundTag> saved;
    private final Map<String, SavedData> cache = new HashMap<>();

    public DimensionDataStorage(Map<String, CompoundTag> saved) {
        this.saved = saved;
    }

    public <T extends SavedData> T m_164861_(Function<CompoundTag, T> loader, Supplier<T> factory, String name) {
        T data = m_164858_(loader, name);
        if (data == null) {
            data = factory.get();
            this.cache.put(name, data);
        }
        return data;
    }

    @SuppressWarnings("unchecked")
    public <T extends SavedData> T m_164858_(Function<CompoundTag, T> loader, String name) {
        SavedData data = this.cache.get(name);
        if (data == null && this.saved.containsKey(name)) {
            data = loader.apply(this.saved.get(name));
            this.cache.put(name, data);
        }
        return (T) data;
    }

    public void m_78151_() {
        this.cache.forEach((name, data) -> {
            if (data.m_77764_()) {
                // The tag goes straight into the map. The game writes it to a file, wrapped under
                // a data key together with the data version.
                this.saved.put(name, data.m_7176_(new CompoundTag()));
                data.m_77760_(false);
            }
        });
    }
}
