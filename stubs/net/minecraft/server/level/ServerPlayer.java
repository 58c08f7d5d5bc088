// Stands in for Minecraft 1.20.1's ServerPlayer, for building and running the mod here.
package net.minecraft.server.level;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.server.MinecraftServer;
import net.minecraft.world.entity.player.Player;

public class ServerPlayer extends Player {
    /** The positions of the particles sent to this player alone. */
    public final List<double[]> particles = new ArrayList<>();

    public ServerPlayer(ServerLevel level, String name) {
        super(level, name);
    }

    public ServerLevel m_284548_() {
        return (ServerLevel) m_9236_();
    }

    public MinecraftServer m_20194_() {
        return m_284548_().m_7654_();
    }
}
