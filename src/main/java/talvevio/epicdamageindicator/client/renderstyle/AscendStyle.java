/*
 * Draws one damage number that spawns pulled toward the camera, climbs steadily, shrinks and fades
 * out over a fixed 18-tick life. The constructor fixes the text and starting pose. Each call to
 * tick advances the motion by one game tick and first saves the previous position, scale and
 * alpha. getRenderData and renderHud blend those saved values with the current ones by the partial
 * tick, so frames between ticks move smoothly. followEntity may move the horizontal anchor between
 * ticks; tick eases x and z toward it while y keeps rising on its own.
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

public class AscendStyle implements IDamageNumberRenderer {

    private static final Minecraft MC = Minecraft.m_91087_();

    /**
     * Life in ticks: tick increments age after each update and marks the number dead once age
     * reaches this, so tick processes ages 0 to 17.
     */
    private static final int LIFETIME = 18;
    /**
     * Blocks added to y on every tick, so the number climbs about 0.81 blocks over its life.
     */
    private static final double RISE_SPEED = 0.045D;

    private static final float BASE_SCALE = 0.032F;
    /**
     * Starting scale for big or critical hits; renderHud divides by BASE_SCALE, so this draws at
     * 1.25 times the normal size.
     */
    private static final float BIG_SCALE = 0.040F;
    private static final float END_SCALE = 0.008F;

    private static final double BASE_VERTICAL_OFFSET = 0.0D;

    private final int entityId;

    private double baseX;
    private double baseY;
    private double baseZ;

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

    public AscendStyle(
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
        // A negative amount is clamped to zero before formatting.
        this.totalDamageTenths = Math.max(0, damageTenths);
        this.text = ModCommonEvents.formatTenths(this.totalDamageTenths);
        this.color = color;
        this.outlineColor = outlineColor;
        this.big = big;
        this.critical = critical;

        Vec3 spawn = this.buildSpawnPosition(x, y, z);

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

        this.scale = big || critical ? BIG_SCALE : BASE_SCALE;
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

    /**
     * Moves only the horizontal base; baseY is left alone, so the climb that tick builds up is not
     * reset by the entity's height. Does nothing once the number is dead.
     */
    public void followEntity(Entity entity) {
        if (entity == null || this.dead) {
            return;
        }

        Vec3 target = this.buildSpawnPosition(
                entity.m_20185_(),
                entity.m_20188_(),
                entity.m_20189_()
        );

        this.baseX = target.f_82479_;
        this.baseZ = target.f_82481_;
    }

    @Override
    public void expireSoon() {
        // Ends the number at once rather than fading it, so getRenderData returns null from then
        // on.
        this.dead = true;
    }

    @Override
    public void tick() {
        // Saving the previous state before any update lets getRenderData and renderHud interpolate
        // between two consecutive ticks.
        this.prevX = this.x;
        this.prevY = this.y;
        this.prevZ = this.z;
        this.prevScale = this.scale;
        this.prevAlpha = this.alpha;

        this.y += RISE_SPEED;

        double lerpFactor = 0.45D;
        // Each tick closes 45% of the remaining gap to the base, so a retarget from followEntity
        // is reached within a few ticks instead of snapping.
        this.x = Mth.m_14139_(lerpFactor, this.x, this.baseX);
        this.z = Mth.m_14139_(lerpFactor, this.z, this.baseZ);

        // The target scale falls linearly from the start scale to END_SCALE over the life, and the
        // actual scale chases it at 55% per tick; at age 9 the target is halfway, 0.020 for a
        // normal hit.
        float lifeT = this.age / (float) LIFETIME;
        float startScale = this.big || this.critical ? BIG_SCALE : BASE_SCALE;
        float targetScale = Mth.m_14179_(lifeT, startScale, END_SCALE);

        this.scale = Mth.m_14179_(0.55F, this.scale, targetScale);

        // Alpha stays full through age 10, then fades quadratically: at age 14 fadeT is (4/8)^2 =
        // 0.25, giving 191, and at age 17 it is about 0.77, giving 59.
        if (this.age > 10) {
            float fadeT = (this.age - 10) / 8.0F;
            fadeT *= fadeT;
            this.alpha = (int) (255.0F * (1.0F - fadeT));
        } else {
            this.alpha = 255;
        }

        // The lifetime check comes after the increment, so the tick that begins at age 17 is the
        // last one.
        this.age++;

        if (this.age >= LIFETIME || this.alpha <= 0) {
            this.markDead();
        }
    }

    @Override
    public DamageNumberRenderData getRenderData(float partialTick) {
        if (this.dead || this.text.isEmpty()) {
            return null;
        }

        // partialTick runs from 0 to 1 between ticks and blends the previous value with the
        // current one.
        double renderX = Mth.m_14139_(partialTick, this.prevX, this.x);
        double renderY = Mth.m_14139_(partialTick, this.prevY, this.y);
        double renderZ = Mth.m_14139_(partialTick, this.prevZ, this.z);

        int renderAlpha = Mth.m_269140_(partialTick, this.prevAlpha, this.alpha);
        float renderScale = Mth.m_14179_(partialTick, this.prevScale, this.scale);

        // Also hides the number on any frame whose blended alpha has reached zero.
        if (renderAlpha <= 0) {
            return null;
        }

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
        int currentAlpha = Mth.m_269140_(partialTick, this.prevAlpha, this.alpha);

        if (currentAlpha <= 0 || this.text.isEmpty()) {
            return;
        }

        float renderScale = Mth.m_14179_(partialTick, this.prevScale, this.scale);
        // The style scale is taken relative to BASE_SCALE, so a normal hit draws at the screen
        // point's own scale.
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

    // Pulls the spawn point half a block toward the camera so it is not hidden inside the entity.
    private Vec3 buildSpawnPosition(double x, double y, double z) {
        Vec3 center = new Vec3(x, y + BASE_VERTICAL_OFFSET, z);

        // With no game renderer there is no camera to face, so the unshifted point is returned.
        if (MC.f_91063_ == null) {
            return center;
        }

        Vec3 cameraPosition = MC.f_91063_.m_109153_().m_90583_();
        Vec3 toCamera = cameraPosition.m_82546_(center);

        // A camera sitting on the point gives no direction to normalize, so the center is used as
        // it is.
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
        return this.dead;
    }
}
