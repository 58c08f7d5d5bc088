// Stands in for Minecraft 1.20.1's Blocks, for building and running the mod here.
package net.minecraft.world.level.block;

public class Blocks {
    public static final Block f_50016_ = new Block("air");
    public static final Block f_50257_ = new Block("end_portal");
    public static final Block f_50258_ = new EndPortalFrameBlock("end_portal_frame");
}
