// The start: does the host's part on the stand-in server in stubs/. It loads the mod as Forge does,
// then plays one operator's actions and prints what each of them changed.
package com.cyralor.portalenddimension;

import java.util.ArrayList;
import java.util.List;

import com.mojang.brigadier.exceptions.CommandSyntaxException;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.event.entity.item.ItemExpireEvent;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;

public class PortalEndDimensionExample {
    /**
     * Middle of the test ring at y 64. The frames sit two blocks out from it, portalBlocks counts
     * the 3 by 3 square around it, and its packed long is the key checked on the saved data.
     */
    private static final BlockPos CENTER = new BlockPos(8, 64, 8);

    public static void main(String[] args) throws CommandSyntaxException {
        MinecraftServer server = new MinecraftServer();
        // The levels map is a LinkedHashMap filled with overworld, the_nether and the_end in that
        // order, so the first value is the overworld.
        ServerLevel overworld = server.m_129785_().iterator().next();
        ServerPlayer player = new ServerPlayer(overworld, "Steve");
        player.m_6034_(8.5, 65.0, 3.5);
        // Slot 0 is what the main hand reads, because the selected index f_35977_ starts at 0 and
        // m_21120_ maps MAIN_HAND to it.
        player.m_150109_().m_6836_(0, new ItemStack(Items.f_42545_, 12));
        server.m_6846_().m_11314_().add(player);

        new PortalEndDimensionMod();
        // The bus only calls listeners that were already added when post runs, so this post has to
        // follow the mod's construction.
        MinecraftForge.EVENT_BUS.post(new RegisterCommandsEvent(server.dispatcher));

        List<BlockPos> frames = new ArrayList<>();
        for (int x = -2; x <= 2; x++) {
            for (int z = -2; z <= 2; z++) {
                // Keeps positions where exactly one of |x| and |z| is 2. For example, (2, 0)
                // passes, while (2, 2) and (0, 0) fail, which gives 12 frames with the corners
                // left empty.
                if ((Math.abs(x) == 2) != (Math.abs(z) == 2)) {
                    frames.add(CENTER.m_7918_(x, 0, z));
                    overworld.m_7731_(CENTER.m_7918_(x, 0, z), Blocks.f_50258_.m_49966_(), 3);
                }
            }
        }
        // The first hit of the x = -2 row is offset (-2, 0, -1), so frame is 6 64 7. Every later
        // single-frame click reuses it.
        BlockPos frame = frames.get(0);
        System.out.println("A ring of 12 empty End Portal frames around " + format(CENTER) + "; Steve holds 12 Eyes of Ender.");
        for (int i = 0; i < 11; i++) {
            click(player, frames.get(i));
        }
        System.out.println("11 eyes placed: " + portalBlocks(overworld) + " portal blocks.");
        click(player, frames.get(11));
        System.out.println("12th eye placed: " + portalBlocks(overworld) + " portal blocks; eyes left in hand: " + player.m_21205_().m_41613_() + ".");

        click(player, frame);
        System.out.println("Eye taken back from " + format(frame) + ": " + portalBlocks(overworld) + " portal blocks; Steve got "
                + describe(player.m_21205_()) + ".");

        // tick raises the count before posting, so starting from 0 this runs 20 ticks, and the
        // last one posts with the count at 20.
        while (server.m_129921_() < 20) {
            server.tick();
        }
        // particles only fill through the stub's per-player m_8624_, and get(0) throws
        // IndexOutOfBoundsException when none were sent.
        System.out.println("Tick 20: Steve was sent " + player.particles.size() + " hint particles, the first at "
                + String.format("%.2f %.2f %.2f", player.particles.get(0)[0], player.particles.get(0)[1], player.particles.get(0)[2]) + ".");

        click(player, frame);
        System.out.println("Frame-Bound eye put back: " + portalBlocks(overworld) + " portal blocks.");

        click(player, frame);
        ItemStack boundEye = player.m_21205_();
        // Emptying slot 0 first leaves the eye only in the dropped entity's stack.
        player.m_150109_().m_6836_(0, ItemStack.f_41583_);
        ItemEntity dropped = player.m_36176_(boundEye, false);
        MinecraftForge.EVENT_BUS.post(new ItemExpireEvent(dropped));
        dropped.m_142687_(Entity.RemovalReason.DISCARDED);
        System.out.println("Eye taken again, dropped and despawned: the frame at " + format(frame) + " is now "
                + overworld.m_8055_(frame).block() + "; " + portalBlocks(overworld) + " portal blocks; portal broken: "
                + PortalFrameSavedData.get(overworld).isPortalBroken(CENTER.m_121878_()) + ".");
        System.out.println("Messages shown to Steve: " + (player.messages.isEmpty() ? "none" : player.messages.get(player.messages.size() - 1).getString()) + ".");

        // Level 4 passes any m_6761_ check that asks for 4 or less.
        CommandSourceStack source = new CommandSourceStack(server, 4);
        // An unknown or incomplete word path throws CommandSyntaxException, which main lets
        // escape. The prints below read the first two messages the source got, in order.
        server.dispatcher.execute("portalenddimension reset", source);
        server.dispatcher.execute("portalenddimension reset confirm", source);
        System.out.println("/portalenddimension reset: " + source.messages.get(0).getString());
        System.out.println("/portalenddimension reset confirm: " + source.messages.get(1).getString());
    }

    /**
     * Always uses the main hand, so the item in the event is slot 0's stack.
     */
    private static void click(ServerPlayer player, BlockPos pos) {
        MinecraftForge.EVENT_BUS.post(new PlayerInteractEvent.RightClickBlock(player, InteractionHand.MAIN_HAND, pos));
    }

    /**
     * Counts end portal blocks in the 3 by 3 square inside the ring at y 64, so the result runs
     * from 0 to 9. Unset positions read as air.
     */
    private static int portalBlocks(ServerLevel level) {
        int count = 0;
        for (int x = -1; x <= 1; x++) {
            for (int z = -1; z <= 1; z++) {
                count += level.m_8055_(CENTER.m_7918_(x, 0, z)).m_60713_(Blocks.f_50257_) ? 1 : 0;
            }
        }
        return count;
    }

    /**
     * Reads Name and the first Lore entry of the display tag. An empty Lore list makes get(0)
     * throw, and the cast assumes string entries of type 8.
     */
    private static String describe(ItemStack stack) {
        CompoundTag display = stack.m_41737_("display");
        return "an Eye of Ender named " + display.m_128461_("Name") + " with lore "
                + ((StringTag) display.m_128437_("Lore", 8).get(0)).m_7916_();
    }

    /**
     * Separates the coordinates with spaces, so CENTER prints as 8 64 8.
     */
    private static String format(BlockPos pos) {
        return pos.m_123341_() + " " + pos.m_123342_() + " " + pos.m_123343_();
    }
}
