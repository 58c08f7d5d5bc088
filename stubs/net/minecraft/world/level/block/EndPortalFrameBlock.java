// Stands in for Minecraft 1.20.1's EndPortalFrameBlock, for building and running the mod here.
package net.minecraft.world.level.block;

import net.minecraft.world.level.block.state.properties.BooleanProperty;

public class EndPortalFrameBlock extends Block {
    public static final BooleanProperty f_53043_ = new BooleanProperty("eye");

    public EndPortalFrameBlock(String name) {
        super(name);
        this.defaultState = this.defaultState.m_61124_(f_53043_, false);
    }
}
