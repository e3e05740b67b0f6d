/*
 * Groups damage numbers by rounded world position and decides how each new hit displaces the
 * numbers already shown there. create() builds a renderer and files it in a per-position record
 * with two regular slots and one crit slot, telling the older renderers to fade or expire. tick()
 * clears dead renderers and drops records left empty. The controller only holds references and
 * signals renderers; it does not tick or draw them itself.
 */
package talvevio.epicdamageindicator.client.particle;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class DamageStackedController {

    /**
     * Keyed by buildKey's quarter-block grid, so hits within about 0.125 blocks per axis of the
     * same grid point share one record.
     */
    private final Map<String, TargetStackState> stacks = new HashMap<>();

    public DamageStackedRenderer create(double x, double y, double z, String text, int color, boolean big, boolean critical) {
        String key = buildKey(x, y, z);
        TargetStackState state = stacks.computeIfAbsent(key, unused -> new TargetStackState());
        // Dead renderers are cleared first, so the slot logic below only acts on live ones.
        cleanup(state);

        DamageStackedRenderer renderer = new DamageStackedRenderer(x, y, z, text, color, big, critical);

        // A crit only replaces the previous crit and hastens its fade; the regular slots are left
        // alone.
        if (critical) {
            if (state.crit != null && !state.crit.isDead()) {
                state.crit.accelerateFade();
            }
            state.crit = renderer;
            return renderer;
        }

        // With A in slot1 and B in slot2, a new hit C makes A rise and fade early and makes B
        // expire soon. Slot2 then becomes A and slot1 becomes C, and B is no longer referenced
        // here.
        if (state.slot1 != null && !state.slot1.isDead()) {
            state.slot1.promoteToSlot2();
        }
        if (state.slot2 != null && !state.slot2.isDead()) {
            state.slot2.expireSoon();
        }

        state.slot2 = state.slot1;
        state.slot1 = renderer;
        return renderer;
    }

    public void tick() {
        Iterator<Map.Entry<String, TargetStackState>> it = stacks.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<String, TargetStackState> entry = it.next();
            TargetStackState state = entry.getValue();
            cleanup(state);
            if (state.isEmpty()) {
                it.remove();
            }
        }
    }

    private void cleanup(TargetStackState state) {
        if (state.slot1 != null && state.slot1.isDead()) {
            state.slot1 = null;
        }
        if (state.slot2 != null && state.slot2.isDead()) {
            state.slot2 = null;
        }
        if (state.crit != null && state.crit.isDead()) {
            state.crit = null;
        }
    }

    private String buildKey(double x, double y, double z) {
        // Example: x = 10.13 gives 40.52, which rounds to 41; z = -3.4 gives -13.6, which rounds
        // to -14.
        int qx = (int) Math.round(x * 4.0d);
        int qy = (int) Math.round(y * 4.0d);
        int qz = (int) Math.round(z * 4.0d);
        return qx + ":" + qy + ":" + qz;
    }

    private static class TargetStackState {
        private DamageStackedRenderer slot1;
        private DamageStackedRenderer slot2;
        private DamageStackedRenderer crit;

        private boolean isEmpty() {
            return slot1 == null && slot2 == null && crit == null;
        }
    }
}
