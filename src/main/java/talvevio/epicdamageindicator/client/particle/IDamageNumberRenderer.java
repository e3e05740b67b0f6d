package talvevio.epicdamageindicator.client.particle;

import net.minecraft.client.Camera;
import net.minecraft.client.renderer.MultiBufferSource;

/**
 * Client-side floating damage number. tick advances state once per game tick, and render draws
 * between the previous and current state using partialTick.
 */
public interface IDamageNumberRenderer {

    void tick();

    void render(MultiBufferSource.BufferSource bufferSource, Camera camera, float partialTick);

    /**
     * Shortens the remaining lifetime, e.g. when newer hits on the same target push this one out.
     */
    void expireSoon();

    /**
     * Once true, it stays true; both renderers only ever set it.
     */
    boolean isDead();
}
