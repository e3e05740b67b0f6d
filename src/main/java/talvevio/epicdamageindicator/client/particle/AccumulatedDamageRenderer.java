/*
 * Keeps one running damage total beside an entity, shown with one decimal place only when the
 * total is not whole, and fades it out once told to. The constructor and addDamageTenths set the
 * total and place the number from a hit position. followEntity pulls it toward the entity's head,
 * and tick eases scale and alpha and decides when it dies. render interpolates between the
 * previous and current tick values. Every placement passes through buildSpawnDisplacement, which
 * reads the client camera, so the number sits in front of the target and to the viewer's right.
 */
package talvevio.epicdamageindicator.client.particle;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import java.util.Locale;

import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;
import org.joml.Vector3f;

public class AccumulatedDamageRenderer implements IDamageNumberRenderer {
    
    private static final Minecraft mc = Minecraft.m_91087_();
    
    private final int entityId;
    private double prevX, prevY, prevZ;
    private double x, y, z;
    
    private boolean dead;
    private int age;
    
    /**
     * Damage times ten; each added amount is clamped at zero before it is summed.
     */
    private int totalDamageTenths;
    private String text;
    
    private int color;
    private boolean big;
    private int alpha;
    private int prevAlpha;
    private float scale;
    private float prevScale;
    /**
     * -1 means the width of text must be measured at the next render; addDamageTenths sets it back
     * because the text changes.
     */
    private int textWidth = -1;
    
    /**
     * Set by expireSoon and cleared by any new hit, so a hit during the fade brings the number
     * back to full alpha.
     */
    private boolean fading = false;
    
    public AccumulatedDamageRenderer(int entityId, int damageTenths, double x, double y, double z, int color, boolean big) {
        this.entityId = entityId;
        this.totalDamageTenths = Math.max(0, damageTenths);
        this.text = formatTenths(totalDamageTenths);
        this.color = color & 0xFFFFFF;
        this.big = big;
        
        Vec3 spawn = buildSpawnDisplacement(x, y, z);
        
        this.x = spawn.f_82479_;
        this.y = spawn.f_82480_;
        this.z = spawn.f_82481_;
        
        this.prevX = this.x;
        this.prevY = this.y;
        this.prevZ = this.z;
        
        this.alpha = 255;
        this.prevAlpha = 255;
        // Starts between the two tick targets (0.028 normal, 0.034 big), so a fresh number eases
        // slightly smaller or larger.
        this.scale = 0.030F;
        this.prevScale = 0.030F;
    }
    
    public void addDamageTenths(int damageTenths, double x, double y, double z, int color, boolean big) {
        totalDamageTenths += Math.max(0, damageTenths);
        text = formatTenths(totalDamageTenths);
        this.color = color & 0xFFFFFF;
        // Once any hit was big, the total stays big.
        this.big = this.big || big;
        this.textWidth = -1;
        this.fading = false;
        this.alpha = 255;
        // Setting scale above the tick target (0.032 vs 0.028, 0.038 vs 0.034) makes each new hit
        // pop, then tick eases it back.
        this.scale = this.big ? 0.038F : 0.032F;
        
        Vec3 updated = buildSpawnDisplacement(x, y, z);
        // Moves 35% of the way to the new spot, e.g. x from 0.0 toward 1.0 gives 0.35, so repeated
        // hits slide the number rather than jump it.
        this.x = Mth.m_14139_(0.35D, this.x, updated.f_82479_);
        this.y = Mth.m_14139_(0.35D, this.y, updated.f_82480_);
        this.z = Mth.m_14139_(0.35D, this.z, updated.f_82481_);
    }
    
    public void followEntity(Entity entity) {
        if (entity == null) {
            return;
        }
        
        double targetX = entity.m_20185_();
        // Aims 0.35 above the top of the entity's box; buildSpawnDisplacement lowers it by 0.30,
        // so the centre ends 0.05 above the top before the camera offsets.
        double targetY = entity.m_20191_().f_82292_ + 0.35D;
        double targetZ = entity.m_20189_();
        
        Vec3 target = buildSpawnDisplacement(targetX, targetY, targetZ);
        x = Mth.m_14139_(0.45D, x, target.f_82479_);
        y = Mth.m_14139_(0.45D, y, target.f_82480_);
        z = Mth.m_14139_(0.45D, z, target.f_82481_);
    }
    
    /**
     * 125 gives "12.5" and 120 gives "12"; Locale.US keeps the decimal point a dot whatever the
     * system locale is.
     */
    private static String formatTenths(int tenths) {
        if (tenths % 10 == 0) {
            return Integer.toString(tenths / 10);
        }
        
        return String.format(Locale.US, "%.1f", tenths / 10.0F);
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
        Vec3 right = look.m_82537_(up);
        
        // Looking straight up or down makes the cross product with world up nearly zero, so it
        // cannot be normalised; world +X is used instead.
        if (right.m_82556_() < 0.0001D) {
            return new Vec3(1.0D, 0.0D, 0.0D);
        }
        
        return right.m_82541_();
    }
    
    private Vec3 getCameraUp() {
        return new Vec3(0.0D, 1.0D, 0.0D);
    }
    
    /**
     * Result is the lowered point moved 0.68 toward the camera, 0.42 to the camera's right and
     * 0.08 up. With no player or renderer, or with the camera on the point, a fixed +X offset is
     * used.
     */
    private Vec3 buildSpawnDisplacement(double x, double y, double z) {
        double loweredY = y - 0.30D;
        Vec3 center = new Vec3(x, loweredY, z);
        
        if (mc.f_91074_ == null || mc.f_91063_ == null) {
            return center.m_82520_(0.42D, 0.08D, 0.0D);
        }
        
        Vec3 camPos = mc.f_91063_.m_109153_().m_90583_();
        Vec3 toCamera = camPos.m_82546_(center);
        
        if (toCamera.m_82556_() < 0.0001D) {
            return center.m_82520_(0.42D, 0.08D, 0.0D);
        }
        
        Vec3 towardViewer = toCamera.m_82541_().m_82490_(0.68D);
        Vec3 right = getCameraRight();
        Vec3 up = getCameraUp();
        
        return center.m_82549_(towardViewer)
                .m_82549_(right.m_82490_(0.42D))
                .m_82549_(up.m_82490_(0.08D));
    }
    
    @Override
    public void expireSoon() {
        fading = true;
    }
    
    @Override
    public void tick() {
        prevX = x;
        prevY = y;
        prevZ = z;
        prevAlpha = alpha;
        prevScale = scale;
        
        // Scale eases 22% of the remaining gap each tick, e.g. 0.038 toward 0.034 gives about
        // 0.0371.
        float targetScale = big ? 0.034F : 0.028F;
        scale = Mth.m_14179_(0.22F, scale, targetScale);
        
        if (fading) {
            // From 255, losing 18 per tick reaches 0 on the 15th fading tick, after which the
            // number is marked dead.
            alpha = Math.max(0, alpha - 18);
        } else {
            alpha = 255;
        }
        
        if (age++ >= 999999 || alpha <= 0) {
            markDead();
        }
    }
    
    @Override
    public void render(MultiBufferSource.BufferSource bufferSource, Camera camera, float partialTick) {
        Font font = mc.f_91062_;
        
        // Width is measured lazily here, since the font is only needed at render time.
        if (textWidth < 0) {
            textWidth = font.m_92895_(text);
        }
        
        // Empty text would draw nothing, so the number is retired.
        if (textWidth == 0) {
            markDead();
            return;
        }
        
        double renderX = Mth.m_14139_(partialTick, prevX, x);
        double renderY = Mth.m_14139_(partialTick, prevY, y);
        double renderZ = Mth.m_14139_(partialTick, prevZ, z);
        
        Vec3 camPos = camera.m_90583_();
        // The pose stack below starts from identity, so the position must be relative to the
        // camera.
        double dx = renderX - camPos.f_82479_;
        double dy = renderY - camPos.f_82480_;
        double dz = renderZ - camPos.f_82481_;
        
        int currentAlpha = Mth.m_269140_(partialTick, prevAlpha, alpha);
        float currentScale = Mth.m_14179_(partialTick, prevScale, scale);
        
        if (currentAlpha <= 0 || currentScale <= 0.0F) {
            return;
        }
        
        // Keeps 20% of each channel, e.g. 0xFF8000 becomes 0x331900; the dark colour is the front
        // layer and the full colour is the offset layer behind it.
        int darkRgb = darkenColor(color, 0.20F);
        
        int mainArgb = (currentAlpha << 24) | darkRgb;
        int shadowArgb = (currentAlpha << 24) | color;
        
        float textX = -textWidth / 2.0F;
        float textY = -font.f_92710_ / 2.0F;
        
        PoseStack poseStack = new PoseStack();
        
        poseStack.m_85836_();
        poseStack.m_85837_(dx, dy, dz);
        
        poseStack.m_252781_(Axis.f_252436_.m_252977_(-camera.m_90590_()));
        poseStack.m_252781_(Axis.f_252529_.m_252977_(camera.m_90589_()));
        poseStack.m_252880_(0.0F, 0.0F, -0.015F);
        // Negative X and Y undo the font's downward Y and mirrored X so the text reads upright
        // toward the viewer; the size turns font pixels into world units.
        poseStack.m_85841_(-currentScale, -currentScale, currentScale);
        
        RenderSystem.enableBlend();
        RenderSystem.defaultBlendFunc();
        // Depth writes stay off so the two overlapping text layers and nearby numbers do not hide
        // each other.
        RenderSystem.depthMask(false);
        
        poseStack.m_85836_();
        poseStack.m_252880_(-0.65F, -0.65F, 0.0F);
        
        Matrix4f shadowMatrix = poseStack.m_85850_().m_252922_();
        font.m_271703_(text, textX, textY, shadowArgb, false,
                shadowMatrix, bufferSource, Font.DisplayMode.NORMAL, 0, 15728880);
        poseStack.m_85849_();
        
        poseStack.m_85836_();
        // The front layer is pulled 0.010 toward the viewer (local Z points away) from the shadow
        // layer, which sits offset by -0.65 on X and Y.
        poseStack.m_252880_(0.0F, 0.0F, -0.010F);
        Matrix4f mainMatrix = poseStack.m_85850_().m_252922_();
        font.m_271703_(text, textX, textY, mainArgb, false,
                mainMatrix, bufferSource, Font.DisplayMode.NORMAL, 0, 15728880);
        poseStack.m_85849_();
        
        // The text is only queued so far; drawing it now lets it draw with depth writes off.
        bufferSource.m_109911_();
        RenderSystem.depthMask(true);
        RenderSystem.disableBlend();
        // Pops the push made before the camera translation, leaving the local stack balanced.
        poseStack.m_85849_();
    }
    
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
