// Stands in for Minecraft 1.20.1's Block, for building and running the mod here.
package net.minecraft.world.level.block;

import java.util.Map;

import net.minecraft.world.level.block.state.BlockState;

public class Block {
    private final String name;
    protected BlockState defaultState = new BlockState(this, Map.of());

    public Block(String name) {
        this.name = name;
    }

    public BlockState m_49966_() {
        return this.defaultState;
    }

    @Override
    public String toString() {
        return this.name;
    }
}
