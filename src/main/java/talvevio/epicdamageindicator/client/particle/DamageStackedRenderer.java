/*
 * Draws one damage number that pops in large beside and below the hit point, settles, drifts up
 * and fades, with controllers pushing older numbers out as newer hits arrive. Its world position
 * is fixed once in the constructor from the camera direction at that moment. tick() advances age,
 * alpha and a small vertical rise, and render() interpolates between ticks and derives scale from
 * the fractional age. accelerateFade, promoteToSlot2 and expireSoon only move age forward and set
 * flags that tick and the scale curves read. Each frame draws a bright, offset back copy and a
 * darkened front copy, then flushes both.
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

public class DamageStackedRenderer implements IDamageNumberRenderer {
    /**
     * Lifetime in ticks: an untouched number is ticked at ages 0 to 26, 27 ticks in all, and its
     * alpha reaches 0 on the last of them.
     */
    private static final int MAX_AGE = 26;
    private static final Minecraft mc = Minecraft.m_91087_();

    // Compact camera-relative slotting for repeated hits on the same target.
    // Slot 1 is the young front hit; Slot 2 is the older trailing hit; Slot 3 is reserved for crit.
    public enum SlotType {
        SLOT_1,
        SLOT_3_CRIT
    }

    /**
     * Offsets are taken along camera right and world up, after the point has been lowered 0.72. A
     * regular hit ends 1.34 below the anchor and a crit ends 0.78 below it, both 0.34 to the
     * right.
     */
    private static final double SLOT_1_X = 0.34d;
    private static final double SLOT_3_X = 0.34d;
    private static final double SLOT_1_Y = -0.62d;
    private static final double SLOT_3_Y = -0.06d;

    private double prevX, prevY, prevZ;
    private double x, y, z;
    private boolean dead;
    private int age;

    private final String text;
    private final int color;
    private final boolean big;
    private final boolean critical;

    private int alpha;
    private int prevAlpha;

    /**
     * Measured on the first render and then cached; -1 means it has not been measured yet.
     */
    private int textWidth = -1;

    /**
     * forcedExpire makes the next tick jump age to 22, accelerated moves the fade and the exit
     * shrink earlier, and rising gives a faster climb.
     */
    private boolean forcedExpire = false;
    private boolean accelerated = false;
    private boolean rising = false;

    private final double anchorX;
    private final double anchorY;
    private final double anchorZ;

    private SlotType slotType;

    private final double driftX;
    private final double driftY;
    private final double driftZ;

    public DamageStackedRenderer(double x, double y, double z, String text, int color, boolean big) {
        this(x, y, z, text, color, big, false);
    }

    public DamageStackedRenderer(double x, double y, double z, String text, int color, boolean big, boolean critical) {
        this.anchorX = x;
        this.anchorY = y;
        this.anchorZ = z;
        this.text = text;
        // Any alpha bits in the incoming color are dropped, so the per-frame alpha can be OR'd
        // into the top byte.
        this.color = (color & 0xFFFFFF);
        this.big = big;
        this.critical = critical;

        this.slotType = critical ? SlotType.SLOT_3_CRIT : SlotType.SLOT_1;
        this.driftX = 0.0d;
        this.driftY = 0.0d;
        this.driftZ = 0.0d;

        // The spawn point is computed once, from the current camera; later camera movement does
        // not re-slot the number.
        Vec3 spawn = buildSpawnDisplacement(this.slotType);
        this.x = spawn.f_82479_;
        this.y = spawn.f_82480_;
        this.z = spawn.f_82481_;

        // Setting prev equal to current keeps the first interpolated frame from sliding in from
        // the origin.
        this.prevX = this.x;
        this.prevY = this.y;
        this.prevZ = this.z;

        this.alpha = 255;
        this.prevAlpha = 255;
    }

    /**
     * A non-crit number gets the faster climb as well as the earlier fade; a crit only fades
     * earlier.
     */
    public void promoteToSlot2() {
        if (critical) {
            accelerateFade();
            return;
        }
        rising = true;
        accelerateFade();
    }

    /**
     * Raising age to at least 10 puts the number two ticks from the accelerated fade start (0.46 ×
     * 26 = 11.96, so age 12) and four ticks from the accelerated exit shrink at 14. An older
     * number keeps its age.
     */
    public void accelerateFade() {
        accelerated = true;
        if (age < 10) {
            age = 10;
        }
    }

    private Vec3 getCameraForward() {
        if (mc.f_91063_ == null) {
            return new Vec3(0.0D, 0.0D, 1.0D);
        }
        Vector3f look = mc.f_91063_.m_109153_().m_253058_();
        return new Vec3(look.x(), look.y(), look.z());
    }

    /**
     * look × world-up is horizontal. When looking straight up or down it is near zero (squared
     * length under 0.0001), so world +X is used instead.
     */
    private Vec3 getCameraRight() {
        Vec3 look = getCameraForward();
        Vec3 up = new Vec3(0.0D, 1.0D, 0.0D);
        Vec3 right = look.m_82537_(up);

        if (right.m_82556_() < 0.0001D) {
            return new Vec3(1.0D, 0.0D, 0.0D);
        }
        return right.m_82541_();
    }

    /**
     * Fixed world up keeps the slot offsets vertical even when the camera is pitched.
     */
    private Vec3 getCameraUp() {
        return new Vec3(0.0D, 1.0D, 0.0D);
    }

    private Vec3 buildSpawnDisplacement(SlotType slot) {
        double localX;
        double localY;

        switch (slot) {
            case SLOT_3_CRIT -> {
                localX = SLOT_3_X;
                localY = SLOT_3_Y;
            }
            case SLOT_1 -> {
                localX = SLOT_1_X;
                localY = SLOT_1_Y;
            }
            default -> {
                localX = SLOT_1_X;
                localY = SLOT_1_Y;
            }
        }

        double loweredY = anchorY - 0.72d;
        Vec3 center = new Vec3(anchorX, loweredY, anchorZ);

        // With no player or game renderer there is no camera, and with the camera on the center
        // point there is no direction to it; in both cases the offsets use plain world axes.
        if (mc.f_91074_ == null || mc.f_91063_ == null) {
            return center.m_82520_(localX, localY, 0.0d);
        }

        Vec3 camPos = mc.f_91063_.m_109153_().m_90583_();
        Vec3 toCamera = camPos.m_82546_(center);
        if (toCamera.m_82556_() < 0.0001D) {
            return center.m_82520_(localX, localY, 0.0d);
        }

        // Moving the point 0.58 toward the camera places the number between the target and the
        // viewer.
        Vec3 towardViewer = toCamera.m_82541_().m_82490_(0.58D);
        Vec3 right = getCameraRight();
        Vec3 up = getCameraUp();

        return center.m_82549_(towardViewer)
                .m_82549_(right.m_82490_(localX))
                .m_82549_(up.m_82490_(localY));
    }

    @Override
    public void expireSoon() {
        // With the accelerated fade, age 22 gives alpha 72 and age 23 gives 54, and the number
        // dies on the fifth tick, at age 26.
        forcedExpire = true;
        accelerateFade();
    }

    @Override
    public void tick() {
        prevX = x;
        prevY = y;
        prevZ = z;
        prevAlpha = alpha;

        if (forcedExpire && age < 22) {
            age = 22;
        }

        // At the normal fade start of 0.72, fading begins at age 19, where (19/26 − 0.72)/0.28 ≈
        // 0.04 gives alpha 245.
        float lifeProgress = Mth.m_14036_(age / (float) MAX_AGE, 0.0F, 1.0F);
        float fadeStart = accelerated ? 0.46F : 0.72F;
        if (lifeProgress >= fadeStart) {
            float t = Mth.m_14036_((lifeProgress - fadeStart) / (1.0F - fadeStart), 0.0F, 1.0F);
            alpha = (int) (255.0F * (1.0F - t));
        } else {
            alpha = 255;
        }

        x += driftX;
        y += driftY;
        z += driftZ;

        // Per-tick climb is 0.0025 for crits and 0.014 for promoted hits, since promotion always
        // sets accelerated; any other hit climbs 0.0008.
        if (critical) {
            y += 0.0025d;
        } else if (rising) {
            y += accelerated ? 0.014d : 0.008d;
        } else {
            y += 0.0008d;
        }

        // Age is compared before the increment, so the tick that sees age 26 is the last.
        if (age++ >= MAX_AGE || alpha <= 0) {
            markDead();
        }
    }

    /**
     * tick() uses age and then increments it, so between ticks the shown state runs from age − 1
     * toward age. Before the first tick this range is −1 to 0, which the curves clamp to 0.
     */
    private float getRenderAge(float partialTick) {
        return Mth.m_14179_(partialTick, age - 1, age);
    }

    /**
     * For t under 0.34 (about 2.9 ticks) the factor drops linearly from huge to tiny, then eases
     * with overshoot up to normal by age 8.5. For a regular hit with base 0.016, this gives 0.048
     * at age 0, about 0.009 at 2.9 and 0.016 from 8.5 on.
     */
    private float computePrimaryScale(float renderAge, float baseScale) {
        float t = Mth.m_14036_(renderAge / 8.5F, 0.0F, 1.0F);
        float hugeFactor = critical ? 3.4F : 3.0F;
        float tinyFactor = critical ? 0.60F : 0.56F;
        float normalFactor = critical ? 1.08F : 1.0F;

        if (t < 0.34F) {
            float k = t / 0.34F;
            float factor = Mth.m_14179_(k, hugeFactor, tinyFactor);
            return baseScale * factor;
        }
        float k = (t - 0.34F) / 0.66F;
        // easeOutBack rises above 1 before ending at 1, so the size briefly overshoots normal.
        float factor = Mth.m_14179_(easeOutBack(k), tinyFactor, normalFactor);
        return baseScale * factor;
    }

    /**
     * Shrinking starts at age 20.28 (0.78 × 26), or at 14 when accelerated, and reaches 90% at age
     * 26. For example, an accelerated number at age 20 has progress 6/12 and 95% scale.
     */
    private float computeExitScale(float renderAge, float currentScale) {
        float exitStartAge = accelerated ? 14.0F : 20.279999F;
        if (renderAge <= exitStartAge) {
            return currentScale;
        }

        float exitProgress = Mth.m_14036_((renderAge - exitStartAge) / (MAX_AGE - exitStartAge), 0.0F, 1.0F);
        return Mth.m_14179_(exitProgress, currentScale, currentScale * 0.90F);
    }

    private float easeOutCubic(float t) {
        float inv = 1.0F - t;
        return 1.0F - inv * inv * inv;
    }

    private float easeOutBack(float t) {
        float c1 = 1.70158F;
        float c3 = c1 + 1.0F;
        float x = t - 1.0F;
        return 1 + c3 * x * x * x + c1 * x * x;
    }

    /**
     * Each channel is scaled and truncated; 0xFF5500 at 0.20 gives 0x331100.
     */
    private int darkenColor(int rgb, float factor) {
        int r = (int) (((rgb >> 16) & 0xFF) * factor);
        int g = (int) (((rgb >> 8) & 0xFF) * factor);
        int b = (int) ((rgb & 0xFF) * factor);
        return (r << 16) | (g << 8) | b;
    }

    @Override
    public void render(MultiBufferSource.BufferSource bufferSource, Camera camera, float partialTick) {
        Font font = mc.f_91062_;

        if (textWidth < 0) {
            textWidth = font.m_92895_(text);
        }
        // A zero width, as for empty text, marks the number dead on its first frame.
        if (textWidth == 0) {
            markDead();
            return;
        }

        // Positions are blended from the last two ticks and made camera-relative, because the new
        // pose stack below starts from identity.
        double renderX = Mth.m_14139_(partialTick, prevX, x);
        double renderY = Mth.m_14139_(partialTick, prevY, y);
        double renderZ = Mth.m_14139_(partialTick, prevZ, z);

        Vec3 camPos = camera.m_90583_();
        double dx = renderX - camPos.f_82479_;
        double dy = renderY - camPos.f_82480_;
        double dz = renderZ - camPos.f_82481_;

        int currentAlpha = Mth.m_269140_(partialTick, prevAlpha, alpha);

        float renderAge = getRenderAge(partialTick);
        float baseScale = critical ? 0.028F : (big ? 0.028F : 0.016F);
        float currentScale = computePrimaryScale(renderAge, baseScale);
        currentScale = computeExitScale(renderAge, currentScale);
        float lifeProgress = Mth.m_14036_(renderAge / (float) MAX_AGE, 0.0F, 1.0F);

        if (currentAlpha <= 0 || currentScale <= 0.0F) {
            return;
        }

        // For 0xFF5500 at alpha 128, the front copy is 0x80331100 and the back copy is 0x80FF5500.
        int darkRgb = darkenColor(color, 0.20F);
        int mainArgb = (currentAlpha << 24) | darkRgb;
        int shadowArgb = (currentAlpha << 24) | color;

        float textX = -textWidth / 2.0F;
        float textY = -font.f_92714_ / 2.0F;
        // Over its life the text slides along local Z from +0.018 to −0.022, which moves it toward
        // the viewer.
        float depthShift = Mth.m_14179_(lifeProgress, 0.018F, -0.022F);

        PoseStack poseStack = new PoseStack();
        poseStack.m_85836_();
        poseStack.m_85837_(dx, dy, dz);
        poseStack.m_252781_(Axis.f_252436_.m_252977_(-camera.m_90590_()));
        poseStack.m_252781_(Axis.f_252529_.m_252977_(camera.m_90589_()));
        poseStack.m_252880_(0.0F, 0.0F, depthShift);
        // Negative X and Y scale make the font's downward-growing layout read upright and
        // unmirrored toward the camera.
        poseStack.m_85841_(-currentScale, -currentScale, currentScale);

        RenderSystem.enableBlend();
        RenderSystem.defaultBlendFunc();
        // Blending lets alpha fade the text.
        RenderSystem.depthMask(false);

        poseStack.m_85836_();
        // The back copy sits 0.55 font units left and up, so it shows as a bright edge above and
        // to the left of the dark front copy.
        poseStack.m_252880_(-0.55F, -0.55F, 0.0F);
        Matrix4f shadowMatrix = poseStack.m_85850_().m_252922_();
        font.m_271703_(text, textX, textY, shadowArgb, false, shadowMatrix,
                bufferSource, Font.DisplayMode.NORMAL, 0, 15728880);
        poseStack.m_85849_();

        poseStack.m_85836_();
        // The front copy is pulled 0.01 toward the viewer (local Z points away) to separate it
        // from the back copy.
        poseStack.m_252880_(0.0F, 0.0F, -0.01F);
        Matrix4f mainMatrix = poseStack.m_85850_().m_252922_();
        font.m_271703_(text, textX, textY, mainArgb, false, mainMatrix,
                bufferSource, Font.DisplayMode.NORMAL, 0, 15728880);
        poseStack.m_85849_();

        // The text is only queued so far; drawing it now lets it draw with depth writes off.
        bufferSource.m_109911_();
        // Depth writes and blending are restored for whatever renders next.
        RenderSystem.depthMask(true);
        RenderSystem.disableBlend();

        poseStack.m_85849_();
    }

    public void markDead() {
        dead = true;
    }

    @Override
    public boolean isDead() {
        return dead;
    }
}
