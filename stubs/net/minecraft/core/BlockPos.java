// Stands in for Minecraft 1.20.1's BlockPos, for building and running the mod here.
package net.minecraft.core;

/**
 * Has no equals or hashCode, so two positions with the same coordinates compare unequal, unlike
 * the game's BlockPos.
 */
public class BlockPos {
    public static final BlockPos f_121853_ = new BlockPos(0, 0, 0);
    // Packed as the game packs it: 26 bits of X, 26 bits of Z, 12 bits of Y.
    private static final long XZ_MASK = (1L << 26) - 1;
    private static final long Y_MASK = (1L << 12) - 1;
    protected int x;
    protected int y;
    protected int z;

    public BlockPos(int x, int y, int z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public int m_123341_() {
        return this.x;
    }

    public int m_123342_() {
        return this.y;
    }

    public int m_123343_() {
        return this.z;
    }

    public BlockPos m_7918_(int dx, int dy, int dz) {
        return new BlockPos(this.x + dx, this.y + dy, this.z + dz);
    }

    public BlockPos m_7949_() {
        return new BlockPos(this.x, this.y, this.z);
    }

    public long m_121878_() {
        return (this.x & XZ_MASK) << 38 | (this.z & XZ_MASK) << 12 | (this.y & Y_MASK);
    }

    public static BlockPos m_122022_(long packed) {
        return new BlockPos((int) (packed >> 38), (int) (packed << 52 >> 52), (int) (packed << 26 >> 38));
    }

    public static class MutableBlockPos extends BlockPos {
        public MutableBlockPos() {
            super(0, 0, 0);
        }

        public MutableBlockPos m_122178_(int x, int y, int z) {
            this.x = x;
            this.y = y;
            this.z = z;
            return this;
        }
    }
}
