/*
 * Draws one text label that climbs above an entity with rising speed, fades near the top of its
 * climb, and plays a bounce in size as it appears. Unlike the other styles, it takes preformatted
 * text and keeps only the RGB part of its colours. tick advances speed, height, horizontal easing
 * toward the followed entity, alpha and age. Scale is a pure function of age through computeScale,
 * so getRenderData and renderHud interpolate age and recompute the scale. expireSoon only requests
 * a fade, which the next tick turns into death.
 */
package talvevio.epicdamageindicator.client.renderstyle;

import talvevio.epicdamageindicator.client.engine.DamageNumberRenderData;
import talvevio.epicdamageindicator.client.engine.IDamageNumberRenderer;
import talvevio.epicdamageindicator.client.render.DamageDigitsRenderer;
import talvevio.epicdamageindicator.client.render.ScreenPoint;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

public class RiseStyle implements IDamageNumberRenderer {

    private static final Minecraft MC = Minecraft.m_91087_();

    // The climb covers MAX_TRAVEL in 22 ticks, fading over the last few, so the age limit waits
    // for it.
    private static final int MAX_AGE = 22;
    private static final double MAX_TRAVEL = 0.85D;
    private static final double BASE_SPEED = 0.022D;
    private static final double ACCELERATION = 0.002D;
    private static final double MAX_SPEED = 0.045D;
    private static final double BASE_VERTICAL_OFFSET = 0.00D;
    private static final double LERP_FACTOR = 0.35D;

    // Konfigurasi Skala Animasi Lompatan (Bounce)
    // ── Non-kritikal: melambung luas (120% huge) tim (8%) + mantap (40%) ──
    private static final float NORMAL_HUGE_FACTOR   = 1.20F;   // 1.2x  — melambung luas
    private static final float NORMAL_TINY_FACTOR   = 0.08F;   // 0.08x — mengerut sampai "tim" yang sangat kecil
    private static final float NORMAL_NORMAL_FACTOR = 0.40F;   // 0.4x  — ukuran mantap/final

    // ── Critic: lebih bombastis ──
    private static final float CRIT_HUGE_FACTOR   = 1.70F;
    private static final float CRIT_TINY_FACTOR   = 0.18F;
    private static final float CRIT_NORMAL_FACTOR = 0.54F;

    // Durasi animasi skala (dalam tick)
    private static final float SCALE_ANIMATION_DURATION = 8.5F;
    // Akhir fase huge (ballooning luas), sebagai fraksi dari progres animasi
    private static final float HUGE_PHASE_END = 0.34F;
    private static final float EASE_OUT_BACK_C1 = 1.70158F; // Standar efek overshoot nilai c1 untuk OutBack

    private final String text;
    private final int color;
    private final int outlineColor;
    private final boolean big;
    private final boolean critical;

    private double prevX;
    private double prevY;
    private double prevZ;

    private double x;
    private double y;
    private double z;

    private double targetX;
    private double targetZ;

    private double verticalSpeed;
    /**
     * travelled counts blocks climbed and caps the climb at MAX_TRAVEL; prevAge lets the scale
     * curve be sampled between ticks.
     */
    private double travelled;
    private int age;
    private int prevAge;

    private int alpha;
    private int prevAlpha;

    private float scale;
    private float prevScale;

    private boolean dead;
    /**
     * Set by expireSoon; the next tick forces alpha to zero and marks the number dead.
     */
    private boolean fading;

    public RiseStyle(double x, double y, double z, String text, int color, int outlineColor, boolean big, boolean critical) {
        this.text = text;
        // Masking with 0xFFFFFF keeps only RGB. Any alpha bits in the argument are dropped, so
        // transparency comes only from the alpha field.
        this.color = color & 0xFFFFFF;
        this.outlineColor = outlineColor & 0xFFFFFF;
        this.big = big;
        this.critical = critical;

        Vec3 spawn = buildSpawnPosition(x, y, z);
        this.x = spawn.f_82479_;
        this.y = spawn.f_82480_;
        this.z = spawn.f_82481_;

        this.prevX = this.x;
        this.prevY = this.y;
        this.prevZ = this.z;

        this.targetX = this.x;
        this.targetZ = this.z;
        this.verticalSpeed = BASE_SPEED;
        this.travelled = 0.0D;
        this.alpha = 255;
        this.prevAlpha = 255;
        this.age = 0;
        this.prevAge = 0;

        // Big or critical numbers use a 0.034 base instead of 0.028. tick and both render methods
        // repeat this same choice, so changing it in one place alone would make them disagree.
        float baseScale = (!big && !critical ? 0.028F : 0.034F);
        this.scale = baseScale;
        this.prevScale = this.scale;
    }

    @Override
    public void expireSoon() {
        // Does not end the number itself. It sets fading, so the next tick drives alpha to zero
        // and then marks the number dead.
        this.fading = true;
    }

    public void followEntity(Entity entity) {
        if (entity == null || dead) {
            return;
        }

        // Only X and Z become the new target; height is left to the climb in tick.
        Vec3 target = buildSpawnPosition(entity.m_20185_(), entity.m_20188_(), entity.m_20189_());
        this.targetX = target.f_82479_;
        this.targetZ = target.f_82481_;
    }

    @Override
    public void tick() {
        prevX = x;
        prevY = y;
        prevZ = z;
        prevAlpha = alpha;
        prevScale = scale;
        prevAge = age;

        // Speed grows by 0.002 before each move and caps at 0.045 from the twelfth tick, giving
        // moves of 0.024, 0.026 and so on up to 0.044, then 0.045.
        verticalSpeed = Math.min(verticalSpeed + ACCELERATION, MAX_SPEED);

        // The move is clamped to the distance left, so the climb stops exactly at MAX_TRAVEL.
        // After 21 ticks 0.824 blocks are done, and the 22nd tick moves only 0.026.
        double movement = Math.min(verticalSpeed, MAX_TRAVEL - travelled);
        if (movement > 0.0D) {
            y += movement;
            travelled += movement;
        }

        x = Mth.m_14139_(LERP_FACTOR, x, targetX);
        z = Mth.m_14139_(LERP_FACTOR, z, targetZ);

        // progress is the fraction of the climb done. Fading begins at 0.78, about 0.663 blocks,
        // which is first passed on tick 18 with 0.689 climbed; that gives a fade of 0.14 and alpha
        // 219.
        float progress = Mth.m_14036_((float) travelled / (float) MAX_TRAVEL, 0.0F, 1.0F);

        if (fading || progress >= 0.78F) {
            float fadeProgress = fading ? 1.0F : Mth.m_14036_((progress - 0.78F) / 0.22F, 0.0F, 1.0F);
            alpha = Math.max(0, (int) (255.0F * (1.0F - fadeProgress)));
        } else {
            alpha = 255;
        }

        float baseScale = (!big && !critical ? 0.028F : 0.034F);
        scale = computeScale(age, baseScale);
        age++;

        // Any of three conditions ends the number: alpha reaching zero (including right after
        // expireSoon), the climb reaching MAX_TRAVEL, or age reaching 22.
        if (alpha <= 0 || travelled >= MAX_TRAVEL || age >= MAX_AGE) {
            markDead();
        }
    }

    @Override
    public DamageNumberRenderData getRenderData(float partialTick) {
        if (dead || text.isEmpty()) {
            return null;
        }

        double renderX = Mth.m_14139_(partialTick, prevX, x);
        double renderY = Mth.m_14139_(partialTick, prevY, y);
        double renderZ = Mth.m_14139_(partialTick, prevZ, z);
        int renderAlpha = Mth.m_269140_(partialTick, prevAlpha, alpha);
        // Age is interpolated and the scale recomputed from it, so the fast bounce curve is
        // sampled smoothly between ticks instead of as straight steps between tick values.
        float renderAge = Mth.m_14179_(partialTick, prevAge, age);
        float baseScale = (!big && !critical ? 0.028F : 0.034F);
        float renderScale = computeScale(renderAge, baseScale);
        if (renderAlpha <= 0 || renderScale <= 0.0F) {
            return null;
        }

        return new DamageNumberRenderData(new Vec3(renderX, renderY, renderZ), text, color, renderAlpha, renderScale, big, critical);
    }

    @Override
    public void renderHud(GuiGraphics guiGraphics, ScreenPoint screenPoint, float partialTick) {
        int renderAlpha = Mth.m_269140_(partialTick, prevAlpha, alpha);
        if (renderAlpha <= 0 || text.isEmpty()) {
            return;
        }

        float renderAge = Mth.m_14179_(partialTick, prevAge, age);
        float baseScale = (!big && !critical ? 0.028F : 0.034F);
        float renderScale = computeScale(renderAge, baseScale);
        // Dividing by the base scale turns the curve into a plain multiplier of the screen point's
        // scale: 1.2 at age 0 for a normal hit, and 0.4 once it has settled.
        float finalScale = screenPoint.scale() * (renderScale / baseScale);
        DamageDigitsRenderer.renderDamageNumber(guiGraphics, screenPoint, text, color, finalScale, renderAlpha);
    }

    /**
     * Two phases over 8.5 ticks of age. Until progress 0.34 (about age 2.9), the factor falls
     * linearly from huge to tiny. After that, easeOutBack lifts it from tiny to the settled
     * factor, overshooting slightly on the way. For a normal hit at base 0.028, this gives 0.0336
     * at age 0, 0.00224 at the phase switch and 0.0112 from age 8.5 on.
     */
    private float computeScale(float renderAge, float baseScale) {
        // Seleksi faktor sesuai tipe serangan
        float hugeFactor   = critical ? CRIT_HUGE_FACTOR   : NORMAL_HUGE_FACTOR;
        float tinyFactor   = critical ? CRIT_TINY_FACTOR   : NORMAL_TINY_FACTOR;
        float normalFactor = critical ? CRIT_NORMAL_FACTOR : NORMAL_NORMAL_FACTOR;

        float ageFloat = renderAge;
        // Negative ages count as zero, and clamping progress at 1 holds the settled factor once
        // the animation is over.
        if (ageFloat < 0.0F) ageFloat = 0.0F;
        float progress = Mth.m_14036_(ageFloat / SCALE_ANIMATION_DURATION, 0.0F, 1.0F);

        if (progress < HUGE_PHASE_END) {
            float phaseProgress = progress / HUGE_PHASE_END;
            return baseScale * Mth.m_14179_(phaseProgress, hugeFactor, tinyFactor);
        }

        float phaseProgress = (progress - HUGE_PHASE_END) / (1.0F - HUGE_PHASE_END);
        return baseScale * Mth.m_14179_(easeOutBack(phaseProgress), tinyFactor, normalFactor);
    }

    /**
     * Returns 0 at t = 0 and 1 at t = 1, but rises above 1 in between (about 1.10 at t = 0.6).
     * This produces the brief overshoot past the settled size.
     */
    private float easeOutBack(float t) {
        float c1 = EASE_OUT_BACK_C1;
        float c3 = c1 + 1.0F;
        float x = t - 1.0F;
        return 1.0F + c3 * x * x * x + c1 * x * x;
    }

    /**
     * Same camera pull as the other styles, but 0.58 blocks instead of 0.5. It falls back to the
     * raw point without a game renderer or when the camera is within 0.01 blocks.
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

        return center.m_82549_(toCamera.m_82541_().m_82490_(0.58D));
    }

    public void markDead() {
        this.dead = true;
    }

    @Override
    public boolean isDead() {
        return dead;
    }
}
