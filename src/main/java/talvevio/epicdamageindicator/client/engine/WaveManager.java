/*
 * Does for WaveStyle hits what the sliding manager does for its own styles. It buckets hits by
 * entity id in a concurrent map. Each tick it advances the live ones, lets them follow their
 * entity, and prunes dead styles and then empty buckets. A lazy iterator returns the survivors for
 * drawing. registerHit, tick and the iterator share the same per-entity ArrayLists, and only the
 * outer map is concurrent.
 */
package talvevio.epicdamageindicator.client.engine;

import talvevio.epicdamageindicator.client.renderstyle.WaveStyle;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.client.Minecraft;
import net.minecraft.world.entity.Entity;

public class WaveManager {

    /**
     * Taken from Minecraft.m_91087_() when the class is initialised.
     */
    private static final Minecraft MC = Minecraft.m_91087_();

    /**
     * One list per entity id, appended in hit order.
     */
    private final Map<Integer, List<WaveStyle>> entries = new ConcurrentHashMap<>();

    public void registerHit(
        int entityId,
        int damageTenths,
        double worldX,
        double worldY,
        double worldZ,
        int mainColor,
        int outlineColor,
        boolean big,
        boolean critical
    ) {
        // Repeated hits on the same entity id share one list; only the first hit for an id
        // allocates it.
        List<WaveStyle> hitList = entries.computeIfAbsent(
            entityId,
            ignored -> new ArrayList<>()
        );

        WaveStyle renderer = new WaveStyle(
            entityId,
            damageTenths,
            worldX,
            worldY,
            worldZ,
            mainColor,
            outlineColor,
            big,
            critical
        );

        hitList.add(renderer);
    }

    public void tick() {
        Iterator<Map.Entry<Integer, List<WaveStyle>>> iterator =
            entries.entrySet().iterator();

        while (iterator.hasNext()) {
            Map.Entry<Integer, List<WaveStyle>> mapEntry = iterator.next();

            int entityId = mapEntry.getKey();
            List<WaveStyle> hitList = mapEntry.getValue();

            // A null f_91073_ or a failed lookup leaves entity null, and the styles then tick in
            // place without followEntity.
            Entity entity =
                MC.f_91073_ == null ? null : MC.f_91073_.m_6815_(entityId);

            Iterator<WaveStyle> hitIterator = hitList.iterator();

            while (hitIterator.hasNext()) {
                WaveStyle renderer = hitIterator.next();

                // Dead or null styles are not ticked; live ones are moved to the entity before
                // they advance.
                if (renderer != null && !renderer.isDead()) {
                    if (entity != null) {
                        renderer.followEntity(entity);
                    }

                    renderer.tick();
                }

                // This second isDead test catches styles that finished inside the tick above, so
                // they are gone before the next render.
                if (renderer != null && renderer.isDead()) {
                    hitIterator.remove();
                }
            }

            // Emptied buckets are removed so the map only holds entities with live hits.
            if (hitList.isEmpty()) {
                iterator.remove();
            }
        }
    }

    // Lazily walks every entity's list, skipping dead styles.
    public Iterable<IDamageNumberRenderer> getActiveStyles() {
        // The returned Iterable hands out a new cursor on each call; every cursor reads the
        // current map directly.
        return () ->
            new Iterator<IDamageNumberRenderer>() {

                private final Iterator<List<WaveStyle>> listsIterator =
                    entries.values().iterator();

                private Iterator<WaveStyle> currentListIterator = null;
                private WaveStyle next = null;
                // Caches the outcome of one search, so hasNext followed by next consumes exactly
                // one style.
                private boolean prepared = false;

                @Override
                public boolean hasNext() {
                    prepareNext();
                    return next != null;
                }

                @Override
                public IDamageNumberRenderer next() {
                    // With nothing left, next throws NoSuchElementException, as the Iterator
                    // contract requires.
                    prepareNext();

                    if (next == null) {
                        throw new NoSuchElementException();
                    }

                    IDamageNumberRenderer result = next;

                    next = null;
                    prepared = false;

                    return result;
                }

                private void prepareNext() {
                    if (prepared) {
                        return;
                    }

                    prepared = true;
                    next = null;

                    // Resumes the open list first; a null cursor means no list has been opened
                    // yet.
                    while (
                        currentListIterator != null &&
                        currentListIterator.hasNext()
                    ) {
                        WaveStyle candidate =
                            currentListIterator.next();

                        if (
                            candidate != null &&
                            !candidate.isDead()
                        ) {
                            next = candidate;
                            return;
                        }
                    }

                    // Advances through the remaining entity lists, skipping nulls and dead styles,
                    // until one live style is found.
                    while (listsIterator.hasNext()) {
                        List<WaveStyle> list =
                            listsIterator.next();

                        currentListIterator = list.iterator();

                        while (currentListIterator.hasNext()) {
                            WaveStyle candidate =
                                currentListIterator.next();

                            if (
                                candidate != null &&
                                !candidate.isDead()
                            ) {
                                next = candidate;
                                return;
                            }
                        }
                    }
                }
            };
    }

    /**
     * Empties the map; the styles it held are simply dropped.
     */
    public void clear() {
        entries.clear();
    }
}
