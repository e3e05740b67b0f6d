// Stand-in for Minecraft's Level (not the game): a side, a clock and the entities the host adds.
package net.minecraft.world.level;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.world.entity.Entity;

public class Level {
    public long gameTime;
    private final boolean clientSide;
    private final Map<Integer, Entity> entities = new HashMap<>();

    public Level(boolean clientSide) {
        this.clientSide = clientSide;
    }

    public Entity m_6815_(int id) {
        return entities.get(id);
    }

    public boolean m_5776_() {
        return clientSide;
    }

    public long m_46467_() {
        return gameTime;
    }

    public <T extends Entity> T add(T entity) {
        entities.put(entity.m_19879_(), entity);
        return entity;
    }

    /** Takes the entity out of the world, as the game does when it is killed or discarded. */
    public void remove(Entity entity) {
        entities.remove(entity.m_19879_());
        entity.removed = true;
    }
}
