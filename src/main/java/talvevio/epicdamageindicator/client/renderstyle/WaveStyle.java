/*
 * Animates one floating damage number: it spawns half a block toward the camera from a hit
 * position, rises steadily and fades out over 40 ticks. On the HUD its digits are drawn one by
 * one, each bobbing on a sine wave that starts later for each position. tick updates position and
 * alpha once per game tick while keeping the previous values, which getRenderData and renderHud
 * blend by partialTick. followEntity can move the horizontal anchor between ticks, and x and z are
 * drawn toward it on every tick. Once dead is set, getRenderData returns null.
 */
package talvevio.epicdamageindicator.client.renderstyle;

import talvevio.epicdamageindicator.client.engine.DamageNumberRenderData;
import talvevio.epicdamageindicator.client.engine.IDamageNumberRenderer;
import talvevio.epicdamageindicator.client.render.DamageDigitsRenderer;
import talvevio.epicdamageindicator.client.render.ScreenPoint;
import talvevio.epicdamageindicator.event.ModCommonEvents;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

public class WaveStyle implements IDamageNumberRenderer {

    private static final Minecraft MC = Minecraft.m_91087_();

    /**
     * Lifetime in ticks. The number is marked dead when age reaches 40.
     */
    private static final int LIFETIME = 40;

    /**
     * Rise per tick with no pull back, so a number climbs 1.6 blocks over a full lifetime.
     */
    private static final double RISE_SPEED = 0.040;

    /**
     * BASE_SCALE is also the reference in renderHud, so a big or critical number draws at 0.042 /
     * 0.032, about 1.31 times the screen point's scale.
     */
    private static final float BASE_SCALE = 0.032f;
    private static final float BIG_SCALE = 0.042f;

    private static final double BASE_VERTICAL_OFFSET = 0.0;

    /**
     * Wave-specific tuning.
     */
    private static final int CHAR_DELAY = 2; // ticks per character
    private static final float WAVE_AMPLITUDE = 3.0f; // pixels

    private final int entityId;

    /**
     * Anchor that x and z are drawn toward each tick. followEntity updates only baseX and baseZ.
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

    private boolean dead;
    private int age;

    private final int totalDamageTenths;
    private final String text;
    private final int color;
    private final int outlineColor;
    private final boolean big;
    private final boolean critical;

    /**
     * Set once in the constructor and never changed by tick, so prevScale always equals scale.
     */
    private float scale;
    private float prevScale;

    private int alpha;
    private int prevAlpha;

    public WaveStyle(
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

        // Only the horizontal anchor tracks the entity, and y keeps rising on its own.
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

        // There is no sliding here: x and z close 45% of the gap to the anchor each tick. After
        // the entity moves one block, the number covers 0.45 of that move on the next tick and
        // about 0.70 after two.
        double lerpFactor = 0.45;

        this.x = Mth.m_14139_(lerpFactor, this.x, this.baseX );
        this.z = Mth.m_14139_(lerpFactor, this.z, this.baseZ );

        this.y += RISE_SPEED;

        // Linear fade over the last ten ticks. At age 35 alpha is (int)(255 * 0.5) = 127, and at
        // age 39 it is 25. The age limit then ends the number.
        if (this.age > 30) {
            float fadeT = (this.age - 30) / 10.0f;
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
        // Returns null when the number is dead, the text is empty, or the blended alpha has
        // reached zero.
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
        // The ratio to BASE_SCALE keeps a normal number at the screen point's own scale.
        float finalScale = screenPoint.scale() * (renderScale / BASE_SCALE);

        renderSequentialWithWave(
                guiGraphics,
                screenPoint.x(),
                screenPoint.y(),
                this.text,
                this.color,
                finalScale,
                currentAlpha
        );
    }

    /**
     * Waves per character:
     * - color: same style (texture chosen from base color)
     * - movement: each digit moves up/down in a sine wave with phase shift
     */
    private void renderSequentialWithWave(
            GuiGraphics guiGraphics,
            float screenX,
            float screenY,
            String text,
            int color,
            float scale,
            int alpha
    ) {
        if (text == null || text.isEmpty()) return;

        ResourceLocation texture = chooseTexture(color);

        // The caller's scale is multiplied by DamageDigitsRenderer.SIZE_FACTOR. All positions
        // below are in unscaled glyph pixels inside that transform.
        float finalScale = scale * DamageDigitsRenderer.SIZE_FACTOR;

        // Layout in unscaled glyph pixels
        float cellAdvance = 26.0f;

        // The width spans one full cell plus one 26-pixel advance for each further character, so a
        // three-character text is CELL_WIDTH + 52 wide. Subtracting half of it centers the row on
        // the screen point.
        float totalWidth = DamageDigitsRenderer.CELL_WIDTH + (text.length() - 1) * cellAdvance;

        float firstX = -(totalWidth / 2.0f);
        float firstY = -27.5f;

        // Translates to the screen point and scales around it. The single call after the loop
        // undoes this so later HUD drawing is unaffected, and the two must stay paired.
        guiGraphics.m_280168_().m_85836_();
        guiGraphics.m_280168_().m_252880_(screenX, screenY, 0.0f);
        guiGraphics.m_280168_().m_85841_(finalScale, finalScale, 1.0f);

        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            // Characters outside 0-9 are not drawn, but the index still advances, so each one
            // leaves a gap of one advance in the row.
            if (c < '0' || c > '9') continue;

            int digit = c - '0';
            float x = firstX + i * cellAdvance;

            // Wave offset: delay by CHAR_DELAY ticks per char
            int charAge = this.age - (i * CHAR_DELAY);
            float waveOffset = 0.0f;

            // Each character waits i * CHAR_DELAY ticks before moving. At age 5, the third
            // character (i = 2) has charAge 1 and is offset by sin(0.5) * 3, about 1.44, while the
            // fourth is still level. The sine uses whole ticks, not partialTick, so the wave steps
            // once per tick.
            if (charAge > 0) {
                float phase = (float) Math.sin(charAge * 0.5);
                waveOffset = phase * WAVE_AMPLITUDE;
            }

            float y = firstY + waveOffset;

            DamageDigitsRenderer.drawDigit(
                    guiGraphics,
                    texture,
                    digit,
                    Math.round(x),
                    Math.round(y),
                    alpha
            );
        }

        guiGraphics.m_280168_().m_85849_();
    }

    private static ResourceLocation chooseTexture(int color) {
        // Only the RGB bits are compared, ignoring any alpha in the high byte. A color matching
        // none of the three known damage colors falls back to the red digit texture.
        int rgb = color & 0xFFFFFF;

        if (rgb == DamageDigitsRenderer.NORMAL_DAMAGE_COLOR) {
            return DamageDigitsRenderer.DAMAGE_DIGITS_RED;
        }

        if (rgb == DamageDigitsRenderer.CRITICAL_DAMAGE_COLOR) {
            return DamageDigitsRenderer.DAMAGE_DIGITS_YELLOW;
        }

        if (rgb == DamageDigitsRenderer.MAGIC_DAMAGE_COLOR) {
            return DamageDigitsRenderer.DAMAGE_DIGITS_PURPLE;
        }

        return DamageDigitsRenderer.DAMAGE_DIGITS_RED;
    }

    /**
     * Moves the point 0.5 blocks toward the camera so the number sits in front of the hit
     * position. If MC.f_91063_ is null, or the camera is within 0.01 blocks (squared distance
     * under 0.0001) so that no direction exists, the point is returned unchanged.
     */
    private Vec3 buildSpawnPosition(double x, double y, double z) {
        Vec3 center = new Vec3(x, y + BASE_VERTICAL_OFFSET, z );

        if (MC.f_91063_ == null) return center;

        Vec3 cameraPosition = MC.f_91063_.m_109153_().m_90583_();
        Vec3 toCamera = cameraPosition.m_82546_(center);

        if (toCamera.m_82556_() < 0.0001) return center;

        return center.m_82549_(toCamera.m_82541_().m_82490_(0.50));
    }

    public void markDead() {
        this.dead = true;
    }

    @Override
    public boolean isDead() {
        return this.dead;
    }
}
