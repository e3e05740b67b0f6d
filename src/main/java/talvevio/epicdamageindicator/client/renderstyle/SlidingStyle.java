/*
 * Animates one floating damage number: it spawns a little toward the camera from a hit position,
 * slides briefly in a random horizontal direction while rising, then shrinks and fades over 18
 * ticks. tick advances the state once per game tick and first keeps the previous position, scale
 * and alpha, so getRenderData and renderHud can blend the last two ticks by partialTick.
 * followEntity may be called between ticks to move the horizontal anchor with the entity. Once
 * dead is set, by the lifetime check, expireSoon or markDead, getRenderData returns null and
 * followEntity does nothing.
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

public class SlidingStyle implements IDamageNumberRenderer {

    private static final Minecraft MC = Minecraft.m_91087_();

    /**
     * Lifetime in ticks. The last update that runs before death is at age 17, because age is
     * incremented before the check.
     */
    private static final int LIFETIME = 18;

    private static final double SLIDE_SPEED_XZ = 0.045;
    private static final double RISE_SPEED = 0.015;

    /**
     * BASE_SCALE is also the reference size in renderHud, so a big or critical number draws 0.040
     * / 0.032 = 1.25 times the screen point's scale.
     */
    private static final float BASE_SCALE = 0.032f;
    private static final float BIG_SCALE = 0.040f;
    private static final float END_SCALE = 0.008f;

    private static final double BASE_VERTICAL_OFFSET = 0.0;

    private final int entityId;

    /**
     * Anchor that x and z are pulled back toward each tick. followEntity refreshes only baseX and
     * baseZ, so baseY keeps the spawn height.
     */
    private double baseX;
    private double baseY;
    private double baseZ;

    private double prevX;
    private double prevY;
    private double prevZ;

    private double x;
    private double y;
    private double z;

    /**
     * Horizontal unit vector, picked once in the constructor.
     */
    private double slideDirX;
    private double slideDirZ;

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

    public SlidingStyle(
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
        // Negative damage is clamped to zero before the text is formatted.
        this.totalDamageTenths = Math.max(0, damageTenths);
        this.text = ModCommonEvents.formatTenths(this.totalDamageTenths);
        this.color = color;
        this.outlineColor = outlineColor;
        this.big = big;
        this.critical = critical;

        Vec3 spawn = buildSpawnPosition(x, y, z);
        this.baseX = spawn.f_82479_;
        this.baseY = spawn.f_82480_;
        this.baseZ = spawn.f_82481_;

        this.x = this.baseX;
        this.y = this.baseY;
        this.z = this.baseZ;

        this.prevX = this.x;
        this.prevY = this.y;
        this.prevZ = this.z;

        // A uniformly random angle gives a unit (cos, sin) direction, so every number slides the
        // same distance, each in its own direction.
        double angle = Math.random() * Math.PI * 2.0;
        this.slideDirX = Math.cos(angle);
        this.slideDirZ = Math.sin(angle);

        this.age = 0;
        this.dead = false;

        this.scale = (!this.big && !this.critical) ? BASE_SCALE : BIG_SCALE;
        this.prevScale = this.scale;

        this.alpha = 255;
        this.prevAlpha = this.alpha;
    }

    public int getEntityId() {
        return this.entityId;
    }

    public boolean isCritical() {
        return this.critical;
    }

    public void followEntity(Entity entity) {
        if (entity == null || this.dead) return;

        // Only the horizontal anchor follows the entity, so the vertical rise stays independent of
        // entity movement.
        Vec3 spawn = buildSpawnPosition(entity.m_20185_(), entity.m_20188_(), entity.m_20189_());
        this.baseX = spawn.f_82479_;
        this.baseZ = spawn.f_82481_;
    }

    @Override
    public void expireSoon() {
        this.dead = true;
    }

    @Override
    public void tick() {
        this.prevX = this.x;
        this.prevY = this.y;
        this.prevZ = this.z;

        this.prevScale = this.scale;
        this.prevAlpha = this.alpha;

        // Stepping outward and then closing 25% of the gap to the anchor keeps the offset from
        // growing. Each tick the offset becomes (offset + 0.045) * 0.75, which settles at 0.135
        // blocks.
        this.x += this.slideDirX * SLIDE_SPEED_XZ;
        this.z += this.slideDirZ * SLIDE_SPEED_XZ;
        // y is never pulled back, so it climbs 0.015 per tick, about 0.27 blocks over the whole
        // lifetime.
        this.y += RISE_SPEED;

        double lerpFactor = 0.25;

        this.x = Mth.m_14139_(lerpFactor, this.x, this.baseX );
        this.z = Mth.m_14139_(lerpFactor, this.z, this.baseZ );

        // The target scale runs from the start size toward END_SCALE as age goes from 0 to
        // LIFETIME. The current scale then moves 55% of the way to that target, so it trails
        // slightly behind. At age 9 the target for a normal number is 0.020.
        float lifeT = this.age / (float) LIFETIME;

        float startScale = (!this.big && !this.critical) ? BASE_SCALE : BIG_SCALE;
        float targetScale = Mth.m_14179_(lifeT, startScale, END_SCALE);

        this.scale = Mth.m_14179_(0.55f, this.scale, targetScale);

        // Quadratic fade after age 10. At age 14, fadeT is 0.5 squared = 0.25, giving alpha 191.
        // At age 17 alpha is 59, and then the age limit ends the number.
        if (this.age > 10) {
            float fadeT = (this.age - 10) / 8.0f;
            fadeT = fadeT * fadeT;
            this.alpha = (int) (255.0f * (1.0f - fadeT));
        } else {
            this.alpha = 255;
        }

        this.age++;

        if (this.age >= LIFETIME || this.alpha <= 0) {
            markDead();
        }
    }

    @Override
    public DamageNumberRenderData getRenderData(float partialTick) {
        // Null means nothing to draw: the number is dead, the text is empty, or the blended alpha
        // has reached zero.
        if (this.dead || this.text.isEmpty()) return null;

        double renderX = Mth.m_14139_(partialTick, this.prevX, this.x );
        double renderY = Mth.m_14139_(partialTick, this.prevY, this.y );
        double renderZ = Mth.m_14139_(partialTick, this.prevZ, this.z );

        int renderAlpha = Mth.m_269140_(partialTick, this.prevAlpha, this.alpha );
        float renderScale = Mth.m_14179_(partialTick, this.prevScale, this.scale );

        if (renderAlpha <= 0) return null;

        return new DamageNumberRenderData(
                new Vec3(renderX, renderY, renderZ),
                this.text,
                this.color,
                renderAlpha,
                renderScale,
                this.big,
                this.critical
        );
    }

    @Override
    public void renderHud(GuiGraphics guiGraphics, ScreenPoint screenPoint, float partialTick) {
        int currentAlpha = Mth.m_269140_(partialTick, this.prevAlpha, this.alpha );

        if (currentAlpha <= 0 || this.text.isEmpty()) return;

        float renderScale = Mth.m_14179_(partialTick, this.prevScale, this.scale );
        float finalScale = screenPoint.scale() * (renderScale / BASE_SCALE);

        DamageDigitsRenderer.renderDamageNumber(
                guiGraphics,
                screenPoint,
                this.text,
                this.color,
                finalScale,
                currentAlpha
        );
    }

    /**
     * Moves the point 0.25 blocks along the line to the camera so the number sits in front of the
     * hit position. If MC.f_91063_ is null, or the camera is within 0.01 blocks (squared distance
     * under 0.0001) so that no direction exists, the point is returned unchanged.
     */
    private Vec3 buildSpawnPosition(double x, double y, double z) {
        Vec3 center = new Vec3(x, y + BASE_VERTICAL_OFFSET, z );

        if (MC.f_91063_ == null) return center;

        Vec3 cameraPosition = MC.f_91063_.m_109153_().m_90583_();
        Vec3 toCamera = cameraPosition.m_82546_(center);

        if (toCamera.m_82556_() < 0.0001) return center;

        return center.m_82549_(toCamera.m_82541_().m_82490_(0.25));
    }

    public void markDead() {
        this.dead = true;
    }

    @Override
    public boolean isDead() {
        return this.dead;
    }
}
