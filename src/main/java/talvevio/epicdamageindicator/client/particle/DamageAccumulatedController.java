/*
 * Tracks one accumulated damage total per entity id. spawnHit either starts a new total for that
 * id or adds to a live one, and it always returns a separate per-hit flyout for the caller to
 * manage. tick moves each total toward its entity and starts the fade after HOLD_TICKS without
 * hits. It also drops dead totals. render draws the live totals.
 */
package talvevio.epicdamageindicator.client.particle;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.world.entity.Entity;

public class DamageAccumulatedController {
    
    private static final Minecraft mc = Minecraft.m_91087_();
    /**
     * Ticks without a new hit before a total starts fading; the fade itself then takes about 15
     * more ticks.
     */
    private static final int HOLD_TICKS = 60;
    
    private final Map<Integer, AccumulatedEntry> entries = new HashMap<>();
    
    public IDamageNumberRenderer spawnHit(int entityId, int damageTenths, double x, double y, double z,
            String text, int color, boolean big, boolean critical) {
        AccumulatedEntry entry = entries.get(entityId);
        
        // A dead total is replaced rather than reused, so a hit after the fade ends starts
        // counting from zero.
        if (entry == null || entry.accumulated == null || entry.accumulated.isDead()) {
            AccumulatedDamageRenderer accumulated = new AccumulatedDamageRenderer(entityId, damageTenths, x, y, z, color, big);
            entry = new AccumulatedEntry(accumulated);
            entries.put(entityId, entry);
        } else {
            entry.accumulated.addDamageTenths(damageTenths, x, y, z, color, big);
            entry.idleTicks = 0;
        }
        
        // The flyout is not stored here; only the total lives in this map.
        return new HitFlyoutRenderer(x, y, z, text, color, big, critical);
    }
    
    public void tick() {
        Iterator<Map.Entry<Integer, AccumulatedEntry>> it = entries.entrySet().iterator();
        
        while (it.hasNext()) {
            Map.Entry<Integer, AccumulatedEntry> mapEntry = it.next();
            AccumulatedEntry entry = mapEntry.getValue();
            
            if (entry.accumulated == null || entry.accumulated.isDead()) {
                it.remove();
                continue;
            }
            
            // If the world or entity is missing, followEntity gets null and leaves the number
            // where it is.
            Entity entity = mc.f_91073_ != null ? mc.f_91073_.m_6815_(mapEntry.getKey()) : null;
            entry.accumulated.followEntity(entity);
            
            entry.idleTicks++;
            
            // Once reached, expireSoon is called on every later tick, which is harmless because it
            // only sets a flag; a new hit resets idleTicks and the fade.
            if (entry.idleTicks >= HOLD_TICKS) {
                entry.accumulated.expireSoon();
            }
            
            entry.accumulated.tick();
            
            // Checked again after tick so a total that just faded out is removed in the same pass.
            if (entry.accumulated.isDead()) {
                it.remove();
            }
        }
    }
    
    public void render(MultiBufferSource.BufferSource bufferSource, Camera camera, float partialTick) {
        for (AccumulatedEntry entry : entries.values()) {
            if (entry.accumulated != null && !entry.accumulated.isDead()) {
                entry.accumulated.render(bufferSource, camera, partialTick);
            }
        }
    }
    
    private static class AccumulatedEntry {
        private final AccumulatedDamageRenderer accumulated;
        private int idleTicks;
        
        private AccumulatedEntry(AccumulatedDamageRenderer accumulated) {
            this.accumulated = accumulated;
            this.idleTicks = 0;
        }
    }
}
