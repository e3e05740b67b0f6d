/*
 * Keeps every live popup damage number, with one list of PopupStyle objects per entity id, so each
 * hit pops up separately. registerHit adds a style to its target's list. tick, once per client
 * tick, makes live styles follow their entity if it can be found, advances them, and prunes dead
 * styles and empty lists. getActiveStyles exposes the live styles lazily for rendering, and clear
 * removes all of them.
 */
package talvevio.epicdamageindicator.client.engine;

import talvevio.epicdamageindicator.client.renderstyle.PopupStyle;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.client.Minecraft;
import net.minecraft.world.entity.Entity;

public class PopupManager {
    private static final Minecraft MC = Minecraft.m_91087_();

    /**
     * Maps an entity id to its hits in arrival order.
     */
    private final Map<Integer, List<PopupStyle>> entries = new ConcurrentHashMap<>();

    /**
     * Each call adds a new PopupStyle; earlier hits on the same id are left untouched, and the
     * id's list is created on first use.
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
        List<PopupStyle> styles = entries.computeIfAbsent(entityId, id -> new ArrayList<>());

        PopupStyle style = new PopupStyle(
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
        Iterator<Map.Entry<Integer, List<PopupStyle>>> mapIterator = entries.entrySet().iterator();

        while (mapIterator.hasNext()) {
            Map.Entry<Integer, List<PopupStyle>> mapEntry = mapIterator.next();

            int entityId = mapEntry.getKey();
            List<PopupStyle> styles = mapEntry.getValue();

            // Resolved once per id each tick; without an entity, followEntity is skipped and the
            // styles advance where they already are.
            Entity entity = MC.f_91073_ == null ? null : MC.f_91073_.m_6815_(entityId);
            Iterator<PopupStyle> styleIterator = styles.iterator();

            while (styleIterator.hasNext()) {
                PopupStyle style = styleIterator.next();

                // Null slots are ignored, not pruned. A style whose tick kills it is pruned right
                // away by the next check.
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

            // An id with no styles left is dropped from the map, so the map only holds targets
            // that still show numbers.
            if (styles.isEmpty()) {
                mapIterator.remove();
            }
        }
    }

    /**
     * Every iterator() call walks the current map contents, not a snapshot. An element found by
     * hasNext is returned by next even if it has died since.
     */
    public Iterable<IDamageNumberRenderer> getActiveStyles() {
        return () -> new Iterator<IDamageNumberRenderer>() {
            private final Iterator<List<PopupStyle>> listsIterator = entries.values().iterator();
            private Iterator<PopupStyle> currentListIterator = null;
            private PopupStyle next;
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

            // Advances to the next live style: it exhausts the list in progress before opening the
            // next list. The prepared flag keeps repeated hasNext calls from consuming extra
            // elements, and next resets it. For example, lists [dead] and [C, D] yield C and then
            // D.
            private void prepareNext() {
                if (prepared) {
                    return;
                }

                prepared = true;
                next = null;

                while (currentListIterator != null && currentListIterator.hasNext()) {
                    PopupStyle candidate = currentListIterator.next();

                    if (candidate == null || candidate.isDead()) {
                        continue;
                    }

                    next = candidate;
                    return;
                }

                while (listsIterator.hasNext()) {
                    List<PopupStyle> list = listsIterator.next();
                    currentListIterator = list.iterator();

                    while (currentListIterator.hasNext()) {
                        PopupStyle candidate = currentListIterator.next();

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
     * Removes every list at once; popups in progress disappear immediately.
     */
    public void clear() {
        entries.clear();
    }
}
