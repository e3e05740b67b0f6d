// Stand-in for Minecraft's ServerPlayer (not the game): counts the packets its connection carried.
package net.minecraft.server.level;

import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;

public class ServerPlayer extends Player {
    public int packetsReceived;

    public ServerPlayer(int id, Level level) {
        super(id, level);
    }
}
