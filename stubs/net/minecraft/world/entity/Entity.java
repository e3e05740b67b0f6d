// Stand-in for Minecraft's Entity (not the game): position and state that the host sets.
package net.minecraft.world.entity;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.Level;

public class Entity {
    public float f_19789_;
    public double x;
    public double y;
    public double z;
    /**
     * This is a fixed value here; in Minecraft, eye height depends on the entity's type and pose.
     */
    public double eyeHeight = 1.62;
    public boolean onGround = true;
    public boolean inWater;
    public boolean passenger;
    public boolean removed;
    private final int id;
    private final Level level;
    private final CompoundTag persistentData = new CompoundTag();

    public Entity(int id, Level level) {
        this.id = id;
        this.level = level;
    }

    public int m_19879_() {
        return id;
    }

    public Level m_9236_() {
        return level;
    }

    public double m_20185_() {
        return x;
    }

    public double m_20188_() {
        return y + eyeHeight;
    }

    public double m_20189_() {
        return z;
    }

    public boolean m_213877_() {
        return removed;
    }

    public boolean m_20096_() {
        return onGround;
    }

    public boolean m_20069_() {
        return inWater;
    }

    public boolean m_20159_() {
        return passenger;
    }

    public CompoundTag getPersistentData() {
        return persistentData;
    }
}
