// Stands in for Minecraft 1.20.1's Items, for building and running the mod here.
package net.minecraft.world.item;

public class Items {
    public static final Item f_42545_ = new Item();
}
