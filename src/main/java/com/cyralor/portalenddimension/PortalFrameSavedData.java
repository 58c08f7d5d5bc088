/*
 * Keeps a per-level record of portals, each with a packed center position, twelve packed frame
 * positions and active and broken flags, plus a map of frame positions whose eye was removed to
 * the string of who took it. Records are keyed by center in insertion order, and every lookup
 * scans them in that order. Frame lookups return the first record that lists the frame. Each
 * mutating method calls m_77762_ after its change. Loading reads the current lists and then
 * rebuilds records from an older flat list of frame positions; saving writes only the current
 * lists.
 */
package com.cyralor.portalenddimension;

import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.saveddata.SavedData;

public class PortalFrameSavedData extends SavedData {
    private static final String DATA_NAME = "portal_end_dimension_portals";
    private static final String LEGACY_DATA_NAME = "portal_end_dimension_locked_frames";
    private static final String PORTALS_KEY = "Portals";
    private static final String LEGACY_FRAMES_KEY = "Frames";
    private static final String CENTER_KEY = "Center";
    private static final String PORTAL_FRAMES_KEY = "PortalFrames";
    private static final String ACTIVE_KEY = "Active";
    private static final String BROKEN_KEY = "Broken";
    private static final String REMOVED_EYES_KEY = "RemovedEyes";
    private static final String FRAME_KEY = "Frame";
    private static final String TAKEN_BY_KEY = "TakenBy";
    // X/Z offsets of the twelve frame blocks relative to the portal center
    private static final int[][] LEGACY_FRAME_OFFSETS = new int[][] {
        {-1, -2},
        {0, -2},
        {1, -2},
        {-2, -1},
        {2, -1},
        {-2, 0},
        {2, 0},
        {-2, 1},
        {2, 1},
        {-1, 2},
        {0, 2},
        {1, 2}
    };

    /**
     * Insertion-ordered, so getActivePortalCenter, getPortalForFrame and the saved list all follow
     * the order in which portals were first tracked or loaded.
     */
    private final Map<Long, PortalRecord> portals = new LinkedHashMap<>();
    /**
     * Keyed by the packed frame position; the value is stored exactly as recorded and written back
     * unchanged.
     */
    private final Map<Long, String> removedEyes = new LinkedHashMap<>();

    public static PortalFrameSavedData get(ServerLevel level) {
        // Builds data through load when the store has an entry under DATA_NAME, and through the
        // no-argument constructor when it does not.
        return level.m_8895_().m_164861_(PortalFrameSavedData::load, PortalFrameSavedData::new, DATA_NAME);
    }

    public static PortalFrameSavedData load(CompoundTag tag) {
        PortalFrameSavedData data = new PortalFrameSavedData();
        // A missing key gives an empty list, so a fresh tag produces data with no portals and no
        // removed eyes.
        ListTag portalsTag = tag.m_128437_(PORTALS_KEY, 10);
        for (int i = 0; i < portalsTag.size(); i++) {
            CompoundTag portalTag = portalsTag.m_128728_(i);
            long center = portalTag.m_128454_(CENTER_KEY);
            long[] frames = portalTag.m_128467_(PORTAL_FRAMES_KEY);
            boolean active = portalTag.m_128471_(ACTIVE_KEY);
            boolean broken = portalTag.m_128471_(BROKEN_KEY);
            // A repeated center in the list replaces the earlier record, so the last entry wins.
            data.portals.put(center, new PortalRecord(center, frames, active, broken));
        }
        ListTag removedEyesTag = tag.m_128437_(REMOVED_EYES_KEY, 10);
        for (int i = 0; i < removedEyesTag.size(); i++) {
            CompoundTag removedEyeTag = removedEyesTag.m_128728_(i);
            long framePos = removedEyeTag.m_128454_(FRAME_KEY);
            String takenBy = removedEyeTag.m_128461_(TAKEN_BY_KEY);
            data.removedEyes.put(framePos, takenBy);
        }
        // Runs after the current lists so that its putIfAbsent keeps any record already read for
        // the same center.
        data.loadLegacyFrames(tag.m_128467_(LEGACY_FRAMES_KEY));
        return data;
    }

    public static void migrateLegacyData(ServerLevel level) {
        PortalFrameSavedData data = get(level);
        // This reads the older store name with the same load routine; a null result means there is
        // nothing to migrate.
        PortalFrameSavedData legacy = level.m_8895_().m_164858_(PortalFrameSavedData::load, LEGACY_DATA_NAME);
        if (legacy == null) {
            return;
        }
        for (PortalRecord legacyRecord : legacy.portals.values()) {
            // Existing records win over legacy ones, and the copy gives the current data its own
            // frames array.
            data.portals.putIfAbsent(legacyRecord.center(), legacyRecord.copy());
        }
        // Reached whenever a legacy store exists, even if every legacy center was already present.
        data.m_77762_();
    }

    /**
     * Re-tracking a known center replaces its frames and clears broken but keeps its active flag,
     * so an active portal stays active after its frames are refreshed.
     */
    public PortalRecord trackPortal(BlockPos center, long[] framePositions) {
        long centerKey = center.m_121878_();
        PortalRecord record = this.portals.get(centerKey);
        if (record == null) {
            record = new PortalRecord(centerKey, framePositions, false, false);
            this.portals.put(centerKey, record);
        } else {
            record.setFrames(framePositions);
            record.setBroken(false);
        }
        this.m_77762_();
        return record;
    }

    public boolean isFrameLocked(BlockPos framePos) {
        PortalRecord record = getPortalForFrame(framePos);
        // Returns false for a frame that belongs to no record; a broken portal is never locked,
        // even if its active flag were still set.
        return record != null && record.isActive() && !record.isBroken();
    }

    public boolean isFrameInBrokenPortal(BlockPos framePos) {
        PortalRecord record = getPortalForFrame(framePos);
        return record != null && record.isBroken();
    }

    /**
     * Returns null rather than a sentinel when no record lists the frame.
     */
    public Long getCenterForFrame(BlockPos framePos) {
        PortalRecord record = getPortalForFrame(framePos);
        return record == null ? null : record.center();
    }

    /**
     * Checks only the record at that center, unlike the frame-based queries, which search every
     * record.
     */
    public boolean isFrameInPortal(long framePos, long center) {
        PortalRecord record = this.portals.get(center);
        return record != null && record.hasFrame(framePos);
    }

    public boolean isPortalActive(long center) {
        PortalRecord record = this.portals.get(center);
        return record != null && record.isActive() && !record.isBroken();
    }

    public boolean isPortalBroken(long center) {
        PortalRecord record = this.portals.get(center);
        return record != null && record.isBroken();
    }

    public long[] getKnownCenters() {
        return this.portals.keySet().stream().mapToLong(Long::longValue).toArray();
    }

    /**
     * Returns the first record in insertion order that is active and not broken, or null when none
     * is.
     */
    public Long getActivePortalCenter() {
        for (PortalRecord record : this.portals.values()) {
            if (record.isActive() && !record.isBroken()) {
                return record.center();
            }
        }
        return null;
    }

    /**
     * Candidates are the records that are neither active nor broken.
     */
    public long[] getCandidateCenters() {
        return this.portals.values().stream()
            .filter(record -> !record.isActive() && !record.isBroken())
            .mapToLong(PortalRecord::center)
            .toArray();
    }

    public Map<Long, String> getRemovedEyes() {
        // Returns a copy, so callers cannot change the stored map through it.
        return new LinkedHashMap<>(this.removedEyes);
    }

    public boolean hasRemovedEye(BlockPos framePos) {
        return this.removedEyes.containsKey(framePos.m_121878_());
    }

    public void recordRemovedEye(BlockPos framePos, String takenBy) {
        this.removedEyes.put(framePos.m_121878_(), takenBy);
        this.m_77762_();
    }

    public void clearRemovedEye(BlockPos framePos) {
        // Calls m_77762_ only when an entry was actually removed.
        if (this.removedEyes.remove(framePos.m_121878_()) != null) {
            this.m_77762_();
        }
    }

    public void clearAll() {
        this.portals.clear();
        this.removedEyes.clear();
        this.m_77762_();
    }

    /**
     * Activating one center deactivates every other record, so afterwards at most this one is
     * active. An unknown center leaves every record inactive, and m_77762_ is still called.
     */
    public void setPortalActive(long center) {
        for (PortalRecord record : this.portals.values()) {
            record.setActive(record.center() == center);
            if (record.center() == center) {
                record.setBroken(false);
            }
        }
        this.m_77762_();
    }

    /**
     * Calls m_77762_ only if at least one record was active.
     */
    public void clearActivePortal() {
        boolean changed = false;
        for (PortalRecord record : this.portals.values()) {
            if (record.isActive()) {
                record.setActive(false);
                changed = true;
            }
        }
        if (changed) {
            this.m_77762_();
        }
    }

    /**
     * Besides setting the flags, drops removed-eye entries for this portal's frames, so a broken
     * portal keeps no eye records.
     */
    public void markPortalBroken(long center) {
        PortalRecord record = this.portals.get(center);
        if (record == null) {
            return;
        }
        record.setActive(false);
        record.setBroken(true);
        for (long frame : record.frames()) {
            this.removedEyes.remove(frame);
        }
        this.m_77762_();
    }

    /**
     * Linear scan; when two records share a frame, the earlier one in insertion order is returned.
     */
    private PortalRecord getPortalForFrame(BlockPos framePos) {
        long frameKey = framePos.m_121878_();
        for (PortalRecord record : this.portals.values()) {
            if (record.hasFrame(frameKey)) {
                return record;
            }
        }
        return null;
    }

    // Rebuilds active portal records from the old flat list of locked frame positions
    private void loadLegacyFrames(long[] legacyFrames) {
        // The set gives constant-time membership checks while candidate rings are tested.
        Set<Long> frameSet = new HashSet<>();
        for (long frame : legacyFrames) {
            frameSet.add(frame);
        }
        Set<Long> migratedFrames = new HashSet<>();
        // Each stored frame could sit at any of the twelve ring slots, so every offset is tried as
        // a possible center. For example, a frame at x=10, z=5 tried as slot {-1,-2} gives a
        // center at x=11, z=7, and that ring is accepted only if all twelve of its positions are
        // in the list.
        for (long legacyFrame : legacyFrames) {
            BlockPos framePos = BlockPos.m_122022_(legacyFrame);
            for (int[] frameOffset : LEGACY_FRAME_OFFSETS) {
                BlockPos center = framePos.m_7918_(-frameOffset[0], 0, -frameOffset[1]);
                long[] portalFrames = buildFramePositions(center);
                if (allFramesPresent(frameSet, portalFrames)) {
                    // Rebuilt rings become active, unbroken records. The same ring is found from
                    // each of its twelve frames, but putIfAbsent keeps only the first record.
                    this.portals.putIfAbsent(center.m_121878_(), new PortalRecord(center.m_121878_(), portalFrames, true, false));
                    for (long portalFrame : portalFrames) {
                        migratedFrames.add(portalFrame);
                    }
                }
            }
        }
        // migratedFrames is used only here: m_77762_ is called when the old list had frames but
        // none of them formed a complete ring.
        if (legacyFrames.length > 0 && migratedFrames.isEmpty()) {
            this.m_77762_();
        }
    }

    private static boolean allFramesPresent(Set<Long> frameSet, long[] portalFrames) {
        for (long portalFrame : portalFrames) {
            if (!frameSet.contains(portalFrame)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Positions keep the center's Y and follow the order of LEGACY_FRAME_OFFSETS, so the same
     * center always yields the same array.
     */
    private static long[] buildFramePositions(BlockPos center) {
        long[] framePositions = new long[LEGACY_FRAME_OFFSETS.length];
        for (int i = 0; i < LEGACY_FRAME_OFFSETS.length; i++) {
            framePositions[i] = center.m_7918_(LEGACY_FRAME_OFFSETS[i][0], 0, LEGACY_FRAME_OFFSETS[i][1]).m_121878_();
        }
        return framePositions;
    }

    @Override
    public CompoundTag m_7176_(CompoundTag tag) {
        // Each record is written with its center, frames and both flags, matching the keys load
        // reads back.
        ListTag portalsTag = new ListTag();
        for (PortalRecord record : this.portals.values()) {
            CompoundTag portalTag = new CompoundTag();
            portalTag.m_128356_(CENTER_KEY, record.center());
            portalTag.m_128388_(PORTAL_FRAMES_KEY, record.frames());
            portalTag.m_128379_(ACTIVE_KEY, record.isActive());
            portalTag.m_128379_(BROKEN_KEY, record.isBroken());
            portalsTag.add(portalTag);
        }
        // Nothing is written under LEGACY_FRAMES_KEY, so the old flat list is gone from the saved
        // tag after the next save.
        tag.m_128365_(PORTALS_KEY, portalsTag);

        ListTag removedEyesTag = new ListTag();
        for (Map.Entry<Long, String> removedEye : this.removedEyes.entrySet()) {
            CompoundTag removedEyeTag = new CompoundTag();
            removedEyeTag.m_128356_(FRAME_KEY, removedEye.getKey());
            removedEyeTag.m_128359_(TAKEN_BY_KEY, removedEye.getValue());
            removedEyesTag.add(removedEyeTag);
        }
        tag.m_128365_(REMOVED_EYES_KEY, removedEyesTag);
        return tag;
    }

    /**
     * Its setters are private, so record state changes only through the outer class's methods.
     */
    public static class PortalRecord {
        private final long center;
        /**
         * Not final, because trackPortal replaces the whole array when a known center is
         * re-tracked.
         */
        private long[] frames;
        private boolean active;
        private boolean broken;

        private PortalRecord(long center, long[] frames, boolean active, boolean broken) {
            this.center = center;
            this.frames = frames;
            this.active = active;
            this.broken = broken;
        }

        public long center() {
            return this.center;
        }

        public long[] frames() {
            return this.frames;
        }

        public boolean isActive() {
            return this.active;
        }

        public boolean isBroken() {
            return this.broken;
        }

        private void setFrames(long[] frames) {
            this.frames = frames;
        }

        private void setActive(boolean active) {
            this.active = active;
        }

        private void setBroken(boolean broken) {
            this.broken = broken;
        }

        private boolean hasFrame(long framePos) {
            // Linear search over the record's frames, normally twelve entries.
            return Arrays.stream(this.frames).anyMatch(pos -> pos == framePos);
        }

        private PortalRecord copy() {
            // Copies the frames array so the new record does not share it with the original.
            return new PortalRecord(this.center, Arrays.copyOf(this.frames, this.frames.length), this.active, this.broken);
        }
    }
}
