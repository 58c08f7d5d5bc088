/*
 * Drives the mod end to end through GameHost. Players fill rings with eyes, take bound eyes out
 * and put them back, and lose them as dropped items; the server ticks and the reset command runs.
 * JUnit creates a fresh outer instance for every test, nested ones included, so each test gets a
 * new host and no world state carries over. data is the overworld's PortalFrameSavedData, fetched
 * once at construction and checked after the actions. Portals are looked up by m_121878_ of their
 * center.
 */
package com.cyralor.portalenddimension;

import static com.cyralor.portalenddimension.GameHost.*;
import static org.junit.jupiter.api.Assertions.*;

import java.util.List;

import org.junit.jupiter.api.Nested;
import org.junit.jupiter.api.Test;

import com.mojang.brigadier.exceptions.CommandSyntaxException;

import net.minecraft.ChatFormatting;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.item.ItemExpireEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;

class PortalEndDimensionModTest {
    private final GameHost host = new GameHost();
    private final ServerPlayer player = this.host.player;
    private final PortalFrameSavedData data = PortalFrameSavedData.get(this.host.level);

    @Nested
    class FillRing {
        @Test
        void twelfthEyeOpensThePortalAndUsesUpSurvivalEyes() {
            List<BlockPos> frames = ring(host.level, CENTER, false);
            ItemStack eyes = new ItemStack(Items.f_42545_, 12);
            hold(player, eyes);
            // Indices 0 to 10 leave the twelfth frame, center+(2, 0, 1), empty, so the ring is not
            // yet complete.
            for (BlockPos frame : frames.subList(0, 11)) {
                click(player, frame);
            }
            assertEquals(0, portalBlocks(host.level, CENTER));

            click(player, frames.get(11));
            assertEquals(9, portalBlocks(host.level, CENTER));
            assertTrue(data.isPortalActive(CENTER.m_121878_()));
            assertTrue(frames.stream().allMatch(frame -> hasEye(host.level, frame)));
            // eyes is the held stack itself; a count of 0 means each of the 12 placements took one
            // from a player without f_35937_ set.
            assertEquals(0, eyes.m_41613_());
        }

        @Test
        void creativePlayerKeepsEyes() {
            player.m_150110_().f_35937_ = true;
            fill(player, CENTER);
            // With f_35937_ set, filling leaves all 12 eyes in the hand.
            assertEquals(12, player.m_21205_().m_41613_());
        }

        @Test
        void secondRingWaitsWhileAnotherIsActive() {
            fill(player, CENTER);
            // This ring is in the same level, 20 blocks away; it is complete but gets no portal
            // while CENTER's is active.
            fill(player, OTHER_CENTER);
            assertEquals(0, portalBlocks(host.level, OTHER_CENTER));
            assertEquals("Another portal is already active in this dimension. This portal is waiting.", lastMessage(player).getString());
            assertEquals(ChatFormatting.YELLOW, lastMessage(player).m_7383_().color());
        }
    }

    @Nested
    class TakeEye {
        @Test
        void givesBoundEyeAndClosesThePortal() {
            BlockPos frame = fill(player, CENTER).get(0);
            ItemStack eye = takeBack(player, frame);

            assertFalse(hasEye(host.level, frame));
            assertEquals(0, portalBlocks(host.level, CENTER));
            assertTrue(data.hasRemovedEye(frame));
            assertTrue(eye.m_150930_(Items.f_42545_));
            assertEquals("{\"text\":\"Frame-Bound Eye of Ender\",\"color\":\"light_purple\"}", eye.m_41737_("display").m_128461_("Name"));
            // The lore names the portal's center (0, 64, 0), not the frame's own position (-2, 64,
            // -1).
            assertTrue(lore(eye).contains("Active: X: 0, Y: 64, Z: 0"));
        }

        @Test
        void ringNeverActivatedKeepsItsEyes() {
            List<BlockPos> frames = ring(host.level, CENTER, false);
            // With only 11 eyes, the ring is never completed and never activated.
            hold(player, new ItemStack(Items.f_42545_, 11));
            frames.subList(0, 11).forEach(frame -> click(player, frame));

            takeBack(player, frames.get(0));
            assertTrue(hasEye(host.level, frames.get(0)));
            assertEquals("Activate this portal once before removing eyes.", lastMessage(player).getString());
            assertEquals(ChatFormatting.RED, lastMessage(player).m_7383_().color());
        }

        @Test
        void boundEyeIsDroppedWhenTheInventoryIsFull() {
            BlockPos frame = fill(player, CENTER).get(0);
            // Fills all 36 slots, the hand included, with single plain eyes. The click on the
            // filled frame still takes its eye out, and with no room left it is dropped.
            for (int slot = 0; slot < 36; slot++) {
                player.m_150109_().m_6836_(slot, new ItemStack(Items.f_42545_));
            }
            click(player, frame);

            assertEquals(1, host.level.entities.size());
            assertTrue(lore(((ItemEntity) host.level.entities.get(0)).m_32055_()).contains("Active:"));
        }

        @Test
        void completeUnsavedRingIsActivatedOnTheFirstClick() {
            // A ring built with eyes but never filled through clicks has no saved portal. The
            // first click activates it, and the second removes the eye.
            BlockPos frame = ring(host.level, CENTER, true).get(0);
            takeBack(player, frame);
            assertEquals("Portal activated. Click again to remove this eye.", lastMessage(player).getString());
            assertEquals(9, portalBlocks(host.level, CENTER));
            assertTrue(hasEye(host.level, frame));

            assertTrue(lore(takeBack(player, frame)).contains("Active:"));
            assertFalse(hasEye(host.level, frame));
        }
    }

    @Nested
    class PutBoundEyeBack {
        @Test
        void ownBoundEyeBringsThePortalBack() {
            BlockPos frame = fill(player, CENTER).get(0);
            // takeBack leaves the bound eye in the hand, so this click puts it back into its own
            // frame.
            takeBack(player, frame);
            click(player, frame);

            assertTrue(hasEye(host.level, frame));
            assertEquals(9, portalBlocks(host.level, CENTER));
            assertFalse(data.hasRemovedEye(frame));
        }

        @Test
        void frameAndBoundEyeRefuseEachOther() {
            BlockPos frame = fill(player, CENTER).get(0);
            ItemStack boundEye = takeBack(player, frame);
            // A plain eye is refused by a frame whose bound eye is out. Then the bound eye is
            // refused by an empty frame of another ring.
            hold(player, new ItemStack(Items.f_42545_));
            click(player, frame);
            assertEquals("This frame needs its own special eye.", lastMessage(player).getString());
            assertFalse(hasEye(host.level, frame));

            BlockPos otherFrame = ring(host.level, OTHER_CENTER, false).get(0);
            hold(player, boundEye);
            click(player, otherFrame);
            assertEquals("This special eye belongs to another frame.", lastMessage(player).getString());
            assertFalse(hasEye(host.level, otherFrame));
        }

        @Test
        void boundEyeCannotRepairADestroyedPortal() {
            List<BlockPos> frames = fill(player, CENTER);
            ItemStack stored = takeBack(player, frames.get(0));
            // Clears the hand so the bound eye is out of the inventory. Frame 5, center+(0, 0,
            // -2), is then replaced, and tick 60 marks the portal broken.
            hold(player, ItemStack.f_41583_);
            host.level.m_7731_(frames.get(5), Blocks.f_50016_.m_49966_(), 3);
            host.tickTo(60);

            hold(player, stored);
            click(player, frames.get(0));
            assertEquals("This destroyed portal cannot be repaired.", lastMessage(player).getString());
            assertFalse(hasEye(host.level, frames.get(0)));
        }
    }

    @Nested
    class LoseBoundEye {
        @Test
        void despawnDestroysFrameAndPortalAndActivatesTheWaitingRing() {
            List<BlockPos> frames = fill(player, CENTER);
            fill(player, OTHER_CENTER);
            // Two bound eyes come out of CENTER's ring while OTHER_CENTER's complete ring waits.
            ItemStack lost = takeBack(player, frames.get(0));
            ItemStack given = takeBack(player, frames.get(1));
            hold(player, ItemStack.f_41583_);
            ServerPlayer inNether = host.join("Steve", host.level("the_nether"));
            // given sits in a player's inventory in another dimension, and its lore is still
            // expected to change to Broken.
            inNether.m_150109_().m_36054_(given);

            ItemEntity dropped = player.m_36176_(lost, false);
            // ItemExpireEvent is posted by hand, as if the dropped eye had despawned.
            MinecraftForge.EVENT_BUS.post(new ItemExpireEvent(dropped));

            assertTrue(host.level.m_8055_(frames.get(0)).m_60713_(Blocks.f_50016_));
            assertTrue(data.isPortalBroken(CENTER.m_121878_()));
            assertTrue(lore(given).contains("Broken: X: 0, Y: 64, Z: 0"));
            // Breaking CENTER's portal lets the waiting ring at OTHER_CENTER open its 9 blocks.
            assertEquals(9, portalBlocks(host.level, OTHER_CENTER));

            MinecraftForge.EVENT_BUS.post(new ItemExpireEvent(inNether.m_36176_(given, false)));
            // Losing the second eye of an already broken portal leaves its frame in place.
            assertTrue(host.level.m_8055_(frames.get(1)).m_60713_(Blocks.f_50258_));
        }

        @Test
        void destroyedWhenRemovedForAnyReasonButUnloadingOrChangingDimension() {
            List<BlockPos> frames = fill(player, CENTER);
            ItemStack eye = takeBack(player, frames.get(0));
            ItemStack otherEye = takeBack(player, frames.get(1));
            hold(player, ItemStack.f_41583_);
            // Each pass drops the same stack and removes the item with a reason that leaves the
            // frame standing.
            for (Entity.RemovalReason reason : List.of(Entity.RemovalReason.UNLOADED_TO_CHUNK,
                    Entity.RemovalReason.UNLOADED_WITH_PLAYER, Entity.RemovalReason.CHANGED_DIMENSION)) {
                player.m_36176_(eye, false).m_142687_(reason);
            }
            ItemEntity pickedUp = player.m_36176_(eye, false);
            // Emptying the stack before the DISCARDED removal imitates a pickup, and the test
            // expects no frame to be lost from it.
            eye.m_41774_(1);
            pickedUp.m_142687_(Entity.RemovalReason.DISCARDED);
            assertTrue(host.level.m_8055_(frames.get(0)).m_60713_(Blocks.f_50258_));
            assertFalse(data.isPortalBroken(CENTER.m_121878_()));

            // KILLED counts as a loss: frame 1 is replaced and the portal is broken.
            player.m_36176_(otherEye, false).m_142687_(Entity.RemovalReason.KILLED);
            assertTrue(host.level.m_8055_(frames.get(1)).m_60713_(Blocks.f_50016_));
            assertTrue(data.isPortalBroken(CENTER.m_121878_()));
        }
    }

    @Test
    void loginMarksBoundEyesOfBrokenPortals() {
        List<BlockPos> frames = fill(player, CENTER);
        ItemStack eye = takeBack(player, frames.get(0));
        // The player is taken off the list, so no online player holds the eye when tick 60 breaks
        // the portal, and its lore stays Active.
        host.server.m_6846_().m_11314_().remove(player);
        host.level.m_7731_(frames.get(5), Blocks.f_50016_.m_49966_(), 3);
        host.tickTo(60);
        assertTrue(lore(eye).contains("Active:"));

        host.server.m_6846_().m_11314_().add(player);
        // The login event is what updates the lore of the eye this player carried.
        MinecraftForge.EVENT_BUS.post(new PlayerEvent.PlayerLoggedInEvent(player));
        assertTrue(lore(eye).contains("Broken: X: 0, Y: 64, Z: 0"));
    }

    @Nested
    class ServerTick {
        @Test
        void heldBoundEyeShowsItsEmptyFrameFromUpTo96Blocks() {
            BlockPos frame = fill(player, CENTER).get(0);
            takeBack(player, frame);
            // Nothing is shown before tick 20. At tick 20, five particles go to the holder, the
            // third at x = -2 + 0.5 = -1.5, the middle of the empty frame.
            host.tickTo(19);
            assertEquals(0, player.particles.size());
            host.tickTo(20);
            assertEquals(5, player.particles.size());
            assertEquals(frame.m_123341_() + 0.5, player.particles.get(2)[0]);

            // At x = 100 the player is about 102 blocks from the frame, past 96, so no more
            // particles arrive by tick 40 and the list stays at 5.
            player.m_6034_(100.0, 64.0, 0.5);
            host.tickTo(40);
            assertEquals(5, player.particles.size());
        }

        @Test
        void portalWithAMissingFrameIsBrokenAtTick60() {
            List<BlockPos> frames = fill(player, CENTER);
            // Frame 5, center+(0, 0, -2), is replaced, and nothing changes until the check at tick
            // 60.
            host.level.m_7731_(frames.get(5), Blocks.f_50016_.m_49966_(), 3);
            host.tickTo(59);
            assertEquals(9, portalBlocks(host.level, CENTER));
            host.tickTo(60);
            assertEquals(0, portalBlocks(host.level, CENTER));
            assertTrue(data.isPortalBroken(CENTER.m_121878_()));
        }

        @Test
        void removedPortalBlocksComeBackAtTick60() {
            fill(player, CENTER);
            for (int x = -1; x <= 1; x++) {
                for (int z = -1; z <= 1; z++) {
                    // All 9 inner blocks are replaced, and the active portal refills them at tick
                    // 60.
                    host.level.m_7731_(CENTER.m_7918_(x, 0, z), Blocks.f_50016_.m_49966_(), 3);
                }
            }
            host.tickTo(60);
            assertEquals(9, portalBlocks(host.level, CENTER));
        }
    }

    @Nested
    class ResetCommand {
        @Test
        void resetWarnsAndConfirmClearsEveryDimension() throws CommandSyntaxException {
            fill(player, CENTER);
            ServerPlayer inNether = host.join("Steve", host.level("the_nether"));
            fill(inNether, CENTER);
            CommandSourceStack source = new CommandSourceStack(host.server, 3);

            host.server.dispatcher.execute("portalenddimension reset", source);
            // Without confirm, the command only warns, and the portal stays active.
            assertTrue(source.messages.get(0).getString().startsWith("This will delete all saved Portal End Dimension data."));
            assertTrue(data.isPortalActive(CENTER.m_121878_()));

            host.server.dispatcher.execute("portalenddimension reset confirm", source);
            // Three dimensions are counted, and both the overworld and the nether lose their known
            // centers.
            assertEquals("Portal End Dimension data was fully reset in 3 dimensions.", source.messages.get(1).getString());
            assertEquals(0, data.getKnownCenters().length);
            assertEquals(0, PortalFrameSavedData.get(inNether.m_284548_()).getKnownCenters().length);
        }

        @Test
        void sourcesBelowLevel3CannotRunIt() {
            fill(player, CENTER);
            CommandSourceStack source = new CommandSourceStack(host.server, 2);
            // At level 2 the command is not available, so execute throws and nothing is reset.
            assertThrows(CommandSyntaxException.class, () -> host.server.dispatcher.execute("portalenddimension reset confirm", source));
            assertTrue(data.isPortalActive(CENTER.m_121878_()));
        }
    }
}
