// Stands in for Minecraft 1.20.1's Entity, for building and running the mod here.
package net.minecraft.world.entity;

import net.minecraft.world.level.Level;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.EntityLeaveLevelEvent;

public abstract class Entity {
    private final Level level;
    private double x;
    private double y;
    private double z;
    private RemovalReason removalReason;

    protected Entity(Level level) {
        this.level = level;
    }

    public Level m_9236_() {
        return this.level;
    }

    public double m_20185_() {
        return this.x;
    }

    public double m_20186_() {
        return this.y;
    }

    public double m_20189_() {
        return this.z;
    }

    /**
     * Only stores the coordinates; Minecraft's setPos also moves the bounding box and block
     * position.
     */
    public void m_6034_(double x, double y, double z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public RemovalReason m_146911_() {
        return this.removalReason;
    }

    // Removes the entity from its level, which Forge announces with EntityLeaveLevelEvent.
    public void m_142687_(RemovalReason reason) {
        this.removalReason = reason;
        this.level.entities.remove(this);
        MinecraftForge.EVENT_BUS.post(new EntityLeaveLevelEvent(this, this.level));
    }

    public enum RemovalReason {
        KILLED, DISCARDED, UNLOADED_TO_CHUNK, UNLOADED_WITH_PLAYER, CHANGED_DIMENSION
    }
}
