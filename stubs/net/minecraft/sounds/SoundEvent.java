// Stands in for Minecraft 1.20.1's SoundEvent, for building and running the mod here.
package net.minecraft.sounds;

public class SoundEvent {
}
