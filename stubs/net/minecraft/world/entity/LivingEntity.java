// Stand-in for Minecraft's LivingEntity (not the game): health and climbing that the host sets.
package net.minecraft.world.entity;

import net.minecraft.world.level.Level;

public class LivingEntity extends Entity {
    public float health = 20.0F;
    public boolean onClimbable;

    public LivingEntity(int id, Level level) {
        super(id, level);
    }

    public float m_21223_() {
        return health;
    }

    public boolean m_6147_() {
        return onClimbable;
    }
}
