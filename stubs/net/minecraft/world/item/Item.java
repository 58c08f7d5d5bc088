// Stands in for Minecraft 1.20.1's Item, for building and running the mod here.
package net.minecraft.world.item;

public class Item {
}
