/*
 * Central static entry point for damage numbers. spawn builds a renderer according to the
 * configured animation mode and keeps it in one shared list, and tick advances both controllers
 * and then that list. Accumulated totals are held by their controller and drawn through
 * renderExtra, not through the list.
 */
package talvevio.epicdamageindicator.client.particle;

import talvevio.epicdamageindicator.config.AnimationMode;
import talvevio.epicdamageindicator.config.ModClientConfig;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import net.minecraft.client.Camera;
import net.minecraft.client.renderer.MultiBufferSource;

public class DamageNumberManager {
    
    /**
     * Copy-on-write lets the list be iterated while spawns add to it.
     */
    private static final List<IDamageNumberRenderer> RENDERERS = new CopyOnWriteArrayList<>();
    private static final DamageStackedController STACKED_CONTROLLER = new DamageStackedController();
    private static final DamageAccumulatedController ACCUMULATED_CONTROLLER = new DamageAccumulatedController();
    /**
     * Soft cap: going over only starts fades, so the list can briefly hold more than this.
     */
    private static final int MAX_ACTIVE_RENDERERS = 24;
    
    public static void spawn(int entityId, int damageTenths, double x, double y, double z,
            String text, int color, boolean big) {
        // Hits without a critical flag are passed on as non-critical.
        spawn(entityId, damageTenths, x, y, z, text, color, big, false);
    }
    
    public static void spawn(int entityId, int damageTenths, double x, double y, double z,
            String text, int color, boolean big, boolean critical) {
        trimOldRenderersSoft();
        
        AnimationMode mode = ModClientConfig.ANIMATION_MODE.get();
        
        IDamageNumberRenderer renderer = switch (mode) {
        case FLOATING -> new DamageNumberRenderer(x, y, z, text, color, big);
        case POPUP -> new DamagePopupRenderer(x, y, z, text, color, big);
        case STACKED -> STACKED_CONTROLLER.create(x, y, z, text, color, big, critical);
        case ACCUMULATED -> ACCUMULATED_CONTROLLER.spawnHit(entityId, damageTenths, x, y, z, text, color, big, critical);
        };
        
        // A controller may return null, in which case nothing is listed.
        if (renderer != null) {
            RENDERERS.add(renderer);
        }
    }
    
    public static List<IDamageNumberRenderer> getRenderers() {
        // Returns the live list itself, so callers see later adds and removals.
        return RENDERERS;
    }
    
    public static void tick() {
        // Controllers tick first so totals follow entities and start fading before the listed
        // renderers advance.
        STACKED_CONTROLLER.tick();
        ACCUMULATED_CONTROLLER.tick();
        
        RENDERERS.forEach(IDamageNumberRenderer::tick);
        RENDERERS.removeIf(IDamageNumberRenderer::isDead);
    }
    
    public static void renderExtra(MultiBufferSource.BufferSource bufferSource, Camera camera, float partialTick) {
        ACCUMULATED_CONTROLLER.render(bufferSource, camera, partialTick);
    }
    
    private static void trimOldRenderersSoft() {
        // Counts how many must go to make room for the new one, e.g. 24 active gives 1, so index
        // 0, the oldest since adds append, starts fading.
        int overflow = RENDERERS.size() + 1 - MAX_ACTIVE_RENDERERS;
        
        for (int i = 0; i < overflow; i++) {
            if (i < RENDERERS.size()) {
                RENDERERS.get(i).expireSoon();
            }
        }
    }
}
