/*
 * Draws one damage number that flies out from the hit point along an arc and fades over 24 ticks.
 * tick() derives position, scale and alpha from age alone: height follows a quadratic curve that
 * rises and then drops below the start, the number slides toward a randomly chosen side along the
 * camera's current right vector, and scale pops up and then settles. render() interpolates these
 * values between ticks and draws a bright back copy under a darkened front copy. expireSoon only
 * moves age forward.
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

public class HitFlyoutRenderer implements IDamageNumberRenderer {
    private static final Minecraft mc = Minecraft.m_91087_();
    private static final int MAX_AGE = 24;

    private double prevX, prevY, prevZ;
    private double x, y, z;
    private boolean dead;
    private int age;

    private final String text;
    private final int color;
    private final boolean big;
    private final boolean critical;

    private float scale;
    private float prevScale;
    private int alpha;
    private int prevAlpha;

    private int textWidth = -1;

    private final double startX, startY, startZ;
    private final double endSide, peakHeight, endDrop;

    public HitFlyoutRenderer(double x, double y, double z, String text, int color, boolean big, boolean critical) {
        this.text = text;
        this.color = (color & 0xFFFFFF);
        this.big = big;
        this.critical = critical;

        this.startX = x;
        // The flight starts 0.18 below the given point.
        this.startY = y - 0.18d;
        this.startZ = z;

        // The side is picked at random once. By the end a crit has moved 0.22 sideways and any
        // other hit 0.16. peakHeight is the curve's control point, not the height actually
        // reached.
        this.endSide = (Math.random() < 0.5d ? -1.0d : 1.0d) * (critical ? 0.22d : 0.16d);
        this.peakHeight = critical ? 0.42d : 0.30d;
        this.endDrop = critical ? 0.10d : 0.16d;

        this.x = startX;
        this.y = startY;
        this.z = startZ;
        this.prevX = this.x;
        this.prevY = this.y;
        this.prevZ = this.z;
        // Scale starts at 0, so any frame drawn before the first tick fails render's zero-scale
        // check and draws nothing.
        this.scale = 0.0f;
        this.prevScale = 0.0f;
        this.alpha = 255;
        this.prevAlpha = 255;
    }

    private Vec3 getCameraForward() {
        if (mc.f_91063_ == null) {
            return new Vec3(0.0D, 0.0D, 1.0D);
        }
        Vector3f look = mc.f_91063_.m_109153_().m_253058_();
        return new Vec3(look.x(), look.y(), look.z());
    }

    /**
     * The result is horizontal, since look × world-up has no Y part. It falls back to world +X
     * when looking straight up or down.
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

    @Override
    public void expireSoon() {
        // From age 18 the next tick has t = 0.75 and alpha 115, and the number dies on the tick
        // that sees age 24.
        if (age < 18) {
            age = 18;
        }
    }

    @Override
    public void tick() {
        prevX = x;
        prevY = y;
        prevZ = z;
        prevScale = scale;
        prevAlpha = alpha;

        // Everything below depends only on t = age / 24, so an age raised by expireSoon jumps the
        // number straight along its path.
        float t = Mth.m_14036_(age / (float) MAX_AGE, 0.0F, 1.0F);

        // Right is read again on every tick, so the sideways offset turns with the camera.
        Vec3 right = getCameraRight();
        x = startX + right.f_82479_ * endSide * t;
        z = startZ + right.f_82481_ * endSide * t;

        // For a regular hit this is y = start + 0.6t − 0.76t², which peaks about 0.12 above the
        // start at t ≈ 0.39 and ends 0.16 below it.
        y = quadraticBezier(t, startY, startY + peakHeight, startY - endDrop);

        // Scale grows from 40% to 118% of base over the first 18% of life (about 4.3 ticks), then
        // shrinks to 92% by the end. With a regular base of 0.015, that is 0.006 at age 0 and
        // 0.0138 at the end.
        float baseScale = critical ? 0.020F : (big ? 0.018F : 0.015F);
        if (t < 0.18F) {
            float k = t / 0.18F;
            scale = baseScale * Mth.m_14179_(k, 0.40F, 1.18F);
        } else {
            float k = (t - 0.18F) / 0.82F;
            scale = baseScale * Mth.m_14179_(k, 1.18F, 0.92F);
        }

        // Fading begins at age 11 (t ≥ 0.45) and reaches alpha 0 at age 24.
        float fadeStart = 0.45F;
        if (t >= fadeStart) {
            float fadeT = Mth.m_14036_((t - fadeStart) / (1.0F - fadeStart), 0.0F, 1.0F);
            alpha = (int) (255.0F * (1.0F - fadeT));
        } else {
            alpha = 255;
        }

        // Age is compared before the increment, so the tick that sees age 24 is the last.
        if (age++ >= MAX_AGE || alpha <= 0) {
            markDead();
        }
    }

    /**
     * Quadratic Bezier with weights u², 2ut and t²; it passes through p0 and p2, but not through
     * p1.
     */
    private double quadraticBezier(float t, double p0, double p1, double p2) {
        double u = 1.0 - t;
        return u * u * p0 + 2.0 * u * t * p1 + t * t * p2;
    }

    @Override
    public void render(MultiBufferSource.BufferSource bufferSource, Camera camera, float partialTick) {
        Font font = mc.f_91062_;

        if (textWidth < 0) {
            textWidth = font.m_92895_(text);
        }
        if (textWidth == 0) {
            markDead();
            return;
        }

        double renderX = Mth.m_14139_(partialTick, prevX, x);
        double renderY = Mth.m_14139_(partialTick, prevY, y);
        double renderZ = Mth.m_14139_(partialTick, prevZ, z);

        Vec3 camPos = camera.m_90583_();
        double dx = renderX - camPos.f_82479_;
        double dy = renderY - camPos.f_82480_;
        double dz = renderZ - camPos.f_82481_;

        // Scale and alpha are blended between the last two ticks, just like the position.
        float currentScale = Mth.m_14179_(partialTick, prevScale, scale);
        int currentAlpha = Mth.m_269140_(partialTick, prevAlpha, alpha);
        if (currentScale <= 0.0F || currentAlpha <= 0) {
            return;
        }

        // The front copy uses the color darkened to 20% and the back copy uses the full color,
        // both carrying the interpolated alpha in the top byte.
        int darkRgb = darkenColor(color, 0.20F);
        int mainArgb = (currentAlpha << 24) | darkRgb;
        int shadowArgb = (currentAlpha << 24) | color;

        float textX = -textWidth / 2.0F;
        float textY = -font.f_92714_ / 2.0F;

        PoseStack poseStack = new PoseStack();
        poseStack.m_85836_();
        poseStack.m_85837_(dx, dy, dz);
        poseStack.m_252781_(Axis.f_252436_.m_252977_(-camera.m_90590_()));
        poseStack.m_252781_(Axis.f_252529_.m_252977_(camera.m_90589_()));
        // A fixed shift of 0.018 along local Z, which points away from the viewer.
        poseStack.m_252880_(0.0F, 0.0F, 0.018F);
        poseStack.m_85841_(-currentScale, -currentScale, currentScale);

        RenderSystem.enableBlend();
        RenderSystem.defaultBlendFunc();
        RenderSystem.depthMask(false);

        poseStack.m_85836_();
        // The back copy sits 0.42 font units left and up, so it shows as a bright edge beside the
        // dark front copy.
        poseStack.m_252880_(-0.42F, -0.42F, 0.0F);
        Matrix4f shadowMatrix = poseStack.m_85850_().m_252922_();
        font.m_271703_(text, textX, textY, shadowArgb, false, shadowMatrix,
                bufferSource, Font.DisplayMode.NORMAL, 0, 15728880);
        poseStack.m_85849_();

        poseStack.m_85836_();
        // Local Z points away from the viewer, so the front copy is pulled 0.01 toward it.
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

    /**
     * Each channel is scaled and truncated; a channel of 0x80 at 0.20 becomes 0x19.
     */
    private int darkenColor(int rgb, float factor) {
        int r = (int) (((rgb >> 16) & 0xFF) * factor);
        int g = (int) (((rgb >> 8) & 0xFF) * factor);
        int b = (int) ((rgb & 0xFF) * factor);
        return (r << 16) | (g << 8) | b;
    }

    public void markDead() {
        dead = true;
    }

    @Override
    public boolean isDead() {
        return dead;
    }
}
