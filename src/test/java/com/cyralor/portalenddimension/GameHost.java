/*
 * Builds a one-player overworld per test and gives the tests actions and probes around it. Rings
 * are laid directly with m_7731_, and player actions are posted as Forge events on
 * MinecraftForge.EVENT_BUS. Time moves with tickTo, and results are read from block states, item
 * tags and message lists.
 */
package com.cyralor.portalenddimension;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.StringTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.EndPortalFrameBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;

// The host's part in the tests: Forge constructs the mod once for the JVM; each test gets a fresh
// stand-in server whose commands the mod registers, with one player logged in to the overworld.
class GameHost {
    /**
     * Rings reach two blocks from their center, so 20 along x keeps the two rings apart.
     */
    static final BlockPos CENTER = new BlockPos(0, 64, 0);
    static final BlockPos OTHER_CENTER = new BlockPos(20, 64, 0);

    static {
        new PortalEndDimensionMod();
    }

    final MinecraftServer server = new MinecraftServer();
    /**
     * This initializer reads server, so server must stay declared above it.
     */
    final ServerLevel level = level("overworld");
    final ServerPlayer player;

    GameHost() {
        // Each host has a new dispatcher, so the commands are registered again before the player
        // joins.
        MinecraftForge.EVENT_BUS.post(new RegisterCommandsEvent(this.server.dispatcher));
        this.player = join("Alex", this.level);
    }

    ServerLevel level(String name) {
        return this.server.m_129880_(ResourceKey.m_135785_(Registries.f_256858_, new ResourceLocation("minecraft", name)));
    }

    ServerPlayer join(String name, ServerLevel in) {
        ServerPlayer joined = new ServerPlayer(in, name);
        joined.m_6034_(0.5, 64.0, 0.5);
        this.server.m_6846_().m_11314_().add(joined);
        MinecraftForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedInEvent(joined));
        return joined;
    }

    static List<BlockPos> ring(ServerLevel level, BlockPos center, boolean withEyes) {
        List<BlockPos> frames = new ArrayList<>();
        for (int x = -2; x <= 2; x++) {
            for (int z = -2; z <= 2; z++) {
                // True when exactly one of |x| and |z| is 2, which gives 12 edge frames and no
                // corners. The x-major order puts center+(-2, 0, -1) at index 0 and center+(0, 0,
                // -2) at index 5.
                if ((Math.abs(x) == 2) != (Math.abs(z) == 2)) {
                    frames.add(center.m_7918_(x, 0, z));
                    // withEyes sets the same f_53043_ that hasEye reads, so true makes a complete
                    // ring that no click ever filled.
                    level.m_7731_(center.m_7918_(x, 0, z), Blocks.f_50258_.m_49966_().m_61124_(EndPortalFrameBlock.f_53043_, withEyes), 3);
                }
            }
        }
        return frames;
    }

    /** Builds an empty ring and has the player fill it with twelve Eyes of Ender. */
    static List<BlockPos> fill(ServerPlayer player, BlockPos center) {
        List<BlockPos> frames = ring(player.m_284548_(), center, false);
        hold(player, new ItemStack(Items.f_42545_, 12));
        for (BlockPos frame : frames) {
            click(player, frame);
        }
        return frames;
    }

    static void hold(ServerPlayer player, ItemStack stack) {
        player.m_150109_().m_6836_(player.m_150109_().f_35977_, stack);
    }

    static void click(ServerPlayer player, BlockPos pos) {
        MinecraftForge.EVENT_BUS.post(new PlayerInteractEvent.RightClickBlock(player, InteractionHand.MAIN_HAND, pos));
    }

    /** Right-clicks the frame with an empty hand and answers what the hand holds then. */
    static ItemStack takeBack(ServerPlayer player, BlockPos frame) {
        // Emptying the hand first makes the click bare-handed; the result is what the mod then
        // left in the hand.
        hold(player, ItemStack.f_41583_);
        click(player, frame);
        return player.m_21205_();
    }

    void tickTo(int tick) {
        // Stops once the counter m_129921_ reaches tick, so tickTo(59) followed by tickTo(60) runs
        // exactly one more tick.
        while (this.server.m_129921_() < tick) {
            this.server.tick();
        }
    }

    /**
     * Counts f_50257_ in the ring's 3x3 inside, from 0 to 9, where 9 is a full inside.
     */
    static int portalBlocks(ServerLevel level, BlockPos center) {
        int count = 0;
        for (int x = -1; x <= 1; x++) {
            for (int z = -1; z <= 1; z++) {
                count += level.m_8055_(center.m_7918_(x, 0, z)).m_60713_(Blocks.f_50257_) ? 1 : 0;
            }
        }
        return count;
    }

    static boolean hasEye(ServerLevel level, BlockPos frame) {
        BlockState state = level.m_8055_(frame);
        return state.m_60713_(Blocks.f_50258_) && state.m_61143_(EndPortalFrameBlock.f_53043_);
    }

    static Component lastMessage(ServerPlayer player) {
        // A player with no messages makes get(-1) throw.
        return player.messages.get(player.messages.size() - 1);
    }

    static String lore(ItemStack stack) {
        // Lore entries are NBT string tags (type 8); with no display tag, m_41737_ gives null and
        // this call throws.
        return ((StringTag) stack.m_41737_("display").m_128437_("Lore", 8).get(0)).m_7916_();
    }
}
