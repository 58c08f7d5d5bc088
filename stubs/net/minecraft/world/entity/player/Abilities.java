// Stands in for Minecraft 1.20.1's Abilities, for building and running the mod here.
package net.minecraft.world.entity.player;

public class Abilities {
    public boolean f_35937_;
}
