// Stands in for Minecraft 1.20.1's MinecraftServer, for building and running the mod here.
package net.minecraft.server;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.mojang.brigadier.CommandDispatcher;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.players.PlayerList;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.DimensionDataStorage;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.TickEvent;

public class MinecraftServer {
    public final CommandDispatcher<CommandSourceStack> dispatcher = new CommandDispatcher<>();
    private final Map<ResourceKey<Level>, ServerLevel> levels = new LinkedHashMap<>();
    private final PlayerList playerList = new PlayerList();
    private int tickCount;

    public MinecraftServer() {
        this(null);
    }

    /** A server that loads the world as {@code saved} last saved it, or a new world when it is null. */
    public MinecraftServer(MinecraftServer saved) {
        for (String name : List.of("overworld", "the_nether", "the_end")) {
            ResourceKey<Level> key = ResourceKey.m_135785_(Registries.f_256858_, new ResourceLocation("minecraft", name));
            ServerLevel old = saved == null ? null : saved.m_129880_(key);
            this.levels.put(key, new ServerLevel(this, key, old == null ? new HashMap<>() : old.blocks,
                    new DimensionDataStorage(old == null ? new HashMap<>() : old.m_8895_().saved)));
        }
    }

    public int m_129921_() {
        return this.tickCount;
    }

    public PlayerList m_6846_() {
        return this.playerList;
    }

    public Iterable<ServerLevel> m_129785_() {
        return this.levels.values();
    }

    public ServerLevel m_129880_(ResourceKey<Level> key) {
        return this.levels.get(key);
    }

    /**
     * Only the Forge start and end tick events are posted. Unlike the game's tick, nothing in the
     * world advances between them.
     */
    public void tick() {
        this.tickCount++;
        MinecraftForge.EVENT_BUS.post(new TickEvent.ServerTickEvent(TickEvent.Phase.START, this));
        MinecraftForge.EVENT_BUS.post(new TickEvent.ServerTickEvent(TickEvent.Phase.END, this));
    }

    public void save() {
        for (ServerLevel level : m_129785_()) {
            level.m_8895_().m_78151_();
        }
    }
}
