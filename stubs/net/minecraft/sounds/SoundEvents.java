// Stands in for Minecraft 1.20.1's SoundEvents, for building and running the mod here.
package net.minecraft.sounds;

public class SoundEvents {
    public static final SoundEvent f_11852_ = new SoundEvent();
    public static final SoundEvent f_11859_ = new SoundEvent();
    public static final SoundEvent f_11860_ = new SoundEvent();
    public static final SoundEvent f_11897_ = new SoundEvent();
}
