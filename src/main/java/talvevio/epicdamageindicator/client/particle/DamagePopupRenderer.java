/*
 * Animates one short-lived damage popup: the constructor scatters it around a point in front of
 * the hit, tick moves it by a fixed random drift and steps alpha, and render works out scale each
 * frame from the blended age instead of storing it. The spawn point sits 1.22 below the given y
 * and about 0.58 toward the camera. From there it is offset in a plane spanned by the camera's
 * right vector and world up, either near one of eight anchor points or anywhere in a disk.
 * expireSoon jumps the age into the fade, and isDead tells the owner when the instance can be
 * dropped.
 */
package talvevio.epicdamageindicator.client.particle;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;
import org.joml.Vector3f;

public class DamagePopupRenderer implements IDamageNumberRenderer {

    /**
     * The tick that starts at age 26 marks the popup dead, so it lives 27 ticks.
     */
    private static final int MAX_AGE = 26;
    private static final Minecraft mc = Minecraft.m_91087_();

    /**
     * In plane units: x is along the camera's right vector and y is along world up.
     */
    private static final Vec3[] LOCAL_ANCHORS = new Vec3[]{
            new Vec3(0.0D, 0.48D, 0.0D),
            new Vec3(-0.42D, 0.30D, 0.0D),
            new Vec3(0.42D, 0.30D, 0.0D),
            new Vec3(-0.30D, 0.02D, 0.0D),
            new Vec3(0.30D, 0.02D, 0.0D),
            new Vec3(0.0D, -0.14D, 0.0D),
            new Vec3(-0.18D, 0.18D, 0.0D),
            new Vec3(0.18D, 0.18D, 0.0D)
    };

    private double prevX;
    private double prevY;
    private double prevZ;

    private double x;
    private double y;
    private double z;

    private boolean dead;
    private int age;

    private final String text;
    private final int color;
    private final boolean big;

    private int alpha;
    private int prevAlpha;

    private int textWidth = -1;
    private boolean forcedExpire = false;

    /**
     * Fixed at construction; driftY is always positive, so the popup rises by up to 0.004 per
     * tick, about 0.1 over its life.
     */
    private final double driftX;
    private final double driftY;
    private final double driftZ;

    public DamagePopupRenderer(double x, double y, double z, String text, int color, boolean big) {
        this.text = text;
        // Low 24 bits only, so render can OR the alpha into the top byte.
        this.color = color & 0xFFFFFF;
        this.big = big;

        this.driftX = randomBetween(-0.005D, 0.005D);
        this.driftY = randomBetween(0.0005D, 0.004D);
        this.driftZ = randomBetween(-0.005D, 0.005D);

        Vec3 spawn = buildSpawnDisplacement(x, y, z);
        this.x = spawn.f_82479_;
        this.y = spawn.f_82480_;
        this.z = spawn.f_82481_;

        // Stops a render before the first tick from blending from the world origin.
        this.prevX = this.x;
        this.prevY = this.y;
        this.prevZ = this.z;

        this.alpha = 0;
        this.prevAlpha = 0;
    }

    private double randomBetween(double min, double max) {
        // Returns a value from min up to, but not including, max.
        return min + Math.random() * (max - min);
    }

    private Vec3 getCameraForward() {
        if (mc.f_91063_ == null) {
            return new Vec3(0.0D, 0.0D, 1.0D);
        }
        Vector3f look = mc.f_91063_.m_109153_().m_253058_();
        return new Vec3(look.x(), look.y(), look.z());
    }

    private Vec3 getCameraRight() {
        Vec3 look = getCameraForward();
        Vec3 up = new Vec3(0.0D, 1.0D, 0.0D);
        // Cross product of the look vector with world up; near zero when looking straight up or
        // down, so world X is the fallback.
        Vec3 right = look.m_82537_(up);

        if (right.m_82556_() < 1.0E-4D) {
            return new Vec3(1.0D, 0.0D, 0.0D);
        }

        return right.m_82541_();
    }

    private Vec3 getCameraUp() {
        // Uses world up rather than the camera's up, so vertical offsets stay vertical when the
        // camera pitches.
        return new Vec3(0.0D, 1.0D, 0.0D);
    }

    // Uniformly distributed point in a disk of the given radius
    private Vec3 pickRandomPointInsideDisk(double radius) {
        double angle = Math.random() * Math.PI * 2.0D;
        // The square root spreads points evenly over the area; a plain random distance would crowd
        // them toward the centre.
        double distance = radius * Math.sqrt(Math.random());

        double localX = Math.cos(angle) * distance;
        double localY = Math.sin(angle) * distance;

        return new Vec3(localX, localY, 0.0D);
    }

    private Vec3 pickAnchorPointWithJitter(double radius) {
        // Math.random() is below 1, so the index is always 0 to 7.
        Vec3 anchor = LOCAL_ANCHORS[(int) (Math.random() * LOCAL_ANCHORS.length)];
        // 0.30 × 1.02 = 0.306 of jitter around the chosen anchor.
        double jitterRadius = radius * 0.30D;
        Vec3 jitter = pickRandomPointInsideDisk(jitterRadius);
        return new Vec3(anchor.f_82479_ + jitter.f_82479_, anchor.f_82480_ + jitter.f_82480_, 0.0D);
    }

    private Vec3 pickLocalSpawnOffset(double radius) {
        // Picks an anchor 55% of the time and a disk point otherwise.
        if (Math.random() < 0.55D) {
            return pickAnchorPointWithJitter(radius);
        }
        return pickRandomPointInsideDisk(radius);
    }

    private Vec3 buildSpawnDisplacement(double x, double y, double z) {
        double loweredY = y - 1.22D;
        Vec3 center = new Vec3(x, loweredY, z);

        if (mc.f_91074_ == null || mc.f_91063_ == null) {
            Vec3 local = pickLocalSpawnOffset(1.02D);
            return center.m_82520_(local.f_82479_, local.f_82480_, 0.0D);
        }

        Vec3 camPos = mc.f_91063_.m_109153_().m_90583_();
        Vec3 toCamera = camPos.m_82546_(center);

        // The camera is within 0.01 of the centre, so the direction toward it has no usable
        // length.
        if (toCamera.m_82556_() < 1.0E-4D) {
            Vec3 local = pickLocalSpawnOffset(1.02D);
            return center.m_82520_(local.f_82479_, local.f_82480_, 0.0D);
        }

        // The push toward the camera is 0.50 to 0.66.
        Vec3 towardViewer = toCamera.m_82541_().m_82490_(0.58D + randomBetween(-0.08D, 0.08D));
        Vec3 right = getCameraRight();
        Vec3 up = getCameraUp();

        Vec3 local = pickLocalSpawnOffset(1.02D);
        return center.m_82549_(towardViewer)
                .m_82549_(right.m_82490_(local.f_82479_))
                .m_82549_(up.m_82490_(local.f_82480_));
    }

    @Override
    public void expireSoon() {
        this.forcedExpire = true;
    }

    @Override
    public void tick() {
        this.prevX = this.x;
        this.prevY = this.y;
        this.prevZ = this.z;
        this.prevAlpha = this.alpha;

        // A forced jump to age 22 gives lifeProgress ≈ 0.846 and alpha ≈ 140, and the popup dies
        // on the tick starting at 26.
        if (this.forcedExpire && this.age < (MAX_AGE - 4)) {
            this.age = MAX_AGE - 4;
        }

        float lifeProgress = Mth.m_14036_(this.age / (float) MAX_AGE, 0.0F, 1.0F);

        // Fade-in covers ages 0 to 2 with alpha 0, 98 and 196, and age 3 gives 255. Fade-out
        // starts at age 19 (alpha 245) and reaches 0 at age 26.
        if (lifeProgress <= 0.10F) {
            float t = Mth.m_14036_(lifeProgress / 0.10F, 0.0F, 1.0F);
            this.alpha = (int) (255.0F * t);
        } else if (lifeProgress >= 0.72F) {
            float t = Mth.m_14036_((lifeProgress - 0.72F) / 0.28F, 0.0F, 1.0F);
            this.alpha = (int) (255.0F * (1.0F - t));
        } else {
            this.alpha = 255;
        }

        this.x += this.driftX;
        this.y += this.driftY;
        this.z += this.driftZ;

        if (this.age++ >= MAX_AGE) {
            this.markDead();
        }
    }

    private float getRenderAge(float partialTick) {
        // Uses age - 1 because tick increments age after using it.
        return Mth.m_14179_(partialTick, this.age - 1, this.age);
    }

    private float computePrimaryScale(float renderAge, float baseScale) {
        // The curve is 0 at progress 0, so scale starts at 0.02 × base. It peaks at about 1.07 ×
        // base near progress 0.6 and settles at base by age 21.
        float growDuration = MAX_AGE - 5.0F;
        float progress = Mth.m_14036_(renderAge / growDuration, 0.0F, 1.0F);
        float overshoot = this.applyOvershootCurve(progress, 1.45F);
        return baseScale * Mth.m_14179_(overshoot, 0.02F, 1.0F);
    }

    private float computeExitScale(float renderAge, float currentScale) {
        // Starts at age 18.72 and shrinks toward 0.68 of the current scale by age 26.
        float exitStartAge = MAX_AGE * 0.72F;
        if (renderAge <= exitStartAge) {
            return currentScale;
        }

        float exitProgress = Mth.m_14036_((renderAge - exitStartAge) / (MAX_AGE - exitStartAge), 0.0F, 1.0F);
        return Mth.m_14179_(exitProgress, currentScale, currentScale * 0.68F);
    }

    // Ease-out-back curve: overshoots past 1 before settling
    private float applyOvershootCurve(float t, float strength) {
        float x = t - 1.0F;
        // With strength 1.45, t = 0 gives 1 - 2.45 + 1.45 = 0 and t = 1 gives 1.
        return 1.0F + (strength + 1.0F) * x * x * x + strength * x * x;
    }

    private int darkenColor(int rgb, float factor) {
        // Channels are scaled and truncated, and no alpha byte is returned.
        int r = (int) (((rgb >> 16) & 0xFF) * factor);
        int g = (int) (((rgb >> 8) & 0xFF) * factor);
        int b = (int) ((rgb & 0xFF) * factor);
        return (r << 16) | (g << 8) | b;
    }

    @Override
    public void render(MultiBufferSource.BufferSource bufferSource, Camera camera, float partialTick) {
        Font font = mc.f_91062_;

        if (this.textWidth < 0) {
            this.textWidth = font.m_92895_(this.text);
        }

        // Zero-width text has nothing to draw.
        if (this.textWidth == 0) {
            this.markDead();
            return;
        }

        double renderX = Mth.m_14139_(partialTick, this.prevX, this.x);
        double renderY = Mth.m_14139_(partialTick, this.prevY, this.y);
        double renderZ = Mth.m_14139_(partialTick, this.prevZ, this.z);

        Vec3 camPos = camera.m_90583_();
        double dx = renderX - camPos.f_82479_;
        double dy = renderY - camPos.f_82480_;
        double dz = renderZ - camPos.f_82481_;

        int currentAlpha = Mth.m_269140_(partialTick, this.prevAlpha, this.alpha);
        float renderAge = getRenderAge(partialTick);

        float baseScale = this.big ? 0.028F : 0.016F;

        // Scale comes from the fractional renderAge, so it changes smoothly without needing a
        // prevScale field.
        float currentScale = this.computePrimaryScale(renderAge, baseScale);
        currentScale = this.computeExitScale(renderAge, currentScale);
        float lifeProgress = Mth.m_14036_(renderAge / MAX_AGE, 0.0F, 1.0F);

        // Hidden until the first tick raises alpha above 0.
        if (currentAlpha <= 0 || currentScale <= 0.0F) {
            return;
        }

        int darkRgb = darkenColor(this.color, 0.20F);
        int mainArgb = (currentAlpha << 24) | darkRgb;
        int shadowArgb = (currentAlpha << 24) | this.color;

        float textX = -this.textWidth / 2.0F;
        // Font line height is 9
        float textY = -9 / 2.0F;
        // Moves along local Z from 0.018 at birth to -0.022 at death.
        float depthShift = Mth.m_14179_(lifeProgress, 0.018F, -0.022F);

        PoseStack poseStack = new PoseStack();
        poseStack.m_85836_();
        poseStack.m_85837_(dx, dy, dz);
        poseStack.m_252781_(Axis.f_252436_.m_252977_(-camera.m_90590_()));
        poseStack.m_252781_(Axis.f_252529_.m_252977_(camera.m_90589_()));
        poseStack.m_252880_(0.0F, 0.0F, depthShift);
        // Negative X and Y flip the font axes upright, and the factor turns font units into world
        // units.
        poseStack.m_85841_(-currentScale, -currentScale, currentScale);

        RenderSystem.enableBlend();
        RenderSystem.defaultBlendFunc();
        // With depth writes off, the text blocks nothing drawn after it.
        RenderSystem.depthMask(false);

        poseStack.m_85836_();
        // Back layer offset in font units before the flip.
        poseStack.m_252880_(-0.55F, -0.55F, 0.0F);
        Matrix4f shadowMatrix = poseStack.m_85850_().m_252922_();
        font.m_271703_(this.text, textX, textY, shadowArgb, false, shadowMatrix, bufferSource, Font.DisplayMode.NORMAL, 0, 15728880);
        poseStack.m_85849_();

        poseStack.m_85836_();
        // Local Z points away from the viewer, so the main text is pulled 0.01 toward it.
        poseStack.m_252880_(0.0F, 0.0F, -0.01F);
        Matrix4f mainMatrix = poseStack.m_85850_().m_252922_();
        font.m_271703_(this.text, textX, textY, mainArgb, false, mainMatrix, bufferSource, Font.DisplayMode.NORMAL, 0, 15728880);
        poseStack.m_85849_();

        // The text is only queued so far; drawing it now lets it draw with depth writes off.
        bufferSource.m_109911_();
        RenderSystem.depthMask(true);
        RenderSystem.disableBlend();

        // Matches the push at the start of this method.
        poseStack.m_85849_();
    }

    public void markDead() {
        this.dead = true;
    }

    @Override
    public boolean isDead() {
        return this.dead;
    }
}
