// Stand-in for Minecraft's Player (not the game).
package net.minecraft.world.entity.player;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;

public class Player extends LivingEntity {
    public Player(int id, Level level) {
        super(id, level);
    }
}
