/*
 * Runs the server-side rules for End Portal frames in every dimension. Placing and removing eyes
 * is handled here instead of by the normal block and item behavior. Each portal is a ring of
 * twelve frames around a 3x3 portal, tracked by center in PortalFrameSavedData, and only one
 * portal per dimension is active while other complete rings wait as candidates. Removing an eye
 * from an activated portal hands out a frame-bound eye whose item tag records the dimension,
 * frame, center and taker. Only an eye bound to that frame can refill it once it is marked as
 * having an eye removed. Losing that item or a frame block marks the portal broken for good: its
 * portal blocks go, online players' bound eyes for it become plain eyes with "Broken" lore, and
 * the next complete waiting ring is activated.
 */
package com.cyralor.portalenddimension;

import com.mojang.logging.LogUtils;

import net.minecraft.ChatFormatting;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.EndPortalFrameBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.EntityLeaveLevelEvent;
import net.minecraftforge.event.entity.item.ItemExpireEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;
import net.minecraftforge.eventbus.api.Event;
import net.minecraftforge.fml.common.Mod;

import org.slf4j.Logger;

@Mod(PortalEndDimensionMod.MOD_ID)
public class PortalEndDimensionMod {
    public static final String MOD_ID = "portal_end_dimension";
    private static final Logger LOGGER = LogUtils.getLogger();
    /**
     * Half-width of the square scanned around a frame at the frame's own height. Frames sit at
     * most 2 blocks from the center on each axis, and portal blocks sit at most 1 from it, so
     * every portal block of the ring is within 3 of any frame and inside this 9x9 area.
     */
    private static final int PORTAL_SEARCH_RADIUS = 4;
    /**
     * Compared against the server tick count modulo this value, so migration and validation run
     * once every 60 ticks.
     */
    private static final int PORTAL_VALIDATION_INTERVAL_TICKS = 60;
    private static final int HELD_EYE_MARK_INTERVAL_TICKS = 20;
    /**
     * Maximum straight-line distance in blocks for hint particles; it is squared before the
     * comparison in isCloseEnoughForHeldEyeMarker.
     */
    private static final double HELD_EYE_MARK_DISTANCE = 96.0;
    /**
     * Key of the compound tag on an eye item that holds the keys below. An eye counts as bound
     * only when this compound has both the dimension and frame keys; the center and taker keys are
     * optional when reading.
     */
    private static final String BOUND_EYE_TAG = "PortalEndDimensionBoundEye";
    private static final String DIMENSION_TAG = "Dimension";
    private static final String FRAME_POS_TAG = "FramePos";
    private static final String CENTER_POS_TAG = "PortalCenter";
    private static final String TAKEN_BY_TAG = "TakenBy";
    /**
     * Twelve (x, z) offsets from a portal center that make a 5x5 square with its corners and its
     * inner 3x3 left out; the inner 3x3 is where portal blocks go. For center (10, 64, 10) the
     * frames are x 9..11 at z 8 and z 12, plus x 8 and x 12 at z 9..11.
     */
    private static final int[][] FRAME_OFFSETS = {
            {-1, -2}, {0, -2}, {1, -2},
            {-2, -1}, {2, -1},
            {-2, 0}, {2, 0},
            {-2, 1}, {2, 1},
            {-1, 2}, {0, 2}, {1, 2}
    };

    /**
     * Every handler is registered on the Forge event bus here; none of them depends on
     * per-instance fields.
     */
    public PortalEndDimensionMod() {
        MinecraftForge.EVENT_BUS.addListener(this::onRightClickBlock);
        MinecraftForge.EVENT_BUS.addListener(this::onItemExpire);
        MinecraftForge.EVENT_BUS.addListener(this::onEntityLeaveLevel);
        MinecraftForge.EVENT_BUS.addListener(this::onPlayerLoggedIn);
        MinecraftForge.EVENT_BUS.addListener(this::onRegisterCommands);
        MinecraftForge.EVENT_BUS.addListener(this::onServerTick);
    }

    /**
     * The bare reset subcommand only prints a warning, and the data is cleared only through the
     * nested confirm literal. The requires check on the root node applies to both subcommands.
     */
    private void onRegisterCommands(RegisterCommandsEvent event) {
        event.getDispatcher().register(Commands.m_82127_("portalenddimension")
                .requires(source -> source.m_6761_(3))
                .then(Commands.m_82127_("reset")
                        .executes(context -> warnResetCommand(context.getSource()))
                        .then(Commands.m_82127_("confirm")
                                .executes(context -> resetPortalCommand(context.getSource())))));
    }

    private void onServerTick(TickEvent.ServerTickEvent event) {
        // Server tick events fire in two phases per tick; running only in the END phase keeps the
        // work to once per tick.
        if (event.phase != TickEvent.Phase.END) {
            return;
        }

        // Both intervals share this counter, so on a tick such as 60, a multiple of both 20 and
        // 60, the hint particles and the validation pass both run.
        int tickCount = event.getServer().m_129921_();
        if (tickCount % HELD_EYE_MARK_INTERVAL_TICKS == 0) {
            showHeldEyeTargets(event.getServer().m_6846_().m_11314_());
        }

        if (tickCount % PORTAL_VALIDATION_INTERVAL_TICKS == 0) {
            for (ServerLevel level : event.getServer().m_129785_()) {
                // Migration runs before validation in each level, so validation reads data after
                // any legacy conversion.
                PortalFrameSavedData.migrateLegacyData(level);
                validateActivePortal(level);
            }
        }
    }

    private void onRightClickBlock(PlayerInteractEvent.RightClickBlock event) {
        Level level = event.getLevel();
        BlockPos framePos = event.getPos();
        BlockState state = level.m_8055_(framePos);

        // Only frame blocks are handled; any other block keeps its normal interaction.
        if (!state.m_60713_(Blocks.f_50258_)) {
            return;
        }

        boolean hasEye = state.m_61143_(EndPortalFrameBlock.f_53043_);
        boolean holdingEye = event.getItemStack().m_150930_(Items.f_42545_);
        // An empty frame clicked without an eye in hand is left alone; every other frame click is
        // taken over below.
        if (!hasEye && !holdingEye) {
            return;
        }

        // Only catch frame-related interactions. We fully own placing and removing eyes on frames.
        // This also blocks normal vanilla behavior when a stale visual eye is still visible.
        event.setCanceled(true);
        // Denying both the block use and the item use, on top of cancelling, keeps neither the
        // frame's own handler nor the eye item's handler from running.
        event.setUseBlock(Event.Result.DENY);
        event.setUseItem(Event.Result.DENY);
        event.setCancellationResult(InteractionResult.m_19078_(level.f_46443_));

        // The event is cancelled on both sides, but saved data and blocks are changed only on the
        // server.
        if (level.f_46443_) {
            return;
        }

        ServerLevel serverLevel = (ServerLevel) level;
        PortalFrameSavedData.migrateLegacyData(serverLevel);

        Player player = event.getEntity();
        // Reaching this branch with an empty frame means the player holds an eye, because of the
        // earlier check. A filled frame always goes to removal, whatever the player holds.
        if (!hasEye) {
            addEyeAndTryCreatePortal(serverLevel, player, event.getItemStack(), framePos, state);
            player.m_21011_(event.getHand(), true);
            return;
        }

        removeEyeIfAllowed(serverLevel, player, framePos, state);
        player.m_21011_(event.getHand(), true);
    }

    // On the expiration of a Frame-Bound Eye of Ender, the frame and, if applicable, associated
    // End Portal blocks, are destroyed.
    private void onItemExpire(ItemExpireEvent event) {
        // The reason string only ends up in the debug log.
        breakFrameFromLostBoundEye(event.getEntity(), "despawned");
    }

    // On the destruction of a Frame-Bound Eye of Ender through any means, the frame and any
    // associated portal blocks are destroyed.
    private void onEntityLeaveLevel(EntityLeaveLevelEvent event) {
        if (!(event.getEntity() instanceof ItemEntity itemEntity) || event.getLevel().f_46443_) {
            return;
        }

        // Unloading with a chunk or a player, or moving to another dimension, keeps the item alive
        // elsewhere, so these are ignored. Every other removal reason is treated as the bound eye
        // being lost.
        Entity.RemovalReason reason = itemEntity.m_146911_();
        if (reason == Entity.RemovalReason.UNLOADED_TO_CHUNK
                || reason == Entity.RemovalReason.UNLOADED_WITH_PLAYER
                || reason == Entity.RemovalReason.CHANGED_DIMENSION) {
            return;
        }

        breakFrameFromLostBoundEye(itemEntity, "destroyed");
    }

    private void onPlayerLoggedIn(PlayerEvent.PlayerLoggedInEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer player)) {
            return;
        }

        // All levels are migrated first, because normalizing can look up the saved data of
        // whichever dimension each bound eye names.
        for (ServerLevel level : player.m_20194_().m_129785_()) {
            PortalFrameSavedData.migrateLegacyData(level);
        }
        normalizeBrokenPortalEyes(player);
    }

    /**
     * Changes nothing; the return value of 1 is the command's success count.
     */
    private static int warnResetCommand(CommandSourceStack source) {
        source.m_81352_(Component.m_237113_("This will delete all saved Portal End Dimension data. Run /portalenddimension reset confirm to continue."));
        return 1;
    }

    /**
     * Clears the saved portal data of every loaded level and reports how many levels were cleared.
     * Frames and portal blocks in the world are not touched by this method.
     */
    private static int resetPortalCommand(CommandSourceStack source) {
        int dimensions = 0;
        for (ServerLevel level : source.m_81377_().m_129785_()) {
            PortalFrameSavedData.get(level).clearAll();
            dimensions++;
        }

        // The counter is copied into an effectively final local so the message lambda can capture
        // it.
        int resetDimensions = dimensions;
        source.m_288197_(() -> Component.m_237113_("Portal End Dimension data was fully reset in " + resetDimensions + " dimensions."), true);
        return 1;
    }

    /**
     * Checks run in this order: a broken portal keeps its eyes, an untracked frame is first
     * registered or activated, an inactive portal refuses, and a portal with a missing frame is
     * marked broken. Only when all of these pass is the eye taken out, a bound eye handed over and
     * the nearby portal blocks cleared.
     */
    private static void removeEyeIfAllowed(ServerLevel level, Player player, BlockPos framePos, BlockState state) {
        PortalFrameSavedData data = PortalFrameSavedData.get(level);

        // Frames of a destroyed portal keep their remaining eyes locked.
        if (data.isFrameInBrokenPortal(framePos)) {
            player.m_5661_(Component.m_237113_("This portal was destroyed. Its remaining eyes are locked.")
                    .m_130940_(ChatFormatting.RED), true);
            level.m_5594_(null, framePos, SoundEvents.f_11852_, SoundSource.BLOCKS, 0.25F, 0.5F);
            return;
        }

        // A null center means no saved portal maps this frame yet, for example a ring filled
        // before tracking existed. The helper returns true only when the portal already has its
        // blocks and the frame is locked; otherwise it may activate the portal and ask for another
        // click.
        Long portalCenter = data.getCenterForFrame(framePos);
        if (portalCenter == null) {
            boolean canRemove = registerExistingPortalOrCreateIfComplete(level, player, framePos);
            if (!canRemove) {
                return;
            }
            // Read again after registration, because the helper may have just mapped this frame to
            // a center.
            portalCenter = data.getCenterForFrame(framePos);
        }

        if (portalCenter == null) {
            player.m_5661_(Component.m_237113_("This frame is not linked to a saved portal yet.")
                    .m_130940_(ChatFormatting.RED), true);
            return;
        }

        // Eyes can only be removed from a portal that has been activated.
        if (!data.isPortalActive(portalCenter)) {
            player.m_5661_(Component.m_237113_("Activate this portal once before removing eyes.")
                    .m_130940_(ChatFormatting.RED), true);
            level.m_5594_(null, framePos, SoundEvents.f_11852_, SoundSource.BLOCKS, 0.25F, 0.5F);
            return;
        }

        // A portal with a missing frame is broken; its eyes are not returned to the player.
        if (markPortalBrokenIfAnyFrameIsMissing(level, portalCenter)) {
            player.m_5661_(Component.m_237113_("This portal has a broken frame. The remaining eyes are locked.")
                    .m_130940_(ChatFormatting.RED), true);
            level.m_5594_(null, framePos, SoundEvents.f_11852_, SoundSource.BLOCKS, 0.25F, 0.5F);
            return;
        }

        // Derived from the current state with only the eye property changed, so the frame's other
        // properties stay as they were.
        BlockState emptyFrame = state.m_61124_(EndPortalFrameBlock.f_53043_, false);
        level.m_7731_(framePos, emptyFrame, 3);
        level.m_46717_(framePos, Blocks.f_50258_);

        // The bound eye, and the removed-eye record behind it, are created before the portal
        // blocks are cleared.
        giveBoundEyeBack(player, level, framePos, portalCenter);

        // The clearing is a radius scan around this frame rather than a 3x3 at the center, so it
        // also removes portal blocks of any other portal within the 9x9 area.
        int removedPortalBlocks = removeNearbyPortalBlocks(level, framePos);
        playBreakEffects(level, framePos, removedPortalBlocks);

        LOGGER.debug("Returned special Eye of Ender to {} and removed {} End Portal blocks near {}.",
                player.m_7755_().getString(), removedPortalBlocks, framePos);
    }

    /**
     * Order matters: broken-portal and missing-frame checks come first, then the two bound-eye
     * matching rules, and only then is the frame filled and an eye consumed. After filling, a ring
     * that is now complete is tracked and activated if no other portal in the dimension is active.
     */
    private static void addEyeAndTryCreatePortal(ServerLevel level, Player player, ItemStack eyeStack, BlockPos framePos, BlockState state) {
        PortalFrameSavedData data = PortalFrameSavedData.get(level);
        Long linkedCenter = data.getCenterForFrame(framePos);
        boolean frameLinked = linkedCenter != null;
        boolean boundEye = isBoundEye(eyeStack);
        // A frame needs its own special eye only when it belongs to a tracked portal and has a
        // recorded removed eye; a plain eye is then refused. The broken-portal check just below
        // stops only bound eyes, so a plain eye is not refused by it.
        boolean frameNeedsSpecialEye = frameLinked && data.hasRemovedEye(framePos);

        // A bound eye cannot repair a portal that was already destroyed.
        if (data.isFrameInBrokenPortal(framePos) && boundEye) {
            player.m_5661_(Component.m_237113_("This destroyed portal cannot be repaired.")
                    .m_130940_(ChatFormatting.RED), true);
            level.m_5594_(null, framePos, SoundEvents.f_11852_, SoundSource.BLOCKS, 0.25F, 0.5F);
            return;
        }

        // Refresh the saved registration while all frames of the linked portal are still present.
        if (linkedCenter != null && hasAllPortalFrames(level, BlockPos.m_122022_(linkedCenter))) {
            // Re-tracking while every frame block still exists keeps the saved frame list current
            // before the missing-frame check below reads it.
            trackCompletePortal(level, BlockPos.m_122022_(linkedCenter));
        }

        // A missing frame is only checked, and the portal only marked broken, when a bound eye is
        // being placed.
        if (linkedCenter != null && boundEye && markPortalBrokenIfAnyFrameIsMissing(level, linkedCenter)) {
            player.m_5661_(Component.m_237113_("This portal has a broken frame and cannot be repaired.")
                    .m_130940_(ChatFormatting.RED), true);
            level.m_5594_(null, framePos, SoundEvents.f_11852_, SoundSource.BLOCKS, 0.25F, 0.5F);
            return;
        }

        if (frameNeedsSpecialEye && !isBoundEyeFor(eyeStack, level, framePos)) {
            player.m_5661_(Component.m_237113_("This frame needs its own special eye.")
                    .m_130940_(ChatFormatting.RED), true);
            level.m_5594_(null, framePos, SoundEvents.f_11852_, SoundSource.BLOCKS, 0.25F, 0.5F);
            return;
        }

        // Any bound eye must match this exact frame, even when the frame does not require one. An
        // eye bound to (9, 64, 8) is refused at (10, 64, 8) because the packed positions differ,
        // and the same position in another dimension fails the dimension string check.
        if (boundEye && !isBoundEyeFor(eyeStack, level, framePos)) {
            player.m_5661_(Component.m_237113_("This special eye belongs to another frame.")
                    .m_130940_(ChatFormatting.RED), true);
            level.m_5594_(null, framePos, SoundEvents.f_11852_, SoundSource.BLOCKS, 0.25F, 0.5F);
            return;
        }

        BlockState filledFrame = state.m_61124_(EndPortalFrameBlock.f_53043_, true);
        level.m_7731_(framePos, filledFrame, 3);
        level.m_46717_(framePos, Blocks.f_50258_);

        // The stack shrinks by one only when this ability flag of the player is false.
        if (!player.m_150110_().f_35937_) {
            eyeStack.m_41774_(1);
        }

        // Once an eye is back in place, the frame no longer requires its special eye.
        data.clearRemovedEye(framePos);

        level.m_46796_(1503, framePos, 0);
        level.m_5594_(null, framePos, SoundEvents.f_11859_, SoundSource.BLOCKS, 1.0F, 1.0F);

        // The search tries every ring that could contain this frame, so filling any of the twelve
        // positions can complete a portal.
        BlockPos center = findCompletePortalCenter(level, framePos);
        if (center != null) {
            trackCompletePortal(level, center);
            activatePortalIfAllowed(level, center, player);
        }
    }

    /**
     * The removal is recorded under the player's name before the item is built. If the inventory
     * cannot take the eye, it is dropped into the world as an item entity, and from then on the
     * expire and leave handlers watch it.
     */
    private static void giveBoundEyeBack(Player player, ServerLevel level, BlockPos framePos, long portalCenter) {
        PortalFrameSavedData data = PortalFrameSavedData.get(level);

        data.recordRemovedEye(framePos, player.m_7755_().getString());

        ItemStack eye = createBoundEye(level, framePos, portalCenter, player.m_7755_().getString());
        if (!player.m_150109_().m_36054_(eye)) {
            player.m_36176_(eye, false);
        }
    }

    /**
     * Works in the dimension stored on the eye, falling back to the entity's level, so a lost eye
     * affects its own frame even when it is lost in another dimension.
     */
    private static void breakFrameFromLostBoundEye(ItemEntity itemEntity, String reason) {
        ItemStack stack = itemEntity.m_32055_();
        if (stack.m_41619_() || !isBoundEye(stack) || itemEntity.m_9236_().f_46443_) {
            return;
        }

        ServerLevel fallbackLevel = (ServerLevel) itemEntity.m_9236_();
        ServerLevel boundLevel = getBoundLevel(stack, fallbackLevel);
        PortalFrameSavedData.migrateLegacyData(boundLevel);
        BlockPos framePos = getBoundFramePos(stack);
        long center = getBoundPortalCenter(stack, boundLevel, framePos);
        // Broken status is read before anything changes. For a portal that was already broken,
        // only this frame's removed-eye record is cleared; otherwise markPortalBroken clears the
        // center's portal blocks, converts online eyes and activates the next waiting portal.
        boolean alreadyBroken = PortalFrameSavedData.get(boundLevel).isPortalBroken(center);

        // The frame is replaced only if it is still a frame block, so another block placed there
        // in the meantime is not destroyed.
        if (boundLevel.m_8055_(framePos).m_60713_(Blocks.f_50258_)) {
            boundLevel.m_7731_(framePos, Blocks.f_50016_.m_49966_(), 3);
        }

        // The radius scan and effects run even when the frame block was already gone.
        int removedPortalBlocks = removeNearbyPortalBlocks(boundLevel, framePos);
        playBreakEffects(boundLevel, framePos, removedPortalBlocks);
        if (alreadyBroken) {
            PortalFrameSavedData.get(boundLevel).clearRemovedEye(framePos);
        } else {
            markPortalBroken(boundLevel, center);
        }

        LOGGER.debug("Destroyed portal frame at {} because its frame-bound Eye of Ender was {}.", framePos, reason);
    }

    private static void showHeldEyeTargets(Iterable<ServerPlayer> players) {
        for (ServerPlayer player : players) {
            // Both the main-hand and off-hand stacks are checked, so an eye in either hand shows
            // its hint.
            showHeldEyeTarget(player, player.m_21205_());
            showHeldEyeTarget(player, player.m_21206_());
        }
    }

    /**
     * Hints appear only when the eye's dimension matches the player's level, the frame is within
     * 96 blocks, the portal is not broken and the frame block is present and still empty.
     */
    private static void showHeldEyeTarget(ServerPlayer player, ItemStack stack) {
        if (!isBoundEye(stack)) {
            return;
        }

        ServerLevel level = player.m_284548_();
        CompoundTag boundTag = stack.m_41737_(BOUND_EYE_TAG);
        // Compares the stored dimension string with the string form of the level's dimension id.
        if (boundTag == null || !boundTag.m_128461_(DIMENSION_TAG).equals(level.m_46472_().m_135782_().toString())) {
            return;
        }

        BlockPos framePos = getBoundFramePos(stack);
        if (!isCloseEnoughForHeldEyeMarker(player, framePos)) {
            return;
        }

        long center = getBoundPortalCenter(stack, level, framePos);
        if (PortalFrameSavedData.get(level).isPortalBroken(center)) {
            return;
        }

        BlockState state = level.m_8055_(framePos);
        if (!state.m_60713_(Blocks.f_50258_) || state.m_61143_(EndPortalFrameBlock.f_53043_)) {
            return;
        }

        // Show hint particles in the four corners and the center of the empty frame.
        sendFrameHintParticle(level, player, framePos, 0.30D, 0.30D);
        sendFrameHintParticle(level, player, framePos, 0.70D, 0.30D);
        sendFrameHintParticle(level, player, framePos, 0.50D, 0.50D);
        sendFrameHintParticle(level, player, framePos, 0.30D, 0.70D);
        sendFrameHintParticle(level, player, framePos, 0.70D, 0.70D);
    }

    private static void sendFrameHintParticle(ServerLevel level, ServerPlayer player, BlockPos framePos, double xOffset, double zOffset) {
        // Particles are placed 1.02 above the frame's base coordinate, at the fractional x and z
        // offsets given by the caller, one particle each with no spread or speed.
        level.m_8624_(player, ParticleTypes.f_123748_, true,
                framePos.m_123341_() + xOffset,
                framePos.m_123342_() + 1.02D,
                framePos.m_123343_() + zOffset,
                1, 0.0D, 0.0D, 0.0D, 0.0D);
    }

    /**
     * Squared distance from the block's center to the player's position, which avoids a square
     * root. Frame at (0, 64, 0) and player at (60.5, 64.5, 70.5) give 3600 + 0 + 4900 = 8500,
     * which is at most 96 * 96 = 9216, so the marker is shown.
     */
    private static boolean isCloseEnoughForHeldEyeMarker(ServerPlayer player, BlockPos framePos) {
        double xDistance = framePos.m_123341_() + 0.5D - player.m_20185_();
        double yDistance = framePos.m_123342_() + 0.5D - player.m_20186_();
        double zDistance = framePos.m_123343_() + 0.5D - player.m_20189_();
        double maxDistanceSquared = HELD_EYE_MARK_DISTANCE * HELD_EYE_MARK_DISTANCE;
        return xDistance * xDistance + yDistance * yDistance + zDistance * zDistance <= maxDistanceSquared;
    }

    /**
     * Checks 81 positions in the frame's horizontal layer, replaces each portal block found with
     * air and spawns particles there. Returns the number of blocks removed, which playBreakEffects
     * uses.
     */
    private static int removeNearbyPortalBlocks(ServerLevel level, BlockPos framePos) {
        int removed = 0;
        BlockState air = Blocks.f_50016_.m_49966_();

        BlockPos.MutableBlockPos cursor = new BlockPos.MutableBlockPos();
        for (int x = framePos.m_123341_() - PORTAL_SEARCH_RADIUS; x <= framePos.m_123341_() + PORTAL_SEARCH_RADIUS; x++) {
            for (int z = framePos.m_123343_() - PORTAL_SEARCH_RADIUS; z <= framePos.m_123343_() + PORTAL_SEARCH_RADIUS; z++) {
                cursor.m_122178_(x, framePos.m_123342_(), z);
                if (level.m_8055_(cursor).m_60713_(Blocks.f_50257_)) {
                    BlockPos portalPos = cursor.m_7949_();
                    level.m_7731_(portalPos, air, 3);
                    level.m_8767_(ParticleTypes.f_123789_,
                            portalPos.m_123341_() + 0.5D,
                            portalPos.m_123342_() + 0.5D,
                            portalPos.m_123343_() + 0.5D,
                            18,
                            0.35D,
                            0.05D,
                            0.35D,
                            0.03D);
                    removed++;
                }
            }
        }

        return removed;
    }

    private static void playBreakEffects(ServerLevel level, BlockPos framePos, int removedPortalBlocks) {
        level.m_8767_(ParticleTypes.f_123789_,
                framePos.m_123341_() + 0.5D,
                framePos.m_123342_() + 0.75D,
                framePos.m_123343_() + 0.5D,
                35,
                0.35D,
                0.25D,
                0.35D,
                0.04D);
        level.m_5594_(null, framePos, SoundEvents.f_11897_, SoundSource.BLOCKS, 0.8F, 0.9F);

        // The second sound plays only when at least one portal block was actually removed.
        if (removedPortalBlocks > 0) {
            level.m_5594_(null, framePos, SoundEvents.f_11852_, SoundSource.BLOCKS, 0.6F, 0.65F);
        }
    }

    /**
     * Assumes the changed frame sits at each of the twelve ring positions in turn and derives the
     * center by subtracting that offset. Frame (10, 64, 8) with offset {0, -2} gives center (10,
     * 64, 10). The first center whose whole ring is filled is returned, or null when none is.
     */
    private static BlockPos findCompletePortalCenter(ServerLevel level, BlockPos changedFramePos) {
        for (int[] changedFrameOffset : FRAME_OFFSETS) {
            BlockPos center = changedFramePos.m_7918_(-changedFrameOffset[0], 0, -changedFrameOffset[1]);
            if (hasCompleteFrameRing(level, center)) {
                return center;
            }
        }
        return null;
    }

    /**
     * A complete ring needs all twelve positions to be frame blocks holding an eye;
     * hasAllPortalFrames below only checks that the blocks exist.
     */
    private static boolean hasCompleteFrameRing(ServerLevel level, BlockPos center) {
        for (int[] frameOffset : FRAME_OFFSETS) {
            BlockPos framePos = center.m_7918_(frameOffset[0], 0, frameOffset[1]);
            BlockState state = level.m_8055_(framePos);
            if (!state.m_60713_(Blocks.f_50258_) || !state.m_61143_(EndPortalFrameBlock.f_53043_)) {
                return false;
            }
        }
        return true;
    }

    private static boolean hasAllPortalFrames(ServerLevel level, BlockPos center) {
        for (int[] frameOffset : FRAME_OFFSETS) {
            BlockPos framePos = center.m_7918_(frameOffset[0], 0, frameOffset[1]);
            if (!level.m_8055_(framePos).m_60713_(Blocks.f_50258_)) {
                return false;
            }
        }
        return true;
    }

    // If any frame of the portal is missing, the portal is permanently marked as broken and the
    // bound eyes of online players for it are turned into plain eyes.
    private static boolean markPortalBrokenIfAnyFrameIsMissing(ServerLevel level, long center) {
        // Centers are stored as packed longs and unpacked here before the frame check.
        BlockPos centerPos = BlockPos.m_122022_(center);
        if (hasAllPortalFrames(level, centerPos)) {
            return false;
        }

        markPortalBroken(level, center);
        return true;
    }

    /**
     * Portal blocks are removed and the broken flag saved before eyes are converted and a waiting
     * candidate is tried.
     */
    private static void markPortalBroken(ServerLevel level, long center) {
        PortalFrameSavedData data = PortalFrameSavedData.get(level);
        BlockPos centerPos = BlockPos.m_122022_(center);

        removePortalBlocksAtCenter(level, centerPos, true);
        data.markPortalBroken(center);
        normalizeOnlineBoundEyesForPortal(level, center);
        tryActivateNextCandidate(level);

        LOGGER.debug("Marked End Portal at {} as broken because one or more frames are missing.", centerPos);
    }

    /**
     * Fills the 3x3 at the center's height with portal blocks, whatever was there before, and
     * plays one sound at the center.
     */
    private static void createPortal(ServerLevel level, BlockPos center) {
        BlockState portal = Blocks.f_50257_.m_49966_();

        for (int x = -1; x <= 1; x++) {
            for (int z = -1; z <= 1; z++) {
                BlockPos portalPos = center.m_7918_(x, 0, z);
                level.m_7731_(portalPos, portal, 3);
                level.m_8767_(ParticleTypes.f_123760_,
                        portalPos.m_123341_() + 0.5D,
                        portalPos.m_123342_() + 0.5D,
                        portalPos.m_123343_() + 0.5D,
                        24,
                        0.35D,
                        0.05D,
                        0.35D,
                        0.05D);
            }
        }

        level.m_5594_(null, center, SoundEvents.f_11860_, SoundSource.BLOCKS, 1.0F, 1.0F);
    }

    private static BlockPos resetPortalSelection(ServerLevel level) {
        PortalFrameSavedData data = PortalFrameSavedData.get(level);

        Long activePortal = data.getActivePortalCenter();
        if (activePortal != null) {
            removePortalBlocksAtCenter(level, BlockPos.m_122022_(activePortal), true);
        }

        data.clearActivePortal();
        return activateNextCompletePortal(level, null);
    }

    /**
     * A missing frame marks the active portal broken. A full ring whose portal blocks are gone
     * gets them recreated. Frames that are present but not all filled leave things as they are.
     */
    private static void validateActivePortal(ServerLevel level) {
        PortalFrameSavedData data = PortalFrameSavedData.get(level);

        Long activePortal = data.getActivePortalCenter();
        if (activePortal == null) {
            return;
        }

        BlockPos activeCenter = BlockPos.m_122022_(activePortal);
        if (markPortalBrokenIfAnyFrameIsMissing(level, activePortal)) {
            return;
        }

        if (hasCompleteFrameRing(level, activeCenter) && !hasActivePortalBlocks(level, activeCenter)) {
            createPortal(level, activeCenter);
            data.setPortalActive(activePortal);
        }
    }

    /**
     * Returns false in three cases: no complete ring holds this frame, another portal is active,
     * or the portal had to be created just now and the player must click again. Returns true only
     * when the 3x3 already stands and the saved data reports this frame as locked.
     */
    private static boolean registerExistingPortalOrCreateIfComplete(ServerLevel level, Player player, BlockPos framePos) {
        BlockPos center = findCompletePortalCenter(level, framePos);
        if (center == null) {
            player.m_5661_(Component.m_237113_("Activate this portal once before removing eyes.")
                    .m_130940_(ChatFormatting.RED), true);
            level.m_5594_(null, framePos, SoundEvents.f_11852_, SoundSource.BLOCKS, 0.25F, 0.5F);
            return false;
        }
        trackCompletePortal(level, center);

        // Validation runs first so a stale active portal with a missing frame is marked broken
        // before the one-active-portal check.
        validateActivePortal(level);
        PortalFrameSavedData data = PortalFrameSavedData.get(level);

        Long activePortal = data.getActivePortalCenter();
        // The Long is unboxed here, so this is a numeric comparison of packed positions.
        if (activePortal != null && activePortal != center.m_121878_()) {
            player.m_5661_(Component.m_237113_("Another portal is already active in this dimension.")
                    .m_130940_(ChatFormatting.RED), true);
            return false;
        }

        if (!hasActivePortalBlocks(level, center)) {
            createPortal(level, center);
            data.setPortalActive(center.m_121878_());
            player.m_5661_(Component.m_237113_("Portal activated. Click again to remove this eye.")
                    .m_130940_(ChatFormatting.GREEN), true);
            return false;
        }

        data.setPortalActive(center.m_121878_());
        return data.isFrameLocked(framePos);
    }

    /**
     * True only when all nine blocks of the 3x3 are portal blocks; a single gap makes the portal
     * count as inactive.
     */
    private static boolean hasActivePortalBlocks(ServerLevel level, BlockPos center) {
        for (int x = -1; x <= 1; x++) {
            for (int z = -1; z <= 1; z++) {
                if (!level.m_8055_(center.m_7918_(x, 0, z)).m_60713_(Blocks.f_50257_)) {
                    return false;
                }
            }
        }
        return true;
    }

    private static boolean isFullAndActivePortal(ServerLevel level, BlockPos center) {
        return hasCompleteFrameRing(level, center) && hasActivePortalBlocks(level, center);
    }

    /**
     * Removes only portal blocks in the 3x3 around the center and returns how many it found. The
     * sound plays only when particles are enabled and at least one block was removed.
     */
    private static int removePortalBlocksAtCenter(ServerLevel level, BlockPos center, boolean showParticles) {
        int removed = 0;
        BlockState air = Blocks.f_50016_.m_49966_();

        for (int x = -1; x <= 1; x++) {
            for (int z = -1; z <= 1; z++) {
                BlockPos portalPos = center.m_7918_(x, 0, z);
                if (level.m_8055_(portalPos).m_60713_(Blocks.f_50257_)) {
                    level.m_7731_(portalPos, air, 3);
                    if (showParticles) {
                        level.m_8767_(ParticleTypes.f_123789_,
                                portalPos.m_123341_() + 0.5D,
                                portalPos.m_123342_() + 0.5D,
                                portalPos.m_123343_() + 0.5D,
                                18,
                                0.35D,
                                0.05D,
                                0.35D,
                                0.03D);
                    }
                    removed++;
                }
            }
        }

        if (showParticles && removed > 0) {
            level.m_5594_(null, center, SoundEvents.f_11852_, SoundSource.BLOCKS, 0.6F, 0.65F);
        }
        return removed;
    }

    /**
     * Saves the center together with the twelve packed frame positions, in the order of
     * FRAME_OFFSETS.
     */
    private static void trackCompletePortal(ServerLevel level, BlockPos center) {
        PortalFrameSavedData.get(level).trackPortal(center, getFramePositions(center));
    }

    private static long[] getFramePositions(BlockPos center) {
        long[] framePositions = new long[FRAME_OFFSETS.length];
        for (int i = 0; i < FRAME_OFFSETS.length; i++) {
            framePositions[i] = center.m_7918_(FRAME_OFFSETS[i][0], 0, FRAME_OFFSETS[i][1]).m_121878_();
        }
        return framePositions;
    }

    /**
     * Validation runs first so a stale active portal with a missing frame is marked broken before
     * this comparison. If a different portal stays active, this one only waits; it was tracked by
     * the caller, so later activation can pick it up.
     */
    private static void activatePortalIfAllowed(ServerLevel level, BlockPos center, Player player) {
        PortalFrameSavedData data = PortalFrameSavedData.get(level);

        validateActivePortal(level);

        Long activePortal = data.getActivePortalCenter();
        if (activePortal != null && activePortal != center.m_121878_()) {
            player.m_5661_(Component.m_237113_("Another portal is already active in this dimension. This portal is waiting.")
                    .m_130940_(ChatFormatting.YELLOW), true);
            return;
        }

        createPortal(level, center);
        data.setPortalActive(center.m_121878_());
        LOGGER.debug("Created End Portal at {} after {} placed an Eye of Ender.", center, player.m_7755_().getString());
    }

    private static void destroyPortalFromDroppedEye(ServerLevel level, BlockPos framePos, long center, ItemStack droppedStack) {
        PortalFrameSavedData data = PortalFrameSavedData.get(level);
        BlockPos centerPos = BlockPos.m_122022_(center);

        level.m_7731_(framePos, Blocks.f_50016_.m_49966_(), 3);
        removeNearbyPortalBlocks(level, framePos);
        playBreakEffects(level, framePos, 1);
        data.markPortalBroken(center);
        turnBoundEyeIntoDestroyedNormalEye(droppedStack, center);
        normalizeOnlineBoundEyesForPortal(level, center);
        tryActivateNextCandidate(level);

        LOGGER.debug("Destroyed portal at {} because a frame-bound Eye of Ender was dropped.", centerPos);
    }

    private static void normalizeOnlineBoundEyesForPortal(ServerLevel level, long center) {
        // Only online players are converted here; other players' eyes are converted when they log
        // in.
        for (ServerPlayer player : level.m_7654_().m_6846_().m_11314_()) {
            normalizeInventoryBoundEyesForPortal(player, level, center);
        }
    }

    /**
     * For each bound eye, the portal center is resolved in the eye's own dimension, falling back
     * to the player's level, and the eye is converted if that portal is broken. The inventory is
     * flagged once, after the loop, if anything changed.
     */
    private static void normalizeBrokenPortalEyes(ServerPlayer player) {
        Inventory inventory = player.m_150109_();
        boolean changed = false;

        for (int slot = 0; slot < inventory.m_6643_(); slot++) {
            ItemStack stack = inventory.m_8020_(slot);
            if (!isBoundEye(stack)) {
                continue;
            }

            ServerLevel level = getBoundLevel(stack, player.m_284548_());
            if (level == null) {
                continue;
            }

            long center = getBoundPortalCenter(stack, level, getBoundFramePos(stack));
            if (PortalFrameSavedData.get(level).isPortalBroken(center)) {
                turnBoundEyeIntoDestroyedNormalEye(stack, center);
                changed = true;
            }
        }

        if (changed) {
            inventory.m_6596_();
        }
    }

    /**
     * Converts every eye in the inventory whose dimension matches and whose resolved center equals
     * the given center.
     */
    private static void normalizeInventoryBoundEyesForPortal(ServerPlayer player, ServerLevel level, long center) {
        Inventory inventory = player.m_150109_();
        boolean changed = false;

        for (int slot = 0; slot < inventory.m_6643_(); slot++) {
            ItemStack stack = inventory.m_8020_(slot);
            if (isBoundEyeForPortal(stack, level, center)) {
                turnBoundEyeIntoDestroyedNormalEye(stack, center);
                changed = true;
            }
        }

        if (changed) {
            inventory.m_6596_();
        }
    }

    private static void tryActivateNextCandidate(ServerLevel level) {
        PortalFrameSavedData data = PortalFrameSavedData.get(level);
        // Does nothing while a portal is active, so at most one portal per dimension is activated
        // through this path.
        if (data.getActivePortalCenter() != null) {
            return;
        }

        activateNextCompletePortal(level, null);
    }

    /**
     * Walks the candidates in the order the saved data returns them, skipping skippedCenter, and
     * activates the first one whose ring is full of eyes. Returns that center, or null when no
     * candidate qualifies.
     */
    private static BlockPos activateNextCompletePortal(ServerLevel level, Long skippedCenter) {
        PortalFrameSavedData data = PortalFrameSavedData.get(level);

        for (long candidateCenter : data.getCandidateCenters()) {
            if (skippedCenter != null && candidateCenter == skippedCenter) {
                continue;
            }

            BlockPos center = BlockPos.m_122022_(candidateCenter);
            if (hasCompleteFrameRing(level, center)) {
                createPortal(level, center);
                data.setPortalActive(candidateCenter);
                LOGGER.debug("Activated waiting End Portal at {}.", center);
                return center;
            }
        }
        return null;
    }

    /**
     * The item carries the dimension id string, packed frame and center positions and the taker's
     * name. It also gets a custom name and a single lore line with the center coordinates.
     */
    private static ItemStack createBoundEye(ServerLevel level, BlockPos framePos, long portalCenter, String takenBy) {
        ItemStack eye = new ItemStack(Items.f_42545_);
        CompoundTag boundTag = eye.m_41698_(BOUND_EYE_TAG);
        boundTag.m_128359_(DIMENSION_TAG, level.m_46472_().m_135782_().toString());
        boundTag.m_128356_(FRAME_POS_TAG, framePos.m_121878_());
        boundTag.m_128356_(CENTER_POS_TAG, portalCenter);
        boundTag.m_128359_(TAKEN_BY_TAG, takenBy);
        eye.m_41714_(Component.m_237113_("Frame-Bound Eye of Ender").m_130940_(ChatFormatting.LIGHT_PURPLE));
        setEyeLore(eye, "Active: " + formatPos(BlockPos.m_122022_(portalCenter)), ChatFormatting.LIGHT_PURPLE);
        return eye;
    }

    /**
     * Removing the bound tag makes isBoundEye false, so the stack acts as a plain eye again. A
     * packed center of 0 is shown as unknown coordinates rather than a position.
     */
    private static void turnBoundEyeIntoDestroyedNormalEye(ItemStack stack, long center) {
        stack.m_41749_(BOUND_EYE_TAG);
        stack.m_41787_();
        if (center == 0L) {
            setEyeLore(stack, "Broken: unknown coordinates", ChatFormatting.GRAY);
            return;
        }

        setEyeLore(stack, "Broken: " + formatPos(BlockPos.m_122022_(center)), ChatFormatting.GRAY);
    }

    /**
     * Replaces the whole Lore list under the display tag with a single line serialized to JSON
     * text.
     */
    private static void setEyeLore(ItemStack stack, String text, ChatFormatting color) {
        ListTag lore = new ListTag();
        lore.add(StringTag.m_129297_(Component.Serializer.m_130703_(loreLine(text, color))));
        stack.m_41698_("display").m_128365_("Lore", lore);
    }

    private static Component loreLine(String text, ChatFormatting color) {
        return Component.m_237113_(text).m_130938_(style -> style.m_131140_(color).m_131155_(false));
    }

    private static String formatPos(BlockPos pos) {
        return "X: " + pos.m_123341_() + ", Y: " + pos.m_123342_() + ", Z: " + pos.m_123343_();
    }

    /**
     * The center key is not required, so eyes without it still count as bound and get their center
     * through getBoundPortalCenter.
     */
    private static boolean isBoundEye(ItemStack stack) {
        CompoundTag boundTag = stack.m_41737_(BOUND_EYE_TAG);
        return stack.m_150930_(Items.f_42545_) && boundTag != null && boundTag.m_128441_(DIMENSION_TAG) && boundTag.m_128441_(FRAME_POS_TAG);
    }

    /**
     * Matches on the dimension string and the packed frame position; the stored center plays no
     * part here.
     */
    private static boolean isBoundEyeFor(ItemStack stack, ServerLevel level, BlockPos framePos) {
        CompoundTag boundTag = stack.m_41737_(BOUND_EYE_TAG);
        if (boundTag == null) {
            return false;
        }
        return boundTag.m_128461_(DIMENSION_TAG).equals(level.m_46472_().m_135782_().toString())
                && boundTag.m_128454_(FRAME_POS_TAG) == framePos.m_121878_();
    }

    /**
     * The portal is resolved through getBoundPortalCenter, so an eye without a stored center is
     * matched through the saved frame link or its own frame position.
     */
    private static boolean isBoundEyeForPortal(ItemStack stack, ServerLevel level, long center) {
        CompoundTag boundTag = stack.m_41737_(BOUND_EYE_TAG);
        if (boundTag == null) {
            return false;
        }
        return boundTag.m_128461_(DIMENSION_TAG).equals(level.m_46472_().m_135782_().toString())
                && getBoundPortalCenter(stack, level, getBoundFramePos(stack)) == center;
    }

    private static BlockPos getBoundFramePos(ItemStack stack) {
        CompoundTag boundTag = stack.m_41737_(BOUND_EYE_TAG);
        if (boundTag == null) {
            return BlockPos.f_121853_;
        }
        return BlockPos.m_122022_(boundTag.m_128454_(FRAME_POS_TAG));
    }

    /**
     * An eye without a stored center and with an untracked frame resolves to the frame's own
     * packed position, so later broken checks look up a center equal to the frame.
     */
    private static long getBoundPortalCenter(ItemStack stack, ServerLevel level, BlockPos framePos) {
        CompoundTag boundTag = stack.m_41737_(BOUND_EYE_TAG);
        if (boundTag != null && boundTag.m_128441_(CENTER_POS_TAG)) {
            return boundTag.m_128454_(CENTER_POS_TAG);
        }

        // Without a stored center, fall back to the saved frame link, then to the frame itself.
        Long savedCenter = PortalFrameSavedData.get(level).getCenterForFrame(framePos);
        return savedCenter == null ? framePos.m_121878_() : savedCenter;
    }

    /**
     * Falls back to the given level when the tag is missing, the stored id parses to null, or the
     * server has no level for that dimension key.
     */
    private static ServerLevel getBoundLevel(ItemStack stack, ServerLevel fallbackLevel) {
        CompoundTag boundTag = stack.m_41737_(BOUND_EYE_TAG);
        if (boundTag == null) {
            return fallbackLevel;
        }

        ResourceLocation dimensionId = ResourceLocation.m_135820_(boundTag.m_128461_(DIMENSION_TAG));
        if (dimensionId == null) {
            return fallbackLevel;
        }

        ResourceKey<Level> dimensionKey = ResourceKey.m_135785_(Registries.f_256858_, dimensionId);
        ServerLevel boundLevel = fallbackLevel.m_7654_().m_129880_(dimensionKey);
        return boundLevel == null ? fallbackLevel : boundLevel;
    }
}
