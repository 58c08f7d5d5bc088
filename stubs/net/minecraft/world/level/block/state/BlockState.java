// Stands in for Minecraft 1.20.1's BlockState, for building and running the mod here.
package net.minecraft.world.level.block.state;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.properties.BooleanProperty;

public record BlockState(Block block, Map<BooleanProperty, Boolean> values) {
    public boolean m_60713_(Block block) {
        return this.block == block;
    }

    public boolean m_61143_(BooleanProperty property) {
        // A missing property throws NullPointerException here, while the game throws
        // IllegalArgumentException.
        return this.values.get(property);
    }

    public BlockState m_61124_(BooleanProperty property, boolean value) {
        Map<BooleanProperty, Boolean> values = new HashMap<>(this.values);
        values.put(property, value);
        return new BlockState(this.block, values);
    }
}
