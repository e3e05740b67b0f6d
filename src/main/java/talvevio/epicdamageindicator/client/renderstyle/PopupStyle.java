/*
 * Draws one damage number that appears at a random offset around an entity, swells and then
 * settles in size, and vanishes after 18 ticks. The constructor fixes the random offset once and
 * starts the number already at its target, so it does not slide in. followEntity re-anchors base
 * and target. tick eases position and scale toward their goals and runs the fade. getRenderData
 * and renderHud blend the previous and current values that tick saves before each update.
 */
package talvevio.epicdamageindicator.client.renderstyle;

import talvevio.epicdamageindicator.client.engine.DamageNumberRenderData;
import talvevio.epicdamageindicator.client.engine.IDamageNumberRenderer;
import talvevio.epicdamageindicator.client.render.DamageDigitsRenderer;
import talvevio.epicdamageindicator.client.render.ScreenPoint;
import talvevio.epicdamageindicator.event.ModCommonEvents;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

public class PopupStyle implements IDamageNumberRenderer {

    private static final Minecraft MC = Minecraft.m_91087_();

    /**
     * Life is split at GROW_END_TICK: ages 0 to 8 grow toward PEAK_SCALE, and later ages shrink
     * toward END_SCALE.
     */
    private static final int LIFETIME = 18;
    private static final int GROW_END_TICK = 8;

    private static final float START_SCALE = 0.012F;
    private static final float PEAK_SCALE = 0.038F;
    private static final float END_SCALE = 0.024F;

    private static final double BASE_VERTICAL_OFFSET = 0.00D;
    private static final double RANDOM_OFFSET_RANGE_XZ = 0.35D;
    private static final double RANDOM_OFFSET_RANGE_Y = 0.25D;

    private final int entityId;

    private double baseX;
    private double baseY;
    private double baseZ;

    /**
     * Fixed for the life of the number, so its place around the entity stays the same while the
     * anchor follows it.
     */
    private final double randomOffsetX;
    private final double randomOffsetY;
    private final double randomOffsetZ;

    private double prevX;
    private double prevY;
    private double prevZ;

    private double x;
    private double y;
    private double z;

    /**
     * Target is the base plus the fixed random offset; x, y and z ease toward it every tick.
     */
    private double targetX;
    private double targetY;
    private double targetZ;

    private boolean dead;
    private int age;

    private final int totalDamageTenths;
    private final String text;
    private final int color;
    private final int outlineColor;
    private final boolean big;
    private final boolean critical;

    private float scale;
    private float prevScale;

    private int alpha;
    private int prevAlpha;

    public PopupStyle(
            int entityId,
            int damageTenths,
            double x,
            double y,
            double z,
            int color,
            int outlineColor,
            boolean big,
            boolean critical
    ) {
        this.entityId = entityId;
        this.totalDamageTenths = Math.max(0, damageTenths);
        this.text = ModCommonEvents.formatTenths(totalDamageTenths);
        this.color = color;
        this.outlineColor = outlineColor;
        this.big = big;
        this.critical = critical;

        Vec3 spawn = buildSpawnPosition(x, y, z);

        this.baseX = spawn.f_82479_;
        this.baseY = spawn.f_82480_;
        this.baseZ = spawn.f_82481_;

        // (random - 0.5) * range * 2 spans from -range to just under +range: up to 0.35 blocks on
        // X and Z and 0.25 on Y. For example, random 0.9 gives 0.4 * 0.35 * 2 = 0.28.
        this.randomOffsetX = ((Math.random() - 0.5D) * RANDOM_OFFSET_RANGE_XZ) * 2.0D;
        this.randomOffsetY = ((Math.random() - 0.5D) * RANDOM_OFFSET_RANGE_Y) * 2.0D;
        this.randomOffsetZ = ((Math.random() - 0.5D) * RANDOM_OFFSET_RANGE_XZ) * 2.0D;

        this.targetX = baseX + randomOffsetX;
        this.targetY = baseY + randomOffsetY;
        this.targetZ = baseZ + randomOffsetZ;

        // Starting at the target rather than the base means the tick lerp only moves the number
        // when followEntity shifts the target.
        this.x = targetX;
        this.y = targetY;
        this.z = targetZ;

        this.prevX = this.x;
        this.prevY = this.y;
        this.prevZ = this.z;

        this.age = 0;
        this.dead = false;

        // Starts at the smallest size; tick grows it toward PEAK_SCALE over the first eight ticks.
        this.scale = START_SCALE;
        this.prevScale = this.scale;

        this.alpha = 255;
        this.prevAlpha = this.alpha;
    }

    public int getEntityId() {
        return entityId;
    }

    public boolean isCritical() {
        return critical;
    }

    public void followEntity(Entity entity) {
        if (entity == null || dead) {
            return;
        }

        Vec3 target = buildSpawnPosition(entity.m_20185_(), entity.m_20188_(), entity.m_20189_());

        // Sinkronkan ikatan ke entitas agar angka ikut berjalan mengikuti Boss/Mob
        this.baseX = target.f_82479_;
        this.baseY = target.f_82480_;
        this.baseZ = target.f_82481_;
        // The stored offset is reapplied to the new anchor, so the number keeps its position
        // relative to the entity instead of re-rolling.
        this.targetX = baseX + randomOffsetX;
        this.targetY = baseY + randomOffsetY;
        this.targetZ = baseZ + randomOffsetZ;
    }

    @Override
    public void expireSoon() {
        this.dead = true;
    }

    @Override
    public void tick() {
        prevX = x;
        prevY = y;
        prevZ = z;
        prevScale = scale;
        prevAlpha = alpha;

        double lerpFactor = 0.45D;
        // All three axes close 45% of the gap per tick. After a sudden 1 block move of the entity,
        // the number lags by 0.55, then 0.30 blocks.
        x = Mth.m_14139_(lerpFactor, x, targetX);
        y = Mth.m_14139_(lerpFactor, y, targetY);
        z = Mth.m_14139_(lerpFactor, z, targetZ);

        float targetScale;
        // Math.min holds growT at 1 after the grow phase, and easeOutCubic front-loads the growth.
        // Age 4 gives growT 0.5, eased to 0.875, for a target of 0.012 + 0.875 * 0.026 = 0.03475.
        float growT = Math.min(age, GROW_END_TICK) / (float) GROW_END_TICK;

        if (age <= GROW_END_TICK) {
            targetScale = Mth.m_14179_(easeOutCubic(growT), START_SCALE, PEAK_SCALE);
        } else {
            // shrinkT runs from 0.1 at age 9 to 0.9 at age 17, the last tick. The eased target
            // therefore gets within 0.1% of END_SCALE but does not reach it.
            float shrinkT = (age - GROW_END_TICK) / (float) (LIFETIME - GROW_END_TICK);
            targetScale = Mth.m_14179_(easeOutCubic(shrinkT), PEAK_SCALE, END_SCALE);
        }

        // The stored scale moves only 45% toward targetScale each tick, which smooths the turn
        // from growing to shrinking after age 8.
        scale = Mth.m_14179_(0.45F, scale, targetScale);

        // The fade starts after age 10 and runs over eight steps: age 11 gives alpha 223 and age
        // 17 gives 31. The next age++ reaches 18 and marks the number dead.
        if (age > 10) {
            float fadeT = (age - 10) / 8.0F;
            alpha = (int)(255.0F * (1.0F - fadeT));
        } else {
            alpha = 255;
        }

        age++;
        if (age >= LIFETIME || alpha <= 0) {
            markDead();
        }
    }

    @Override
    public DamageNumberRenderData getRenderData(float partialTick) {
        // Returns null when there is nothing to draw: dead, empty text, or a blended alpha of
        // zero.
        if (dead || text.isEmpty()) {
            return null;
        }

        double renderX = Mth.m_14139_(partialTick, prevX, x);
        double renderY = Mth.m_14139_(partialTick, prevY, y);
        double renderZ = Mth.m_14139_(partialTick, prevZ, z);

        int renderAlpha = Mth.m_269140_(partialTick, prevAlpha, alpha);
        float renderScale = Mth.m_14179_(partialTick, prevScale, scale);

        if (renderAlpha <= 0) {
            return null;
        }

        return new DamageNumberRenderData(
                new Vec3(renderX, renderY, renderZ),
                text,
                color,
                renderAlpha,
                renderScale,
                big,
                critical
        );
    }

    @Override
    public void renderHud(GuiGraphics guiGraphics, ScreenPoint screenPoint, float partialTick) {
        int currentAlpha = Mth.m_269140_(partialTick, prevAlpha, alpha);

        if (currentAlpha <= 0 || text.isEmpty()) {
            return;
        }

        float renderScale = Mth.m_14179_(partialTick, prevScale, scale);
        // Scale is passed to the HUD renderer relative to 0.032, so a peak of 0.038 draws at about
        // 1.19 times the screen point's scale.
        float finalScale = screenPoint.scale() * (renderScale / 0.032F);

        DamageDigitsRenderer.renderDamageNumber(
                guiGraphics,
                screenPoint,
                text,
                color,
                finalScale,
                currentAlpha
        );
    }

    /**
     * Same camera pull as in FloatingStyle: half a block toward the camera. It returns the raw
     * point when there is no game renderer or the camera is within 0.01 blocks.
     */
    private Vec3 buildSpawnPosition(double x, double y, double z) {
        Vec3 center = new Vec3(x, y + BASE_VERTICAL_OFFSET, z);

        if (MC.f_91063_ == null) {
            return center;
        }

        Vec3 cameraPosition = MC.f_91063_.m_109153_().m_90583_();
        Vec3 toCamera = cameraPosition.m_82546_(center);

        if (toCamera.m_82556_() < 0.0001D) {
            return center;
        }

        return center.m_82549_(toCamera.m_82541_().m_82490_(0.50D));
    }

    public void markDead() {
        this.dead = true;
    }

    @Override
    public boolean isDead() {
        return dead;
    }

    /**
     * Maps 0..1 onto 0..1 with a fast start and a slow finish; for example, 0.5 gives 1 - 0.125 =
     * 0.875.
     */
    private float easeOutCubic(float t) {
        return 1.0F - (float) Math.pow(1.0F - t, 3.0D);
    }
}
