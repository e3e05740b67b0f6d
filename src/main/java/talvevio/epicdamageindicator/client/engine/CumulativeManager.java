/*
 * Shows at most one running total per entity id. A hit on a target whose CumulativeStyle is still
 * alive is added into that style instead of spawning a new number. Each entry counts ticks since
 * its last hit. tick makes the style follow its entity and advances it, and after HOLD_TICKS quiet
 * ticks it asks the style to expire; once the style is dead it is cleared and the entry removed.
 * getActiveStyles lazily yields each live total for rendering.
 */
package talvevio.epicdamageindicator.client.engine;

import talvevio.epicdamageindicator.client.renderstyle.CumulativeStyle;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.NoSuchElementException;

import net.minecraft.client.Minecraft;
import net.minecraft.world.entity.Entity;

public class CumulativeManager {
    private static final Minecraft MC = Minecraft.m_91087_();
    /**
     * After 60 client ticks without a new hit, the total is told to expire; at the usual 20 ticks
     * per second this is three seconds.
     */
    private static final int HOLD_TICKS = 60;

    /**
     * Keyed by entity id, with one entry per target.
     */
    private final Map<Integer, CumulativeEntry> entries = new HashMap<>();

    public void registerHit(
            int entityId,
            int tenths,
            double worldX,
            double worldY,
            double worldZ,
            int color,
            int outlineColor,
            boolean big,
            boolean crit
    ) {
        CumulativeEntry entry = entries.computeIfAbsent(entityId, id -> new CumulativeEntry());

        CumulativeStyle style = entry.normal;

        // A live style absorbs the hit and the idle counter restarts, so steady hits keep a single
        // number on screen. For example, hits of 25 and then 40 tenths less than 60 ticks apart
        // both land in the same style.
        if (style != null && !style.isDead()) {
            style.addDamageTenths(
                    tenths,
                    worldX,
                    worldY,
                    worldZ,
                    color,
                    outlineColor,
                    big,
                    crit
            );

            entry.normalIdleTicks = 0;
            return;
        }

        // If there is no style, or the style is dead, a fresh style replaces it and starts from
        // this hit alone.
        entry.normal = new CumulativeStyle(
                entityId,
                tenths,
                worldX,
                worldY,
                worldZ,
                color,
                outlineColor,
                big,
                crit
        );

        entry.normalIdleTicks = 0;
    }

    public void tick() {
        Iterator<Map.Entry<Integer, CumulativeEntry>> iterator = entries.entrySet().iterator();

        while (iterator.hasNext()) {
            Map.Entry<Integer, CumulativeEntry> mapEntry = iterator.next();

            int entityId = mapEntry.getKey();
            CumulativeEntry entry = mapEntry.getValue();
            CumulativeStyle style = entry.normal;
            // If the entity is not found, the style still ticks and counts idle time but does not
            // follow it.
            Entity entity = MC.f_91073_ == null ? null : MC.f_91073_.m_6815_(entityId);

            if (style != null && !style.isDead()) {
                if (entity != null) {
                    style.followEntity(entity);
                }

                style.tick();
                // The counter grows on every tick the style lives and resets only on a new hit.
                // From 60 onward, expireSoon is called again on each tick until the style dies.
                entry.normalIdleTicks++;

                if (entry.normalIdleTicks >= HOLD_TICKS) {
                    style.expireSoon();
                }
            }

            // This runs after ticking, so a style that died on this tick is cleared now instead of
            // lingering until the next tick.
            if (style != null && style.isDead()) {
                entry.normal = null;
                entry.normalIdleTicks = 0;
            }

            // An entry left without a style is removed here, so an id that gets hit again starts a
            // fresh entry.
            if (entry.isEmpty()) {
                iterator.remove();
            }
        }
    }

    public Iterable<IDamageNumberRenderer> getActiveStyles() {
        return () -> new Iterator<IDamageNumberRenderer>() {
            private final Iterator<CumulativeEntry> entriesIterator = entries.values().iterator();
            private IDamageNumberRenderer next;
            private boolean prepared;

            @Override
            public boolean hasNext() {
                prepareNext();
                return next != null;
            }

            @Override
            public IDamageNumberRenderer next() {
                prepareNext();

                if (next == null) {
                    throw new NoSuchElementException();
                }

                IDamageNumberRenderer result = next;
                next = null;
                prepared = false;
                return result;
            }

            // Skips entries whose style is absent or dead; each entry yields at most one renderer.
            private void prepareNext() {
                if (prepared) {
                    return;
                }

                prepared = true;
                next = null;

                while (entriesIterator.hasNext()) {
                    CumulativeEntry entry = entriesIterator.next();

                    if (entry.normal == null || entry.normal.isDead()) {
                        continue;
                    }

                    next = entry.normal;
                    return;
                }
            }
        };
    }

    public void clear() {
        entries.clear();
    }

    /**
     * Per-target holder with a single style slot; isEmpty reports whether that slot is unset.
     */
    private static class CumulativeEntry {
        private CumulativeStyle normal;
        private int normalIdleTicks;

        private boolean isEmpty() {
            return normal == null;
        }
    }
}
