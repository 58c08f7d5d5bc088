// Stands in for Minecraft 1.20.1's InteractionResult, for building and running the mod here.
package net.minecraft.world;

public enum InteractionResult {
    SUCCESS, CONSUME;

    public static InteractionResult m_19078_(boolean clientSide) {
        return clientSide ? SUCCESS : CONSUME;
    }
}
