package talvevio.epicdamageindicator.client.engine;

import net.minecraft.world.phys.Vec3;

/**
 * One frame's view of a damage number: where it is in the world and how it looks.
 */
public record DamageNumberRenderData(
        Vec3 position,
        String text,
        int color,
        int alpha,
        float scale,
        boolean big,
        boolean critical
) {
}
