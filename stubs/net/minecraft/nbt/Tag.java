// Stands in for Minecraft 1.20.1's Tag, for building and running the mod here.
package net.minecraft.nbt;

public interface Tag {
}
