/*
 * Checks that portal and removed-eye records survive a save and a reload onto a new server. Also
 * checks that frame data stored under the legacy key is turned into an active portal at tick 60.
 */
package com.cyralor.portalenddimension;

import static com.cyralor.portalenddimension.GameHost.*;
import static org.junit.jupiter.api.Assertions.*;

import java.util.List;

import org.junit.jupiter.api.Test;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.block.Blocks;

class PortalFrameSavedDataTest {
    private final GameHost host = new GameHost();

    @Test
    void portalsAndRemovedEyesAreTheSameAfterASaveAndALoad() {
        // Three rings sit 20 blocks apart: CENTER's is broken, OTHER_CENTER's is active with one
        // eye out, and this one stays waiting behind the active one.
        BlockPos waitingCenter = new BlockPos(40, 64, 0);
        List<BlockPos> brokenFrames = fill(host.player, CENTER);
        List<BlockPos> activeFrames = fill(host.player, OTHER_CENTER);
        fill(host.player, waitingCenter);
        host.level.m_7731_(brokenFrames.get(5), Blocks.f_50016_.m_49966_(), 3);
        host.tickTo(60);
        takeBack(host.player, activeFrames.get(0));

        host.server.save();
        // A new server is built from the saved host, and its first level is read as the overworld.
        PortalFrameSavedData loaded = PortalFrameSavedData.get(new MinecraftServer(host.server).m_129785_().iterator().next());
        assertTrue(loaded.isPortalBroken(CENTER.m_121878_()));
        assertTrue(loaded.isPortalActive(OTHER_CENTER.m_121878_()));
        assertFalse(loaded.isPortalActive(waitingCenter.m_121878_()) || loaded.isPortalBroken(waitingCenter.m_121878_()));
        // Exactly one removed eye is recorded, keyed by its frame's m_121878_ and mapped to the
        // player name Alex.
        assertEquals(List.of(activeFrames.get(0).m_121878_()), List.copyOf(loaded.getRemovedEyes().keySet()));
        assertEquals("Alex", loaded.getRemovedEyes().get(activeFrames.get(0).m_121878_()));
    }

    @Test
    void legacyLockedFramesBecomeAnActivePortal() {
        long[] frames = ring(host.level, CENTER, true).stream().mapToLong(BlockPos::m_121878_).toArray();
        CompoundTag legacy = new CompoundTag();
        legacy.m_128388_("Frames", frames);
        host.level.m_8895_().saved.put("portal_end_dimension_locked_frames", legacy);

        host.tickTo(59);
        assertEquals(0, portalBlocks(host.level, CENTER));
        host.tickTo(60);
        assertEquals(9, portalBlocks(host.level, CENTER));
        assertTrue(PortalFrameSavedData.get(host.level).isPortalActive(CENTER.m_121878_()));
    }
}
