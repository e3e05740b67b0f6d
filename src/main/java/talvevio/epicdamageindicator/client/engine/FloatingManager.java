/*
 * Keeps every live floating damage number, grouped in one list per entity id, so that each hit
 * gets its own FloatingStyle. registerHit appends a style to its target's list. tick runs once per
 * client tick: it moves each live style with its entity when the entity can be found, advances it,
 * and removes dead styles and emptied lists. getActiveStyles walks the live styles lazily for
 * rendering, and clear drops everything at once.
 */
package talvevio.epicdamageindicator.client.engine;

import talvevio.epicdamageindicator.client.renderstyle.FloatingStyle;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.client.Minecraft;
import net.minecraft.world.entity.Entity;

public class FloatingManager {
    private static final Minecraft MC = Minecraft.m_91087_();

    /**
     * Keyed by entity id; within each list, hits keep the order in which they were registered.
     */
    private final Map<Integer, List<FloatingStyle>> entries = new ConcurrentHashMap<>();

    /**
     * Never combines hits: every call builds a new FloatingStyle and adds it to the id's list,
     * which is created on the first hit.
     */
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
        List<FloatingStyle> styles = entries.computeIfAbsent(entityId, id -> new ArrayList<>());

        FloatingStyle style = new FloatingStyle(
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

        styles.add(style);
    }

    public void tick() {
        Iterator<Map.Entry<Integer, List<FloatingStyle>>> mapIterator = entries.entrySet().iterator();

        while (mapIterator.hasNext()) {
            Map.Entry<Integer, List<FloatingStyle>> mapEntry = mapIterator.next();

            int entityId = mapEntry.getKey();
            List<FloatingStyle> styles = mapEntry.getValue();

            // One lookup per id per tick. When the entity is not found, styles skip followEntity
            // but still tick from their last position.
            Entity entity = MC.f_91073_ == null ? null : MC.f_91073_.m_6815_(entityId);
            Iterator<FloatingStyle> styleIterator = styles.iterator();

            while (styleIterator.hasNext()) {
                FloatingStyle style = styleIterator.next();

                // A null slot is left in place and ignored. A style that dies inside this tick()
                // call is removed by the check below in the same pass.
                if (style != null && !style.isDead()) {
                    if (entity != null) {
                        style.followEntity(entity);
                    }

                    style.tick();
                }

                if (style != null && style.isDead()) {
                    styleIterator.remove();
                }
            }

            // Removing a list as soon as it empties keeps ids of targets that are no longer hit
            // out of the map.
            if (styles.isEmpty()) {
                mapIterator.remove();
            }
        }
    }

    /**
     * Lazy view over the live map; each iterator() call starts a fresh walk. A style prepared by
     * hasNext is handed out by next even if it dies in between.
     */
    public Iterable<IDamageNumberRenderer> getActiveStyles() {
        return () -> new Iterator<IDamageNumberRenderer>() {
            private final Iterator<List<FloatingStyle>> listsIterator = entries.values().iterator();
            private Iterator<FloatingStyle> currentListIterator = null;
            private FloatingStyle next;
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

            // Finds the next live style, first draining the current list and then opening later
            // ones. The prepared flag means calling hasNext twice does not skip an element, and
            // next clears it to force a new search. For example, with lists [A, dead] and [dead,
            // B], the walk returns A and then B.
            private void prepareNext() {
                if (prepared) {
                    return;
                }

                prepared = true;
                next = null;

                while (currentListIterator != null && currentListIterator.hasNext()) {
                    FloatingStyle candidate = currentListIterator.next();

                    if (candidate == null || candidate.isDead()) {
                        continue;
                    }

                    next = candidate;
                    return;
                }

                while (listsIterator.hasNext()) {
                    List<FloatingStyle> list = listsIterator.next();
                    currentListIterator = list.iterator();

                    while (currentListIterator.hasNext()) {
                        FloatingStyle candidate = currentListIterator.next();

                        if (candidate == null || candidate.isDead()) {
                            continue;
                        }

                        next = candidate;
                        return;
                    }
                }
            }
        };
    }

    /**
     * Empties every list immediately, so the floating numbers vanish without playing out their
     * animation.
     */
    public void clear() {
        entries.clear();
    }
}
