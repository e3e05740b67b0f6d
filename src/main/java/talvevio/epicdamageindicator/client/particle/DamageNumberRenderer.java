/*
 * Animates one floating damage number in world space: the constructor takes lanes from shared
 * static counters and places the text in front of the hit point, tick advances position, scale and
 * alpha once per game tick, and render draws the text at a point blended by partialTick between
 * the last two tick states. The three static lane counters are shared by every instance, so
 * successive numbers take successive lanes and fan out instead of stacking. Scale and alpha start
 * at zero and render returns early on either, so nothing shows before the first tick. expireSoon
 * shortens the remaining life, and isDead tells the owner when the instance can be dropped.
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

public class DamageNumberRenderer implements IDamageNumberRenderer {

    /**
     * Lifetime in ticks; tick marks the number dead on the tick that starts at age 40, so it lives
     * 41 ticks (ages 0 through 40).
     */
    private static final int MAX_AGE = 40;
    private static final Minecraft mc = Minecraft.m_91087_();

    /**
     * Shared by every instance and changed only inside the synchronized next*Lane methods.
     */
    private static int spawnLaneCounter = 0;
    private static int riseLaneCounter = 0;
    private static int verticalLaneCounter = 0;

    /**
     * Values at the start of the latest tick, which render blends toward the current ones with
     * partialTick.
     */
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

    private float scale;
    private float prevScale;

    private int alpha;
    private int prevAlpha;
    /**
     * Measured lazily in render; -1 means not measured yet and 0 means the text has no width.
     */
    private int textWidth = -1;
    private boolean forcedExpire = false;

    /**
     * Lanes and the offsets derived from them are fixed at construction; the three rise values all
     * come from riseLane and the two vertical values from verticalLane.
     */
    private final int spawnLane;
    private final int riseLane;
    private final int verticalLane;

    private final double spawnOffsetX;
    private final double riseTargetOffsetX;
    private final double riseDriftX;
    private final double riseArcYOffset;
    private final double randomDriftZ;
    private final double initialVerticalOffset;
    private final double verticalTravelBias;

    public DamageNumberRenderer(double x, double y, double z, String text, int color, boolean big) {
        this.text = text;
        // Only the low 24 bits are kept so render can OR the alpha into the top byte, e.g.
        // 0xFFFF0000 is stored as 0xFF0000.
        this.color = color & 0xFFFFFF;
        this.big = big;

        this.spawnLane = nextSpawnLane();
        this.riseLane = nextRiseLane();
        this.verticalLane = nextVerticalLane();

        this.spawnOffsetX = getSpawnOffsetX(this.spawnLane);
        this.riseTargetOffsetX = getRiseTargetOffsetX(this.riseLane);
        this.riseDriftX = getRiseDrift(this.riseLane);
        this.riseArcYOffset = getRiseArcYOffset(this.riseLane);
        this.randomDriftZ = (Math.random() - 0.5D) * 0.01D;
        this.initialVerticalOffset = getInitialVerticalOffset(this.verticalLane);
        this.verticalTravelBias = getVerticalTravelBias(this.verticalLane);

        Vec3 spawn = adjustInitialSpawn(x, y, z);
        this.x = spawn.f_82479_;
        this.y = spawn.f_82480_;
        this.z = spawn.f_82481_;
        // Without this copy prev* would be 0.0, and a render before the first tick would blend
        // from the world origin.
        this.prevX = this.x;
        this.prevY = this.y;
        this.prevZ = this.z;

        this.scale = 0.0F;
        this.prevScale = 0.0F;
        this.alpha = 0;
        this.prevAlpha = 0;
    }

    private static synchronized int nextSpawnLane() {
        int current = spawnLaneCounter;
        // Returns the old value before advancing, so lanes go 0, 1, 2, 0, ...
        spawnLaneCounter = (spawnLaneCounter + 1) % 3;
        return current;
    }

    private static synchronized int nextRiseLane() {
        int current = riseLaneCounter;
        // Six rise lanes, matching the six cases in the rise tables below.
        riseLaneCounter = (riseLaneCounter + 1) % 6;
        return current;
    }

    // Cycles through -1, 0 and 1
    private static synchronized int nextVerticalLane() {
        int current = verticalLaneCounter;
        verticalLaneCounter = (verticalLaneCounter + 1) % 3;
        // Counter 2 returns 1 and wraps the counter to 0.
        return current - 1;
    }

    private double getSpawnOffsetX(int lane) {
        return switch (lane) {
            case 0 -> -0.16D;
            case 1 -> 0.0D;
            case 2 -> 0.16D;
            default -> 0.0D;
        };
    }

    private double getRiseTargetOffsetX(int lane) {
        // Symmetric about zero: lanes 0 and 5 end widest, lanes 2 and 3 stay close to the centre.
        return switch (lane) {
            case 0 -> -0.52D;
            case 1 -> -0.28D;
            case 2 -> -0.08D;
            case 3 -> 0.08D;
            case 4 -> 0.28D;
            case 5 -> 0.52D;
            default -> 0.0D;
        };
    }

    private double getRiseDrift(int lane) {
        return switch (lane) {
            case 0 -> -0.050D;
            case 1 -> -0.032D;
            case 2 -> -0.014D;
            case 3 -> 0.014D;
            case 4 -> 0.032D;
            case 5 -> 0.050D;
            default -> 0.0D;
        };
    }

    private double getRiseArcYOffset(int lane) {
        // Outer lanes 0 and 5 dip (-0.05) while inner lanes 2 and 3 lift most (0.045).
        return switch (lane) {
            case 0 -> -0.050D;
            case 1 -> 0.010D;
            case 2 -> 0.045D;
            case 3 -> 0.045D;
            case 4 -> 0.010D;
            case 5 -> -0.050D;
            default -> 0.0D;
        };
    }

    private double getInitialVerticalOffset(int lane) {
        return switch (lane) {
            case -1 -> -0.16D;
            case 0 -> 0.0D;
            case 1 -> 0.16D;
            default -> 0.0D;
        };
    }

    private double getVerticalTravelBias(int lane) {
        // Added to y on every tick and again inside the arc step, so lane -1 keeps sinking and
        // lane 1 keeps climbing relative to lane 0.
        return switch (lane) {
            case -1 -> -0.020D;
            case 0 -> 0.0D;
            case 1 -> 0.020D;
            default -> 0.0D;
        };
    }

    private Vec3 adjustInitialSpawn(double x, double y, double z) {
        // Example: y = 70 with vertical lane 1 gives 70 - 3 + 0.16 = 67.16.
        double loweredY = y - 3.0D + this.initialVerticalOffset;
        Vec3 hitPos = new Vec3(x, loweredY, z);

        if (mc.f_91074_ == null || mc.f_91063_ == null) {
            return hitPos.m_82520_(this.spawnOffsetX, 0.0D, 0.0D);
        }

        Vec3 camPos = mc.f_91063_.m_109153_().m_90583_();
        Vec3 toCamera = camPos.m_82546_(hitPos);

        // A squared length under 1.0E-4 means the camera is within 0.01 of the point, where the
        // direction toward it has no usable length.
        if (toCamera.m_82556_() < 1.0E-4D) {
            return hitPos.m_82520_(this.spawnOffsetX, 0.0D, 0.0D);
        }

        // Pull the number toward the viewer, then shift it sideways in screen space
        Vec3 towardCamera = toCamera.m_82541_().m_82490_(0.72D);
        Vec3 base = hitPos.m_82549_(towardCamera);
        Vec3 right = cameraRightVector();
        return base.m_82549_(right.m_82490_(this.spawnOffsetX));
    }

    private Vec3 cameraLookVector() {
        if (mc.f_91063_ == null) {
            return new Vec3(0.0D, 0.0D, 1.0D);
        }
        Vector3f look = mc.f_91063_.m_109153_().m_253058_();
        return new Vec3(look.x(), look.y(), look.z());
    }

    private Vec3 cameraRightVector() {
        Vec3 look = cameraLookVector();
        Vec3 up = new Vec3(0.0D, 1.0D, 0.0D);
        // Cross product of the look vector with world up; it nears zero when looking straight up
        // or down, so world X is used there, and the normalised result keeps lane offsets in world
        // units.
        Vec3 right = look.m_82537_(up);

        if (right.m_82556_() < 1.0E-4D) {
            return new Vec3(1.0D, 0.0D, 0.0D);
        }
        return right.m_82541_();
    }

    @Override
    public void expireSoon() {
        // Only sets the flag; the next tick moves the age forward.
        this.forcedExpire = true;
    }

    @Override
    public void tick() {
        this.prevX = this.x;
        this.prevY = this.y;
        this.prevZ = this.z;
        this.prevScale = this.scale;
        this.prevAlpha = this.alpha;

        // Jumping to 34 gives lifeProgress 0.85, already inside the fade: fadeProgress is (0.85 -
        // 0.78) / 0.22 ≈ 0.32, so alpha ≈ 173, and the number dies on the seventh tick. Ages past
        // 34 are left unchanged.
        if (this.forcedExpire && this.age < 34) {
            this.age = 34;
        }

        float baseScale = this.big ? 0.028F : 0.016F;
        float lifeProgress = Mth.m_14036_(this.age / (float) MAX_AGE, 0.0F, 1.0F);

        // Pop-in for ages 0 to 4 with t = age / 5: at age 4, alpha is 204 and scale is about 1.17
        // times base (easeOutCubic(0.8) = 0.992, times 1.18); at age 5 the else branch jumps alpha
        // to 255.
        if (this.age <= 4) {
            float t = this.age / 5.0F;
            float overshoot = Mth.m_14179_(easeOutCubic(t), 0.0F, 1.18F);
            this.scale = baseScale * overshoot;
            this.alpha = (int) (255.0F * t);
        } else {
            // Three lifeProgress windows follow: 0.10–0.30 settles the overshoot from 1.18 to 1.0,
            // 0.30–1.0 shrinks toward 0.78, and 0.78–1.0 fades alpha from 255 to 0. At age 20
            // (progress 0.5) the settle is done, shrinkProgress ≈ 0.29 and alpha is 255.
            float settleProgress = Mth.m_14036_((lifeProgress - 0.10F) / 0.20F, 0.0F, 1.0F);
            float settledScale = Mth.m_14179_(settleProgress, 1.18F, 1.0F);

            float shrinkProgress = Mth.m_14036_((lifeProgress - 0.30F) / 0.70F, 0.0F, 1.0F);
            float shrink = Mth.m_14179_(shrinkProgress, settledScale, 0.78F);
            this.scale = baseScale * shrink;

            float fadeProgress = Mth.m_14036_((lifeProgress - 0.78F) / 0.22F, 0.0F, 1.0F);
            this.alpha = (int) (255.0F * (1.0F - fadeProgress));
        }

        // The rise per tick falls from 0.16 to 0: at age 0 it is 0.16, at age 20 the curve gives
        // 0.7925 so about 0.033, and at age 40 it is 0.
        float add = bezierLike(lifeProgress, 0.0F, 0.78F, 1.0F, 1.0F) * 0.16F;
        float yOffset = 0.16F - add;
        this.y += yOffset + this.verticalTravelBias;

        // Sideways spread runs only for ages 0 to 20 and reads the camera's right vector again
        // each tick, so it follows camera turns.
        if (this.age <= 20) {
            Vec3 right = cameraRightVector();
            float spreadProgress = Mth.m_14036_(this.age / 20.0F, 0.0F, 1.0F);

            // Each tick moves by the change in target offset over the last 0.08 of spread
            // progress, not the 0.05 gained per tick. For spawn lane 0 (-0.16) and rise lane 0
            // (-0.52), age 1 moves -0.018 and ages 2 to 20 move -0.0288 each.
            double currentTargetOffset = Mth.m_14139_(spreadProgress, this.spawnOffsetX, this.riseTargetOffsetX);
            double previousTargetOffset = Mth.m_14139_(Math.max(0.0F, spreadProgress - 0.08F), this.spawnOffsetX, this.riseTargetOffsetX);
            double currentOffsetDelta = currentTargetOffset - previousTargetOffset;

            this.x += right.f_82479_ * currentOffsetDelta;
            this.z += right.f_82481_ * currentOffsetDelta;

            // Half the lane drift is added every spread tick, e.g. lane 5 adds 0.025 along the
            // right vector per tick.
            this.x += right.f_82479_ * this.riseDriftX * 0.5D;
            this.z += right.f_82481_ * this.riseDriftX * 0.5D;

            // Grows with spreadProgress; lane 2 with vertical lane 0 adds 0.045 × 1 × 0.12 =
            // 0.0054 at age 20.
            double arcStep = (this.riseArcYOffset + this.verticalTravelBias) * spreadProgress * 0.12D;
            this.y += arcStep;

            Vec3 look = cameraLookVector();
            // randomDriftZ is applied along the horizontal part of the look direction, not along
            // world Z, and is skipped when looking straight up or down.
            Vec3 flatForward = new Vec3(look.f_82479_, 0.0D, look.f_82481_);
            if (flatForward.m_82556_() > 1.0E-4D) {
                flatForward = flatForward.m_82541_();
                this.x += flatForward.f_82479_ * this.randomDriftZ;
                this.z += flatForward.f_82481_ * this.randomDriftZ;
            }
        }

        // Post-increment compares the age before it grows, so the tick that starts at 40 marks the
        // number dead and leaves age at 41.
        if (this.age++ >= MAX_AGE) {
            this.markDead();
        }
    }

    private float easeOutCubic(float t) {
        float inv = 1.0F - t;
        // 0 maps to 0 and 1 to 1; 0.5 gives 0.875.
        return 1.0F - inv * inv * inv;
    }

    // Cubic Bezier curve evaluated at t
    private float bezierLike(float t, float p0, float p1, float p2, float p3) {
        // With control values 0, 0.78, 1, 1 the result climbs quickly and then flattens at 1.
        float u = 1.0F - t;
        return u * u * u * p0
                + 3.0F * u * u * t * p1
                + 3.0F * u * t * t * p2
                + t * t * t * p3;
    }

    private int darkenColor(int rgb, float factor) {
        // Each channel is scaled and truncated, and no alpha byte is returned: 0xFF8000 at 0.20
        // becomes 0x331900.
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

        // A zero-width string has nothing to draw, so the number ends at once.
        if (this.textWidth == 0) {
            this.markDead();
            return;
        }

        double renderX = Mth.m_14139_(partialTick, this.prevX, this.x);
        double renderY = Mth.m_14139_(partialTick, this.prevY, this.y);
        double renderZ = Mth.m_14139_(partialTick, this.prevZ, this.z);

        Vec3 camPos = camera.m_90583_();
        // Kept relative to the camera because the fresh PoseStack below starts at the camera.
        double dx = renderX - camPos.f_82479_;
        double dy = renderY - camPos.f_82480_;
        double dz = renderZ - camPos.f_82481_;

        float currentScale = Mth.m_14179_(partialTick, this.prevScale, this.scale);
        int currentAlpha = Mth.m_269140_(partialTick, this.prevAlpha, this.alpha);
        // Uses age - 1 because tick has already incremented age after animating with it.
        float lifeProgress = Mth.m_14036_(Mth.m_14179_(partialTick, this.age - 1, this.age) / MAX_AGE, 0.0F, 1.0F);

        // This skips frames before the first tick and the final fully faded frames.
        if (currentAlpha <= 0 || currentScale <= 0.0F) {
            return;
        }

        // The front layer gets the colour at 20% brightness, while the offset back layer keeps the
        // full colour.
        int darkRgb = darkenColor(this.color, 0.20F);
        int mainArgb = (currentAlpha << 24) | darkRgb;
        int shadowArgb = (currentAlpha << 24) | this.color;

        // Centres the text on the point; a width of 20 gives -10.
        float textX = -this.textWidth / 2.0F;
        // Font line height is 9
        float textY = -9 / 2.0F;

        // Moves along local Z from 0.035 at birth to -0.055 at death.
        float ageDepthOffset = Mth.m_14179_(lifeProgress, 0.035F, -0.055F);

        PoseStack poseStack = new PoseStack();
        poseStack.m_85836_();
        poseStack.m_85837_(dx, dy, dz);
        poseStack.m_252781_(Axis.f_252436_.m_252977_(-camera.m_90590_()));
        poseStack.m_252781_(Axis.f_252529_.m_252977_(camera.m_90589_()));
        poseStack.m_252880_(0.0F, 0.0F, ageDepthOffset);
        // Negative X and Y flip the font's downward-growing Y upright, and the factor turns font
        // units into world units, so big text 20 units wide spans 0.56.
        poseStack.m_85841_(-currentScale, -currentScale, currentScale);

        RenderSystem.enableBlend();
        RenderSystem.defaultBlendFunc();
        // With depth writes off, the text leaves no depth behind to block later draws.
        RenderSystem.depthMask(false);

        poseStack.m_85836_();
        // Back layer offset in font units before the flip is applied.
        poseStack.m_252880_(-0.6F, -0.6F, 0.0F);
        Matrix4f shadowMatrix = poseStack.m_85850_().m_252922_();
        font.m_271703_(this.text, textX, textY, shadowArgb, false, shadowMatrix, bufferSource, Font.DisplayMode.NORMAL, 0, 15728880);
        poseStack.m_85849_();

        poseStack.m_85836_();
        // A small nudge toward the viewer (local Z points away) keeps the main layer in front of
        // the back layer.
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
