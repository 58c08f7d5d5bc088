// Stands in for Minecraft 1.20.1's InteractionHand, for building and running the mod here.
package net.minecraft.world;

public enum InteractionHand {
    MAIN_HAND, OFF_HAND
}
