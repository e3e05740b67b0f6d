/*
 * Central entry point for damage numbers on the client. spawn routes each hit to one of seven
 * style managers according to the configured AnimationMode. tick advances every manager and then
 * the RENDERERS list, and getAllRenderers collects everything live into one fresh list for
 * drawing. clear empties all of them. RENDERERS has a soft cap, MAX_ACTIVE_RENDERERS, enforced by
 * asking its first entries to expire.
 */
package talvevio.epicdamageindicator.client.engine;

import talvevio.epicdamageindicator.config.AnimationMode;
import talvevio.epicdamageindicator.config.ModClientConfig;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public final class DamageNumberManager {
    /**
     * Copy-on-write, so the loops in tick and getAllRenderers work on a snapshot while removeIf or
     * clear change the list.
     */
    private static final List<IDamageNumberRenderer> RENDERERS = new CopyOnWriteArrayList<>();

    private static final FloatingManager FLOATING_MANAGER = new FloatingManager();
    private static final CumulativeManager CUMULATIVE_MANAGER = new CumulativeManager();
    private static final RiseManager RISE_MANAGER = new RiseManager();
    private static final PopupManager POPUP_MANAGER = new PopupManager();
    private static final SlidingManager SLIDING_MANAGER = new SlidingManager();
    private static final AscendManager ASCEND_MANAGER = new AscendManager();
    private static final WaveManager WAVE_MANAGER = new WaveManager();

    /**
     * Soft cap: reaching it never refuses a new number; it only asks existing entries in RENDERERS
     * to expire early.
     */
    private static final int MAX_ACTIVE_RENDERERS = 24;

    private DamageNumberManager() {
    }

    public static void spawn(
            int entityId,
            int tenths,
            double x,
            double y,
            double z,
            String text,
            int color,
            boolean big
    ) {
        // Short form of spawn: the outline color is 0 and the hit is not critical.
        spawn(entityId, tenths, x, y, z, text, color, 0, big, false);
    }

    public static void spawn(
            int entityId,
            int tenths,
            double x,
            double y,
            double z,
            String text,
            int color,
            int outlineColor,
            boolean big,
            boolean critical
    ) {
        // The mode is read on every call, so a config change applies from the next hit on. Numbers
        // already spawned stay with their old manager until they die.
        AnimationMode animationMode = ModClientConfig.ANIMATION_MODE.get();

        // ACCUMULATED and RISING return before trimOldRenderersSoft, so only the other modes apply
        // the cap.
        if (animationMode == AnimationMode.ACCUMULATED) {
            CUMULATIVE_MANAGER.registerHit(entityId, tenths, x, y, z, color, outlineColor, big, critical);
            return;
        }

        if (animationMode == AnimationMode.RISING) {
            // Unlike the other managers, RISING receives the preformatted text instead of the
            // entity id and tenths.
            RISE_MANAGER.registerHit(x, y, z, text, color, outlineColor, big, critical);
            return;
        }

        if (animationMode == AnimationMode.FLOATING) {
            trimOldRenderersSoft();
            FLOATING_MANAGER.registerHit(entityId, tenths, x, y, z, color, outlineColor, big, critical);
            return;
        }

        if (animationMode == AnimationMode.POPUP) {
            trimOldRenderersSoft();
            POPUP_MANAGER.registerHit(entityId, tenths, x, y, z, color, outlineColor, big, critical);
            return;
        }

        if (animationMode == AnimationMode.SLIDING) {
            trimOldRenderersSoft();
            SLIDING_MANAGER.registerHit(entityId, tenths, x, y, z, color, outlineColor, big, critical);
            return;
        }

        if (animationMode == AnimationMode.ASCEND) {
            trimOldRenderersSoft();
            ASCEND_MANAGER.registerHit(entityId, tenths, x, y, z, color, outlineColor, big, critical);
            return;
        }

        if (animationMode == AnimationMode.WAVE) {
            trimOldRenderersSoft();
            WAVE_MANAGER.registerHit(entityId, tenths, x, y, z, color, outlineColor, big, critical);
            return;
        }

        // A mode that matches no branch spawns nothing; it only applies the trim.
        trimOldRenderersSoft();
    }

    /**
     * Builds a new list on each call, in a fixed order: RENDERERS first, then the managers in the
     * order written. Callers may change the result without touching any manager's state.
     */
    public static List<IDamageNumberRenderer> getAllRenderers() {
        List<IDamageNumberRenderer> result = new ArrayList<>();

        result.addAll(RENDERERS);
        FLOATING_MANAGER.getActiveStyles().forEach(result::add);
        CUMULATIVE_MANAGER.getActiveStyles().forEach(result::add);
        RISE_MANAGER.getActiveStyles().forEach(result::add);
        POPUP_MANAGER.getActiveStyles().forEach(result::add);
        SLIDING_MANAGER.getActiveStyles().forEach(result::add);
        ASCEND_MANAGER.getActiveStyles().forEach(result::add);
        WAVE_MANAGER.getActiveStyles().forEach(result::add);

        return result;
    }

    /**
     * Managers tick first, then RENDERERS. Dead entries are removed only after every renderer has
     * ticked, so one that dies on this tick is gone before the next render.
     */
    public static void tick() {
        FLOATING_MANAGER.tick();
        CUMULATIVE_MANAGER.tick();
        RISE_MANAGER.tick();
        POPUP_MANAGER.tick();
        SLIDING_MANAGER.tick();
        ASCEND_MANAGER.tick();
        WAVE_MANAGER.tick();

        for (IDamageNumberRenderer renderer : RENDERERS) {
            renderer.tick();
        }

        RENDERERS.removeIf(IDamageNumberRenderer::isDead);
    }

    public static void clear() {
        RENDERERS.clear();

        FLOATING_MANAGER.clear();
        CUMULATIVE_MANAGER.clear();
        RISE_MANAGER.clear();
        POPUP_MANAGER.clear();
        SLIDING_MANAGER.clear();
        ASCEND_MANAGER.clear();
        WAVE_MANAGER.clear();
    }

    /**
     * Makes room for one more number, with overflow = size + 1 - 24. For example, with 30 entries
     * overflow is 7, so indices 0 to 6 get expireSoon; with 23 or fewer entries nothing changes.
     * Trimmed entries are not removed here but only once tick finds them dead.
     */
    private static void trimOldRenderersSoft() {
        int overflow = (RENDERERS.size() + 1) - MAX_ACTIVE_RENDERERS;

        if (overflow <= 0) {
            return;
        }

        int limit = Math.min(overflow, RENDERERS.size());

        for (int i = 0; i < limit; i++) {
            RENDERERS.get(i).expireSoon();
        }
    }
}
