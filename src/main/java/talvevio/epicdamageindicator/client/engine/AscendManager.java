/*
 * Keeps every live ascending damage number, grouped in one list per entity id, so that repeated
 * hits on a target show as separate numbers. registerHit appends a new AscendStyle. tick runs once
 * per client tick: it makes each live style follow its entity when that entity can be found,
 * advances the style, and drops dead styles and empty groups. getActiveStyles yields the live
 * styles lazily for rendering, and clear discards every group at once.
 */
package talvevio.epicdamageindicator.client.engine;

import talvevio.epicdamageindicator.client.renderstyle.AscendStyle;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.client.Minecraft;
import net.minecraft.world.entity.Entity;

public class AscendManager {
    private static final Minecraft MC = Minecraft.m_91087_();

    /**
     * Keyed by entity id; each list keeps that target's hits in the order they arrived.
     */
    private final Map<Integer, List<AscendStyle>> entries = new ConcurrentHashMap<>();

    /**
     * Hits are never merged: a second hit on the same id adds another style to that id's list, and
     * the list is created on the first hit.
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
        List<AscendStyle> styles = entries.computeIfAbsent(entityId, id -> new ArrayList<>());

        AscendStyle style = new AscendStyle(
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
        Iterator<Map.Entry<Integer, List<AscendStyle>>> mapIterator = entries.entrySet().iterator();

        while (mapIterator.hasNext()) {
            Map.Entry<Integer, List<AscendStyle>> mapEntry = mapIterator.next();

            int entityId = mapEntry.getKey();
            List<AscendStyle> styles = mapEntry.getValue();

            // The entity is looked up once per id per tick; if it is not found, the styles still
            // tick but skip followEntity and keep their last position.
            Entity entity = MC.f_91073_ == null ? null : MC.f_91073_.m_6815_(entityId);
            Iterator<AscendStyle> styleIterator = styles.iterator();

            while (styleIterator.hasNext()) {
                AscendStyle style = styleIterator.next();

                // Null entries are skipped but not removed. A style that dies during this tick's
                // call is caught by the next check and removed in the same pass.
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

            // Removing an empty group keeps ids of targets that are no longer being hit from
            // piling up in the map.
            if (styles.isEmpty()) {
                mapIterator.remove();
            }
        }
    }

    /**
     * Each call to iterator() walks the live map, not a copy. A style found by hasNext is returned
     * by next even if it dies in between.
     */
    public Iterable<IDamageNumberRenderer> getActiveStyles() {
        return () -> new Iterator<IDamageNumberRenderer>() {
            private final Iterator<List<AscendStyle>> listsIterator = entries.values().iterator();
            private Iterator<AscendStyle> currentListIterator = null;
            private AscendStyle next;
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

            // Looks ahead for the next live style: it first finishes the list in progress, then
            // moves through later lists. The prepared flag makes repeated hasNext calls return the
            // same answer, and next resets it. For example, with lists [dead, A] and [B], A is
            // returned first; the next search finds the first list exhausted and yields B.
            private void prepareNext() {
                if (prepared) {
                    return;
                }

                prepared = true;
                next = null;

                while (currentListIterator != null && currentListIterator.hasNext()) {
                    AscendStyle candidate = currentListIterator.next();

                    if (candidate == null || candidate.isDead()) {
                        continue;
                    }

                    next = candidate;
                    return;
                }

                while (listsIterator.hasNext()) {
                    List<AscendStyle> list = listsIterator.next();
                    currentListIterator = list.iterator();

                    while (currentListIterator.hasNext()) {
                        AscendStyle candidate = currentListIterator.next();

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
     * Discards all groups immediately; styles do not get to finish their animation.
     */
    public void clear() {
        entries.clear();
    }
}
