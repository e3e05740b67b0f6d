// Stand-in for Minecraft's Mth (not the game): the helpers this mod calls, computed for real.
package net.minecraft.util;

public final class Mth {
    private Mth() {
    }

    public static double m_14139_(double delta, double start, double end) {
        return start + delta * (end - start);
    }

    public static float m_14179_(float delta, float start, float end) {
        return start + delta * (end - start);
    }

    public static float m_14036_(float value, float min, float max) {
        return value < min ? min : Math.min(value, max);
    }

    public static int m_269140_(float delta, int start, int end) {
        return start + (int) Math.floor(delta * (end - start));
    }
}
