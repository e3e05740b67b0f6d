/*
 * Collects the damage dealt to one entity between server ticks. Each hit adds to a running total
 * and overwrites the style, source and position fields, so a flush reports the summed amount with
 * the look of the latest hit. age counts ticks since the last hit, and reset clears every field
 * for the next batch.
 */
package talvevio.epicdamageindicator.event;

import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;

public class DamageAccumulator {
    private float totalDamage = 0;
    private DamageSource lastSource = null;
    private Entity lastAttacker = null;
    private int lastColor = 0;
    private int lastOutlineColor = 0;
    private boolean lastBig = false;
    private boolean lastCritical = false;
    /**
     * Package-visible so the tick handler can prune idle accumulators by age. Each hit and each
     * reset set it back to zero.
     */
    int age = 0;

    private double lastX = 0, lastY = 0, lastZ = 0;
    private int lastEntityId = -1;

    public static final int WINDOW_TICKS = 1;
    private static final float MAX_ACCUMULATE_DAMAGE = 15.0f;

    public void addDamage(float damage, DamageSource source, int color, int outlineColor, boolean big, boolean critical, double x, double y, double z) {
        this.totalDamage += damage;
        this.lastSource = source;
        this.lastAttacker = source.m_7639_();
        this.lastColor = color;
        this.lastOutlineColor = outlineColor;
        // A critical hit is always drawn big, even when the caller passed big as false.
        this.lastBig = big || critical;
        this.lastCritical = critical;
        this.age = 0;

        // When m_7639_ returns null, the previous id is kept, so lastEntityId may belong to an
        // earlier hit's attacker.
        if (this.lastAttacker != null) {
            this.lastEntityId = this.lastAttacker.m_19879_();
        }

        // Stored so that sendDamagePacketDead can still place the number when the target can no
        // longer be looked up.
        this.lastX = x;
        this.lastY = y;
        this.lastZ = z;
    }

    public void tick() {
        this.age++;
    }

    public boolean shouldSpawn() {
        return age >= WINDOW_TICKS || totalDamage >= MAX_ACCUMULATE_DAMAGE;
    }

    public float getTotalDamage() { return totalDamage; }
    public DamageSource getLastSource() { return lastSource; }
    public Entity getLastAttacker() { return lastAttacker; }
    public int getLastColor() { return lastColor; }
    public int getLastOutlineColor() { return lastOutlineColor; }
    public boolean isLastBig() { return lastBig; }
    public boolean isLastCritical() { return lastCritical; }

    public double getLastX() { return lastX; }
    public double getLastY() { return lastY; }
    public double getLastZ() { return lastZ; }
    public int getLastEntityId() { return lastEntityId; }

    public void reset() {
        this.totalDamage = 0;
        this.lastSource = null;
        this.lastAttacker = null;
        this.lastColor = 0;
        this.lastOutlineColor = 0;
        this.lastBig = false;
        this.lastCritical = false;
        this.age = 0;
        this.lastX = 0;
        this.lastY = 0;
        this.lastZ = 0;
        this.lastEntityId = -1;
    }

    public boolean isEmpty() {
        return totalDamage <= 0;
    }
}
