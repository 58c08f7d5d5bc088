// Stands in for Minecraft 1.20.1's ParticleTypes, for building and running the mod here.
package net.minecraft.core.particles;

public class ParticleTypes {
    public static final SimpleParticleType f_123748_ = new SimpleParticleType();
    public static final SimpleParticleType f_123760_ = new SimpleParticleType();
    public static final SimpleParticleType f_123789_ = new SimpleParticleType();
}
