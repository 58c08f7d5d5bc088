// Stands in for Minecraft 1.20.1's BooleanProperty, for building and running the mod here.
package net.minecraft.world.level.block.state.properties;

public record BooleanProperty(String name) {
}
