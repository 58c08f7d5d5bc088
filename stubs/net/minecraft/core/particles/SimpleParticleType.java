// Stands in for Minecraft 1.20.1's SimpleParticleType, for building and running the mod here.
package net.minecraft.core.particles;

public class SimpleParticleType {
}
