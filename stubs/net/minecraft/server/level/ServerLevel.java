// Stands in for Minecraft 1.20.1's ServerLevel, for building and running the mod here.
package net.minecraft.server.level;

import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.SimpleParticleType;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.DimensionDataStorage;

public class ServerLevel extends Level {
    private final MinecraftServer server;
    private final DimensionDataStorage dataStorage;

    public ServerLevel(MinecraftServer server, ResourceKey<Level> dimension, Map<Long, BlockState> blocks, DimensionDataStorage dataStorage) {
        super(dimension, blocks);
        this.server = server;
        this.dataStorage = dataStorage;
    }

    @Override
    public MinecraftServer m_7654_() {
        return this.server;
    }

    public DimensionDataStorage m_8895_() {
        return this.dataStorage;
    }

    // Neighbour updates, level events, sounds and particles sent to everyone have nothing to show here.
    public void m_46717_(BlockPos pos, Block block) {
    }

    public void m_46796_(int type, BlockPos pos, int data) {
    }

    public void m_5594_(Player player, BlockPos pos, SoundEvent sound, SoundSource source, float volume, float pitch) {
    }

    /**
     * Returns 0 here, whereas the game returns how many players the particles were sent to.
     */
    public int m_8767_(SimpleParticleType type, double x, double y, double z, int count,
            double xDist, double yDist, double zDist, double speed) {
        return 0;
    }

    /**
     * Records every call whatever the distance, while the game sends only within 32 blocks, or 512
     * with longDistance, and returns false otherwise.
     */
    public boolean m_8624_(ServerPlayer player, SimpleParticleType type, boolean longDistance, double x, double y, double z,
            int count, double xDist, double yDist, double zDist, double speed) {
        return player.particles.add(new double[] {x, y, z});
    }
}
