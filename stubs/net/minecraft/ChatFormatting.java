// Stands in for Minecraft 1.20.1's ChatFormatting, for building and running the mod here.
package net.minecraft;

public enum ChatFormatting {
    GREEN, GRAY, LIGHT_PURPLE, RED, YELLOW
}
