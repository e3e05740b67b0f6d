/*
 * Draws one damage number that drifts straight up from an entity for at most 40 ticks and fades
 * out over its last ten. The constructor formats the damage and places the spawn point a little
 * toward the camera. followEntity moves the horizontal anchor. tick advances position, alpha and
 * age once per game tick, saving the previous values first. getRenderData and renderHud blend
 * previous and current values by partialTick. Scale is fixed at construction, so only position and
 * alpha change while the number is alive.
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

public class FloatingStyle implements IDamageNumberRenderer {

    private static final Minecraft MC = Minecraft.m_91087_();

    private static final int LIFETIME = 40;
    private static final double RISE_SPEED = 0.035D;
    private static final float BASE_SCALE = 0.032F;
    private static final float BIG_SCALE = 0.042F;

    private static final double BASE_VERTICAL_OFFSET = 0.00D;

    private final int entityId;

    /**
     * Anchor that x and z ease toward each tick; baseY only sets the starting height.
     */
    private double baseX;
    private double baseY;
    private double baseZ;

    /**
     * Previous tick's values, blended with the current ones by partialTick when drawing.
     */
    private double prevX;
    private double prevY;
    private double prevZ;

    private double x;
    private double y;
    private double z;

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

    public FloatingStyle(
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
        // Negative damage is clamped to zero before formatting, so the text never shows a negative
        // amount.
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

        this.x = this.baseX;
        this.y = this.baseY;
        this.z = this.baseZ;

        this.prevX = this.x;
        this.prevY = this.y;
        this.prevZ = this.z;

        this.age = 0;
        this.dead = false;

        // Big or critical hits use 0.042 instead of 0.032. The scale never changes afterwards, so
        // prevScale equals scale for the whole life.
        this.scale = (!big && !critical) ? BASE_SCALE : BIG_SCALE;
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

        // Only X and Z of the new anchor are kept. tick eases toward them, so a moving entity
        // pulls the number sideways without resetting its climb.
        Vec3 target = buildSpawnPosition(entity.m_20185_(), entity.m_20188_(), entity.m_20189_());
        this.baseX = target.f_82479_;
        this.baseZ = target.f_82481_;
        // Kita abaikan tinggi entitas (Y) agar angka melayang lurus ke atas.
    }

    @Override
    public void expireSoon() {
        this.dead = true;
    }

    @Override
    public void tick() {
        // Current values must be copied to prev before they change, because getRenderData blends
        // prev and current by partialTick. Doing this after the update would make the
        // interpolation jump.
        prevX = x;
        prevY = y;
        prevZ = z;
        prevScale = scale;
        prevAlpha = alpha;

        double lerpFactor = 0.45D;
        // Each tick closes 45% of the gap to the anchor, so a 1 block offset shrinks to 0.55, then
        // 0.3025 blocks. Y rises a flat 0.035 per tick, about 1.4 blocks over all 40 ticks.
        x = Mth.m_14139_(lerpFactor, x, baseX);
        z = Mth.m_14139_(lerpFactor, z, baseZ);
        y += RISE_SPEED;

        // The fade covers the last ten ticks: age 31 gives alpha 229 and age 39 gives 25. The
        // age++ that follows reaches 40 and marks the number dead before alpha hits zero.
        if (age > 30) {
            float fadeT = (age - 30) / 10.0F;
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
        // HUD scale is relative to BASE_SCALE. Normal hits draw at the screen point's own scale;
        // big or critical ones draw at 0.042 / 0.032, about 1.31 times it.
        float finalScale = screenPoint.scale() * (renderScale / BASE_SCALE);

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
     * Moves the point half a block toward the camera. Without a game renderer it returns the point
     * unchanged. It also does so when the camera is within 0.01 blocks (squared length under
     * 0.0001), where normalising the direction would be unstable.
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
}
