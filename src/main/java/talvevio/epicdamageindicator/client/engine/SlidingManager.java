/*
 * Keeps a per-entity list of SlidingStyle hits in a concurrent map, from registration through
 * ticking to lazy read-out for drawing. registerHit appends a new style to its entity's list. tick
 * advances each live style, calls followEntity when an entity is found for the id, and then drops
 * dead styles and emptied lists. getActiveStyles exposes the styles that are still live. The map
 * is concurrent, but each per-entity list is a plain ArrayList that registerHit, tick and the
 * read-out iterator all touch.
 */
package talvevio.epicdamageindicator.client.engine;

import talvevio.epicdamageindicator.client.renderstyle.SlidingStyle;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.client.Minecraft;
import net.minecraft.world.entity.Entity;

public class SlidingManager {

    /**
     * Fetched once, when the class loads, and shared by every tick call.
     */
    private static final Minecraft MC = Minecraft.m_91087_();

    /**
     * Keyed by entity id; each value holds that entity's hits in the order they were registered.
     */
    private final Map<Integer, List<SlidingStyle>> entries = new ConcurrentHashMap<>();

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
        // computeIfAbsent creates the list on the first hit for an id, and later hits append to
        // it, so three hits on entity 7 give one list of three styles.
        List<SlidingStyle> hitList = entries.computeIfAbsent(
            entityId,
            ignored -> new ArrayList<>()
        );

        SlidingStyle renderer = new SlidingStyle(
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
        Iterator<Map.Entry<Integer, List<SlidingStyle>>> iterator =
            entries.entrySet().iterator();

        while (iterator.hasNext()) {
            Map.Entry<Integer, List<SlidingStyle>> mapEntry = iterator.next();

            int entityId = mapEntry.getKey();
            List<SlidingStyle> hitList = mapEntry.getValue();

            // Looked up once per entity id per tick; when f_91073_ is null or the lookup yields
            // null, live styles still tick but followEntity is skipped.
            Entity entity =
                MC.f_91073_ == null ? null : MC.f_91073_.m_6815_(entityId);

            Iterator<SlidingStyle> hitIterator = hitList.iterator();

            while (hitIterator.hasNext()) {
                SlidingStyle renderer = hitIterator.next();

                if (renderer != null && !renderer.isDead()) {
                    if (entity != null) {
                        // followEntity runs before tick, so tick sees the entity's state for this
                        // tick.
                        renderer.followEntity(entity);
                    }

                    renderer.tick();
                }

                // isDead is checked again after tick, so a style that expires during this tick is
                // removed now rather than one tick later; null entries are never ticked or
                // removed.
                if (renderer != null && renderer.isDead()) {
                    hitIterator.remove();
                }
            }

            // Dropping the emptied list keeps the map from holding one entry for every entity ever
            // hit; a later hit rebuilds it through computeIfAbsent.
            if (hitList.isEmpty()) {
                iterator.remove();
            }
        }
    }

    // Lazily walks every entity's list, skipping dead styles.
    public Iterable<IDamageNumberRenderer> getActiveStyles() {
        // Each call to iterator() builds a fresh cursor that walks the live map values and lists,
        // not a snapshot.
        return () ->
            new Iterator<IDamageNumberRenderer>() {

                private final Iterator<List<SlidingStyle>> listsIterator =
                    entries.values().iterator();

                // Points into the list currently being scanned; it stays null until the first list
                // is opened.
                private Iterator<SlidingStyle> currentListIterator = null;
                private SlidingStyle next = null;
                // True while next already holds the result of a search, so repeated hasNext calls
                // don't skip candidates.
                private boolean prepared = false;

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

                    // Clearing both fields makes the following hasNext or next run a fresh search.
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

                    // Finishes the list that is already open before moving on, so styles come out
                    // list by list in iteration order.
                    while (
                        currentListIterator != null &&
                        currentListIterator.hasNext()
                    ) {
                        SlidingStyle candidate =
                            currentListIterator.next();

                        if (
                            candidate != null &&
                            !candidate.isDead()
                        ) {
                            next = candidate;
                            return;
                        }
                    }

                    // Opens each remaining list in turn; when all are exhausted, next stays null
                    // and hasNext reports false.
                    while (listsIterator.hasNext()) {
                        List<SlidingStyle> list =
                            listsIterator.next();

                        currentListIterator = list.iterator();

                        while (currentListIterator.hasNext()) {
                            SlidingStyle candidate =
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
     * Drops every list at once, with no further ticking of the styles it held.
     */
    public void clear() {
        entries.clear();
    }
}
