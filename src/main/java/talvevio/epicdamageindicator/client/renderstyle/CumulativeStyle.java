/*
 * Shows a running damage total for one entity that grows with each new hit, plus a short-lived
 * small label for each single hit that fans out around the total. The constructor and
 * addDamageTenths add to the total, reformat its text and spawn a Detail. followEntity and
 * addDamageTenths only set a target, and tick eases the shown position toward it. tick also
 * advances the fade and every Detail, dropping Details that have finished. renderHud draws the
 * total at the given screen point in NORMAL_CUMULATIVE_COLOR, with each Detail offset from that
 * point. expireSoon starts a fade that a new hit cancels, and two static counters shared by all
 * instances spread successive Details across lanes.
 */
package talvevio.epicdamageindicator.client.renderstyle;

import talvevio.epicdamageindicator.client.engine.DamageNumberRenderData;
import talvevio.epicdamageindicator.client.engine.IDamageNumberRenderer;
import talvevio.epicdamageindicator.client.render.DamageDigitsRenderer;
import talvevio.epicdamageindicator.client.render.ScreenPoint;
import talvevio.epicdamageindicator.event.ModCommonEvents;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

public class CumulativeStyle implements IDamageNumberRenderer {

    private static final Minecraft MC = Minecraft.m_91087_();

    private static final int NORMAL_CUMULATIVE_COLOR = 0xFF2A2A;

    private static final double BASE_VERTICAL_OFFSET = 0.0D;

    /**
     * Details are drawn at 48% of the parent screen scale.
     */
    private static final float DETAIL_SCALE = 0.48F;
    /**
     * Pixels per world unit of Detail offset when the parent scale is 1.
     */
    private static final double DETAIL_SCREEN_DISTANCE = 36.0D;

    private static final double DETAIL_VERTICAL_OFFSET = 0.20D;

    /**
     * Detail life in ticks; fading starts at age 32, so the last 8 ticks fade.
     */
    private static final int DETAIL_MAX_AGE = 40;
    /**
     * Share of the remaining gap to the target that the total closes on each tick.
     */
    private static final double LERP_FACTOR = 0.35D;

    /**
     * Shared by every instance and advanced only in Detail's synchronized lane methods. Both start
     * at 0 and step once per Detail, so on one thread the rise lane mod 3 equals the vertical lane
     * plus 1, giving the repeating pairs (0,-1), (1,0), (2,1), (3,-1), (4,0), (5,1).
     */
    private static int riseLaneCounter = 0;
    private static int verticalLaneCounter = 0;

    private final int entityId;

    private double prevX;
    private double prevY;
    private double prevZ;

    private double x;
    private double y;
    private double z;

    private double targetX;
    private double targetY;
    private double targetZ;

    private boolean dead;
    /**
     * Set by expireSoon; while it is true, tick lowers alpha instead of holding it at 255.
     */
    private boolean fading;

    private int totalDamageTenths;
    private String text;

    private int alpha;
    private int prevAlpha;

    private float scale;
    private float prevScale;

    /**
     * One entry per hit still on screen; tick removes each entry when its own life ends,
     * independently of the total.
     */
    private final List<Detail> details = new ArrayList<>();

    public CumulativeStyle(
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

        Vec3 spawn = this.buildSpawnPosition(x, y, z);

        this.x = spawn.f_82479_;
        this.y = spawn.f_82480_;
        this.z = spawn.f_82481_;

        this.prevX = this.x;
        this.prevY = this.y;
        this.prevZ = this.z;

        this.targetX = this.x;
        this.targetY = this.y;
        this.targetZ = this.z;

        this.alpha = 255;
        this.prevAlpha = 255;

        this.scale = 0.032F;
        this.prevScale = this.scale;

        // The first hit also gets its own Detail, which carries the per-hit colour and size flags
        // that the total does not use.
        this.createDetail(damageTenths, color, outlineColor, big, critical);
    }

    public int getEntityId() {
        return this.entityId;
    }

    /**
     * A total is never reported as critical, whatever flags its hits carried.
     */
    public boolean isCritical() {
        return false;
    }

    public void addDamageTenths(
            int damageTenths,
            double x,
            double y,
            double z,
            int color,
            int outlineColor,
            boolean big,
            boolean critical
    ) {
        // Each hit adds its clamped amount and the text is reformatted from the new sum, so hits
        // of 25 and 17 tenths show as 42 tenths.
        this.totalDamageTenths += Math.max(0, damageTenths);
        this.text = ModCommonEvents.formatTenths(this.totalDamageTenths);

        // A new hit cancels any pending fade and revives a number already marked dead, restoring
        // full opacity at once.
        this.fading = false;
        this.dead = false;
        this.alpha = 255;

        // Only the target moves; tick eases the shown position toward it, so the total glides to
        // the new hit point.
        Vec3 updated = this.buildSpawnPosition(x, y, z);

        this.targetX = updated.f_82479_;
        this.targetY = updated.f_82480_;
        this.targetZ = updated.f_82481_;

        this.createDetail(damageTenths, color, outlineColor, big, critical);
    }

    public void followEntity(Entity entity) {
        if (entity == null || this.dead) {
            return;
        }

        // Unlike the AscendStyle anchor, this retargets all three axes; it is ignored once the
        // total is dead.
        Vec3 target = this.buildSpawnPosition(
                entity.m_20185_(),
                entity.m_20188_(),
                entity.m_20189_()
        );

        this.targetX = target.f_82479_;
        this.targetY = target.f_82480_;
        this.targetZ = target.f_82481_;
    }

    @Override
    public void expireSoon() {
        // Starts a gradual fade: tick removes 18 alpha per tick, so from 255 it takes 15 ticks to
        // reach 0 and be marked dead, unless addDamageTenths clears the flag first.
        this.fading = true;
    }

    @Override
    public void tick() {
        this.prevX = this.x;
        this.prevY = this.y;
        this.prevZ = this.z;
        this.prevAlpha = this.alpha;
        this.prevScale = this.scale;

        // Closes 22% of the gap to 0.032 on each tick, so any scale away from the rest value
        // settles back to it.
        this.scale = Mth.m_14179_(0.22F, this.scale, 0.032F);

        // When not fading, alpha is reset to 255 on every tick.
        this.alpha = this.fading ? Math.max(0, this.alpha - 18) : 255;

        // Each Detail is ticked and, once finished, removed through the iterator, so the list can
        // shrink during the walk without a ConcurrentModificationException.
        Iterator<Detail> iterator = this.details.iterator();

        while (iterator.hasNext()) {
            Detail current = iterator.next();
            current.tick();

            if (current.isDead()) {
                iterator.remove();
            }
        }

        // With a factor of 0.35, a gap of 1 block to the target shrinks to 0.65 after one tick and
        // to 0.4225 after two.
        this.x = Mth.m_14139_(LERP_FACTOR, this.x, this.targetX);
        this.y = Mth.m_14139_(LERP_FACTOR, this.y, this.targetY);
        this.z = Mth.m_14139_(LERP_FACTOR, this.z, this.targetZ);

        if (this.alpha <= 0) {
            this.markDead();
        }
    }

    @Override
    public DamageNumberRenderData getRenderData(float partialTick) {
        if (this.dead || this.text.isEmpty()) {
            return null;
        }

        double renderX = Mth.m_14139_(partialTick, this.prevX, this.x);
        double renderY = Mth.m_14139_(partialTick, this.prevY, this.y);
        double renderZ = Mth.m_14139_(partialTick, this.prevZ, this.z);

        int renderAlpha = Mth.m_269140_(partialTick, this.prevAlpha, this.alpha);

        if (renderAlpha <= 0) {
            return null;
        }

        // The total always uses NORMAL_CUMULATIVE_COLOR and clears the big and critical flags;
        // per-hit colours appear only on the Details.
        return new DamageNumberRenderData(
                new Vec3(renderX, renderY, renderZ),
                this.text,
                NORMAL_CUMULATIVE_COLOR,
                renderAlpha,
                this.scale,
                false,
                false
        );
    }

    @Override
    public void renderHud(GuiGraphics guiGraphics, ScreenPoint screenPoint, float partialTick) {
        int currentAlpha = Mth.m_269140_(partialTick, this.prevAlpha, this.alpha);

        if (currentAlpha <= 0 || this.text.isEmpty()) {
            return;
        }

        float renderScale = Mth.m_14179_(partialTick, this.prevScale, this.scale);
        // Scale is taken relative to the rest value 0.032, so a settled total draws at exactly the
        // screen point's scale.
        float finalScale = screenPoint.scale() * (renderScale / 0.032F);

        DamageDigitsRenderer.renderDamageNumber(
                guiGraphics,
                screenPoint,
                this.text,
                NORMAL_CUMULATIVE_COLOR,
                finalScale,
                currentAlpha
        );

        // Details are drawn after the total, each placed relative to the same screen point.
        for (Detail detail : this.details) {
            detail.renderHud(guiGraphics, screenPoint, partialTick);
        }
    }

    private void createDetail(
            int damageTenths,
            int color,
            int outlineColor,
            boolean big,
            boolean critical
    ) {
        this.details.add(
                new Detail(
                        ModCommonEvents.formatTenths(Math.max(0, damageTenths)),
                        color,
                        outlineColor,
                        big,
                        critical
                )
        );
    }

    // Pulls the spawn point toward the camera so it is not hidden inside the entity.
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

        // Shifts the point 0.58 blocks toward the camera: with the camera 10 blocks away along x,
        // the point moves 0.58 along x.
        return center.m_82549_(toCamera.m_82541_().m_82490_(0.58D));
    }

    public void markDead() {
        this.dead = true;
    }

    @Override
    public boolean isDead() {
        return this.dead;
    }

    /**
     * A per-hit label whose offset from the parent total follows a path chosen by its lanes. It
     * rises with falling speed, spreads sideways during its first 21 ticks and fades over the last
     * 8 of its 40 ticks.
     */
    private static final class Detail {
        private static final int MAX_AGE = DETAIL_MAX_AGE;

        private final String text;
        private final int color;
        private final int outlineColor;
        private final boolean big;
        private final boolean critical;

        private final int riseLane;
        private final int verticalLane;

        private final double spawnOffsetX;
        private final double riseTargetOffsetX;
        private final double riseDriftX;
        private final double riseArcYOffset;
        private final double initialVerticalOffset;
        private final double verticalTravelBias;

        private double prevOffsetX;
        private double prevOffsetY;

        private double offsetX;
        private double offsetY;

        private int age;
        private int alpha;
        private int prevAlpha;

        private boolean dead;

        private Detail(String text, int color, int outlineColor, boolean big, boolean critical) {
            this.text = text;
            // Only the low 24 RGB bits are kept, dropping any alpha byte; opacity comes from the
            // alpha field instead.
            this.color = color & 0xFFFFFF;
            this.outlineColor = outlineColor & 0xFFFFFF;
            this.big = big;
            this.critical = critical;

            this.alpha = 255;
            this.prevAlpha = 255;

            this.riseLane = nextRiseLane();
            this.verticalLane = nextVerticalLane();

            this.spawnOffsetX = getSpawnOffsetX(this.riseLane);
            this.riseTargetOffsetX = getRiseTargetOffsetX(this.riseLane);
            this.riseDriftX = getRiseDrift(this.riseLane);
            this.riseArcYOffset = getRiseArcYOffset(this.riseLane);
            this.initialVerticalOffset = getInitialVerticalOffset(this.verticalLane);
            this.verticalTravelBias = getVerticalTravelBias(this.verticalLane);

            this.offsetX = this.spawnOffsetX;
            // Starts 0.20 above the vertical lane's offset: lane -1 at 0.04, lane 0 at 0.20 and
            // lane 1 at 0.36.
            this.offsetY = this.initialVerticalOffset + DETAIL_VERTICAL_OFFSET;

            this.prevOffsetX = this.offsetX;
            this.prevOffsetY = this.offsetY;
        }
        /**
         * Returns 0 to 5 in rotation, wrapping back to 0 after 5.
         */
        private static synchronized int nextRiseLane() {
            int current = riseLaneCounter;
            riseLaneCounter = (riseLaneCounter + 1) % 6;
            return current;
        }

        // Cycles through the lanes -1, 0 and 1.
        private static synchronized int nextVerticalLane() {
            int current = verticalLaneCounter;
            verticalLaneCounter = (verticalLaneCounter + 1) % 3;
            return current - 1;
        }

        /**
         * Only lanes 0 to 2 have their own start offsets; lanes 3 to 5 take the default and start
         * centred.
         */
        private static double getSpawnOffsetX(int lane) {
            return switch (lane) {
                case 0 -> -0.16D;
                case 1 -> 0.00D;
                case 2 -> 0.16D;
                default -> 0.0D;
            };
        }

        /**
         * Rise targets fan out symmetrically from -0.52 to 0.52, with the outer lanes reaching
         * furthest.
         */
        private static double getRiseTargetOffsetX(int lane) {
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

        private static double getRiseDrift(int lane) {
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

        /**
         * Middle lanes arc upward and outer lanes dip slightly, forming a symmetric arch across
         * the six lanes.
         */
        private static double getRiseArcYOffset(int lane) {
            return switch (lane) {
                case 0 -> -0.05D;
                case 1 -> 0.01D;
                case 2 -> 0.045D;
                case 3 -> 0.045D;
                case 4 -> 0.01D;
                case 5 -> -0.05D;
                default -> 0.0D;
            };
        }

        private static double getInitialVerticalOffset(int lane) {
            return switch (lane) {
                case -1 -> -0.16D;
                case 0 -> 0.0D;
                case 1 -> 0.16D;
                default -> 0.0D;
            };
        }

        /**
         * Added to offsetY on every tick of the life, so vertical lane 1 gains about 0.8 extra
         * height over 40 ticks and lane -1 loses as much.
         */
        private static double getVerticalTravelBias(int lane) {
            return switch (lane) {
                case -1 -> -0.020D;
                case 0 -> 0.000D;
                case 1 -> 0.020D;
                default -> 0.0D;
            };
        }

        private void tick() {
            this.prevOffsetX = this.offsetX;
            this.prevOffsetY = this.offsetY;
            this.prevAlpha = this.alpha;

            // The vertical step is 0.16 minus 0.16 times an ease curve: at age 0 the curve is 0
            // and the step is the full 0.16; at age 20 (t = 0.5) the curve is 0.7925 and the step
            // is about 0.033; near the end the step approaches the lane bias alone.
            float lifeProgress = Mth.m_14036_(this.age / (float) MAX_AGE, 0.0F, 1.0F);
            float add = this.bezierLike(lifeProgress, 0.0F, 0.78F, 1.0F, 1.0F) * 0.16F;

            this.offsetY += 0.16F - add + this.verticalTravelBias;

            if (this.age <= 20) {
                // During ages 0 to 20, offsetX moves by how much a lerp from the spawn offset to
                // the rise target changes between spreadProgress - 0.08 and spreadProgress. For
                // rise lane 0 (range -0.36) at age 10 that is 0.08 × -0.36 = -0.0288, plus half
                // the lane drift, -0.025.
                float spreadProgress = Mth.m_14036_(this.age / 20.0F, 0.0F, 1.0F);
                double currentTargetOffset = Mth.m_14139_(
                        spreadProgress,
                        this.spawnOffsetX,
                        this.riseTargetOffsetX
                );

                // Clamping at 0 means age 0 adds no spread step, since both lerps then sit at the
                // spawn offset.
                double previousTargetOffset = Mth.m_14139_(
                        Math.max(0.0F, spreadProgress - 0.08F),
                        this.spawnOffsetX,
                        this.riseTargetOffsetX
                );

                this.offsetX += currentTargetOffset - previousTargetOffset;
                this.offsetX += this.riseDriftX * 0.5D;

                // This extra lift grows with spread progress; on rise lane 2 with vertical lane 1
                // at age 10 it is (0.045 + 0.02) × 0.5 × 0.12 = 0.0039.
                this.offsetY += (this.riseArcYOffset + this.verticalTravelBias) * spreadProgress * 0.12D;
            }

            // Alpha holds at 255 until age 32, then falls linearly, giving 127 at age 36; the
            // 40-tick limit ends the Detail while alpha is still 31.
            float fadeProgress = Mth.m_14036_((this.age - 32.0F) / 8.0F, 0.0F, 1.0F);
            this.alpha = (int) (255.0F * (1.0F - fadeProgress));

            this.age++;

            if (this.age >= MAX_AGE || this.alpha <= 0) {
                this.dead = true;
            }
        }

        private void renderHud(GuiGraphics guiGraphics, ScreenPoint parentPoint, float partialTick) {
            double renderOffsetX = Mth.m_14139_(partialTick, this.prevOffsetX, this.offsetX);
            double renderOffsetY = Mth.m_14139_(partialTick, this.prevOffsetY, this.offsetY);
            int renderAlpha = Mth.m_269140_(partialTick, this.prevAlpha, this.alpha);

            if (renderAlpha <= 0) {
                return;
            }

            // Big or critical hits draw their Details 5% larger.
            float scale = parentPoint.scale()
                    * DETAIL_SCALE
                    * (this.big || this.critical ? 1.05F : 1.0F);

            // World offsets become pixels through scale times 36: an offset of 0.16 at scale 1 is
            // 5.76 pixels. offsetX lies along the camera's right, so it is the sideways offset on
            // screen whichever way the camera faces.
            float screenX = parentPoint.x()
                    + (float) (
                    renderOffsetX
                            * parentPoint.scale()
                            * DETAIL_SCREEN_DISTANCE
            );

            // The offset is subtracted because screen y grows downward, so a positive offsetY
            // lifts the label.
            float screenY = parentPoint.y()
                    - (float) (
                    renderOffsetY
                            * parentPoint.scale()
                            * DETAIL_SCREEN_DISTANCE
            );

            DamageDigitsRenderer.renderDamageNumber(
                    guiGraphics,
                    screenX,
                    screenY,
                    this.text,
                    this.color,
                    scale,
                    renderAlpha
            );
        }

        /**
         * Cubic Bernstein blend of four scalar control values; with 0, 0.78, 1, 1 it rises quickly
         * and flattens near t = 1.
         */
        private float bezierLike(float t, float p0, float p1, float p2, float p3) {
            float inverse = 1.0F - t;

            return inverse * inverse * inverse * p0
                    + 3.0F * inverse * inverse * t * p1
                    + 3.0F * inverse * t * t * p2
                    + t * t * t * p3;
        }

        private boolean isDead() {
            return this.dead;
        }
    }
}
