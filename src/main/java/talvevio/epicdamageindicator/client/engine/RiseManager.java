package talvevio.epicdamageindicator.client.engine;

import talvevio.epicdamageindicator.client.renderstyle.RiseStyle;

import java.util.ArrayList;
import java.util.List;

/**
 * Each hit becomes a separate RiseStyle. Hits come without an entity id, so the numbers rise where
 * they spawned and follow nothing.
 */
public class RiseManager {
    private final List<RiseStyle> styles = new ArrayList<>();

    public void registerHit(
            double worldX,
            double worldY,
            double worldZ,
            String text,
            int color,
            int outlineColor,
            boolean big,
            boolean crit
    ) {
        styles.add(new RiseStyle(worldX, worldY, worldZ, text, color, outlineColor, big, crit));
    }

    /**
     * Runs once per client tick; a style that dies this tick leaves the list right away.
     */
    public void tick() {
        styles.removeIf(style -> {
            style.tick();
            return style.isDead();
        });
    }

    /**
     * Lazy view with no copy; every iterator() call starts a new walk and skips dead styles.
     */
    public Iterable<IDamageNumberRenderer> getActiveStyles() {
        return () -> styles.stream()
                .filter(style -> !style.isDead())
                .map(IDamageNumberRenderer.class::cast)
                .iterator();
    }

    /**
     * Removes all styles immediately, without letting them expire.
     */
    public void clear() {
        styles.clear();
    }
}
