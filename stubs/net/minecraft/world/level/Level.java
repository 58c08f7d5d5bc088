// Stands in for Minecraft 1.20.1's Level, for building and running the mod here.
package net.minecraft.world.level;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

public abstract class Level {
    public final boolean f_46443_ = false;
    /** The entities in this level, in the order they were added. */
    public final List<Entity> entities = new ArrayList<>();
    /** The blocks set in this level by packed position; air where nothing was set. */
    public final Map<Long, BlockState> blocks;
    private final ResourceKey<Level> dimension;

    protected Level(ResourceKey<Level> dimension, Map<Long, BlockState> blocks) {
        this.dimension = dimension;
        this.blocks = blocks;
    }

    public abstract MinecraftServer m_7654_();

    public ResourceKey<Level> m_46472_() {
        return this.dimension;
    }

    public BlockState m_8055_(BlockPos pos) {
        return this.blocks.getOrDefault(pos.m_121878_(), Blocks.f_50016_.m_49966_());
    }

    public boolean m_7731_(BlockPos pos, BlockState state, int flags) {
        this.blocks.put(pos.m_121878_(), state);
        return true;
    }

    public boolean m_7967_(Entity entity) {
        return this.entities.add(entity);
    }
}
