// Stand-in for Minecraft's CompoundTag (not the game): named numbers, 0 when a name is missing.
package net.minecraft.nbt;

import java.util.HashMap;
import java.util.Map;

/**
 * Keeps named numbers in a map; a missing name reads as 0 or false.
 */
public class CompoundTag {
    private final Map<String, Number> tags = new HashMap<>();

    public long m_128454_(String key) {
        return tags.getOrDefault(key, 0).longValue();
    }

    public int m_128451_(String key) {
        return tags.getOrDefault(key, 0).intValue();
    }

    public boolean m_128471_(String key) {
        return tags.getOrDefault(key, 0).byteValue() != 0;
    }

    public void m_128379_(String key, boolean value) {
        tags.put(key, (byte) (value ? 1 : 0));
    }

    public void m_128356_(String key, long value) {
        tags.put(key, value);
    }

    public void m_128405_(String key, int value) {
        tags.put(key, value);
    }
}
