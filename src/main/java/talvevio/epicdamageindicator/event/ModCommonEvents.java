/*
 * Turns damage dealt by server players into damage-number packets sent to that player.
 * onLivingDamage filters each hit, picks a style from its msgId string or a crit check, adds the
 * hit to a per-target DamageAccumulator and records the attacker. At the end of each server tick,
 * onServerTick flushes ready accumulators to that attacker and prunes both maps. A hit that takes
 * m_21223_ to zero or below is flushed at once instead. Both static maps are keyed by the target's
 * m_19879_ id.
 */
package talvevio.epicdamageindicator.event;

import talvevio.epicdamageindicator.EpicDamageIndicator;
import talvevio.epicdamageindicator.network.DamageNumberS2CPacket;
import talvevio.epicdamageindicator.network.ModNetwork;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.living.LivingDamageEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = EpicDamageIndicator.MOD_ID, bus = Mod.EventBusSubscriber.Bus.FORGE)
public class ModCommonEvents {

    public static final int NORMAL_DAMAGE_COLOR = 0xFF2A2A;
    public static final int CRITICAL_DAMAGE_COLOR = 0xFFD21F;
    public static final int MAGIC_DAMAGE_COLOR = 0xB04CFF;
    public static final int FIRE_DAMAGE_COLOR = 0xFF8A1E;
    public static final int POISON_DAMAGE_COLOR = 0x5FD13A;
    public static final int ICE_DAMAGE_COLOR = 0x6FD8FF;
    public static final int WITHER_DAMAGE_COLOR = 0x3D3D3D;

    public static final int NORMAL_OUTLINE_COLOR = 0;
    public static final int CRITICAL_OUTLINE_COLOR = 0x6B3F00;

    private static final String CRIT_MARKER_TICK_KEY = "talvevio_crit_tick";
    private static final String CRIT_MARKER_ATTACKER_KEY = "talvevio_crit_attacker";
    private static final String CRIT_MARKER_DIRECT_KEY = "talvevio_crit_direct";
    private static final String CRIT_MARKER_TARGET_KEY = "talvevio_crit_target";
    private static final String CRIT_MARKER_CONSUMED_KEY = "talvevio_crit_consumed";
    private static final long MAX_CRIT_MARKER_AGE_TICKS = 2L;

    /**
     * Holds one pending batch per target id. An entry is created on the first hit and removed by
     * onServerTick two ticks after it goes empty.
     */
    private static final Map<Integer, DamageAccumulator> DAMAGE_ACCUMULATORS = new HashMap<>();
    /**
     * Maps each target id to the player who receives its number. The player who hit most recently
     * overwrites any earlier one.
     */
    private static final Map<Integer, ServerPlayer> LAST_ATTACKERS = new HashMap<>();

    /**
     * When true, only the persistent-data crit marker makes a hit critical, and isCriticalHit is
     * ignored.
     */
    public static boolean RPG_CRITS_ENABLED = false;

    private ModCommonEvents() {}

    @SubscribeEvent
    public static void onServerTick(TickEvent.ServerTickEvent event) {
        if (event.phase != TickEvent.Phase.END) return;

        DAMAGE_ACCUMULATORS.forEach((entityId, acc) -> {
            // Ticking first gives a hit from this tick an age of 1. With WINDOW_TICKS at 1, that
            // hit is flushed in this same pass.
            acc.tick();

            if (acc.shouldSpawn() && !acc.isEmpty()) {
                ServerPlayer attacker = LAST_ATTACKERS.get(entityId);
                // With no live recorded attacker, the batch is dropped: the reset below still
                // runs, but nothing is sent.
                if (attacker != null && !attacker.m_213877_()) {
                    // The target is looked up through the attacker's m_9236_. A null result sends
                    // the number from the coordinates saved at the last hit.
                    LivingEntity target = (LivingEntity)attacker.m_9236_().m_6815_(entityId);
                    if (target != null) {
                        sendDamagePacket(target, acc);
                    } else {
                        sendDamagePacketDead(entityId, acc);
                    }
                }
                acc.reset();
            }
        });

        LAST_ATTACKERS.entrySet().removeIf(entry -> {
            ServerPlayer player = entry.getValue();
            return player == null || player.m_213877_();
        });

        // Trace: after a flush resets age to 0, the next tick makes it 1, so the entry is kept;
        // the tick after makes it 2, and the entry is removed.
        DAMAGE_ACCUMULATORS.entrySet().removeIf(entry -> {
            DamageAccumulator acc = entry.getValue();
            return acc.isEmpty() && acc.age >= 2;
        });
    }

    @SubscribeEvent
    public static void onLivingDamage(LivingDamageEvent event) {
        LivingEntity target = event.getEntity();
        // Returns early when the target's m_9236_ reports m_5776_ as true, so accumulation and
        // sending happen only when it is false.
        if (target.m_9236_().m_5776_()) {
            return;
        }

        float amount = event.getAmount();
        // Accepts amounts above 0 and up to 100000. NaN, infinities and larger values are ignored.
        if (!Float.isFinite(amount) || amount <= 0f || amount >= Float.MAX_VALUE || amount > 100_000f) {
            return;
        }

        DamageSource source = event.getSource();
        Entity attackerEntity = source.m_7639_();
        // Counts only hits whose m_7639_ entity is a ServerPlayer. The pattern binds that player
        // as the packet recipient.
        if (!(attackerEntity instanceof ServerPlayer attacker)) {
            return;
        }

        boolean isFire = isFireDamage(source);
        boolean isPoison = isPoisonDamage(source);
        boolean isIce = isIceDamage(source);
        boolean isWither = isWitherDamage(source);
        // Magic counts only when none of the four element checks matched.
        boolean isMagic = !isFire && !isPoison && !isIce && !isWither && isMagicDamage(source);
        // This runs on every hit, even when an element wins, so a valid crit marker is consumed
        // here whatever the final style turns out to be.
        boolean hasCustomCritMarker = isCustomCritical(target, source);
        boolean hasVanillaCrit = isCriticalHit(source);
        boolean isCritical;
        // Elements and magic always block a crit. For example, a fire hit with a fresh marker gets
        // the fire color and isCritical false.
        if (RPG_CRITS_ENABLED) {
            isCritical = !isMagic && !isFire && !isPoison && !isIce && !isWither && hasCustomCritMarker;
        } else {
            isCritical = !isMagic && !isFire && !isPoison && !isIce && !isWither && (hasCustomCritMarker || hasVanillaCrit);
        }

        int color;
        int outlineColor;
        boolean big = false;

        // Style precedence is fire, poison, ice, wither, magic, critical, then normal. Only a
        // critical hit gets a non-zero outline and the big flag.
        if (isFire) {
            color = FIRE_DAMAGE_COLOR;
            outlineColor = NORMAL_OUTLINE_COLOR;
        } else if (isPoison) {
            color = POISON_DAMAGE_COLOR;
            outlineColor = NORMAL_OUTLINE_COLOR;
        } else if (isIce) {
            color = ICE_DAMAGE_COLOR;
            outlineColor = NORMAL_OUTLINE_COLOR;
        } else if (isWither) {
            color = WITHER_DAMAGE_COLOR;
            outlineColor = NORMAL_OUTLINE_COLOR;
        } else if (isMagic) {
            color = MAGIC_DAMAGE_COLOR;
            outlineColor = NORMAL_OUTLINE_COLOR;
        } else if (isCritical) {
            color = CRITICAL_DAMAGE_COLOR;
            outlineColor = CRITICAL_OUTLINE_COLOR;
            big = true;
        } else {
            color = NORMAL_DAMAGE_COLOR;
            outlineColor = NORMAL_OUTLINE_COLOR;
        }

        int entityId = target.m_19879_();
        DAMAGE_ACCUMULATORS.computeIfAbsent(entityId, k -> new DamageAccumulator());
        DAMAGE_ACCUMULATORS.get(entityId).addDamage(amount, source, color, outlineColor, big, isCritical, target.m_20185_(), target.m_20188_(), target.m_20189_());

        // This overwrites any earlier attacker, so a batch hit by two players goes only to the one
        // who hit last.
        LAST_ATTACKERS.put(entityId, attacker);

        // Lethal hits are flushed now, using the target's live position. For example, m_21223_ of
        // 4 and an amount of 6 gives -2, so the number is sent at once and the next tick finds the
        // accumulator empty.
        if (target.m_21223_() - amount <= 0f) {
            DamageAccumulator acc = DAMAGE_ACCUMULATORS.get(entityId);
            if (acc != null && !acc.isEmpty()) {
                sendDamagePacket(target, acc);
                acc.reset();
            }
        }
    }

    private static void sendDamagePacket(LivingEntity target, DamageAccumulator acc) {
        float totalDamage = acc.getTotalDamage();
        // Converts the total to rounded tenths. For example, 7.25 gives 72.5, which Math.round
        // turns into 73; the clamp keeps the result non-negative.
        int damageTenths = Math.max(0, Math.round(totalDamage * 10f));

        String text = formatTenths(damageTenths);

        DamageNumberS2CPacket packet = new DamageNumberS2CPacket(
                target.m_19879_(),
                damageTenths,
                target.m_20185_(), target.m_20188_(), target.m_20189_(),
                text,
                acc.getLastColor(),
                acc.getLastOutlineColor(),
                acc.isLastBig(),
                acc.isLastCritical()
        );

        ServerPlayer attacker = LAST_ATTACKERS.get(target.m_19879_());
        if (attacker != null && !attacker.m_213877_()) {
            ModNetwork.sendToPlayer(packet, attacker);
        }
    }

    /**
     * Builds the same packet as sendDamagePacket, but from the id and coordinates stored at the
     * last hit, for when the target is no longer found.
     */
    private static void sendDamagePacketDead(int entityId, DamageAccumulator acc) {
        float totalDamage = acc.getTotalDamage();
        int damageTenths = Math.max(0, Math.round(totalDamage * 10f));

        String text = formatTenths(damageTenths);

        DamageNumberS2CPacket packet = new DamageNumberS2CPacket(
                entityId,
                damageTenths,
                acc.getLastX(), acc.getLastY(), acc.getLastZ(),
                text,
                acc.getLastColor(),
                acc.getLastOutlineColor(),
                acc.isLastBig(),
                acc.isLastCritical()
        );

        ServerPlayer attacker = LAST_ATTACKERS.get(entityId);
        if (attacker != null && !attacker.m_213877_()) {
            ModNetwork.sendToPlayer(packet, attacker);
        }
    }

    /**
     * Shows whole numbers only: tenths round to the nearest unit with a floor of 1. So 3 shows
     * "1", 15 shows "2" and 73 shows "7", while zero or less shows "0".
     */
    public static String formatTenths(int tenths) {
        if (tenths <= 0) {
            return "0";
        }

        int roundedDamage = Math.max(1, Math.round(tenths / 10f));
        return Integer.toString(roundedDamage);
    }

    private static boolean isCriticalHit(DamageSource source) {
        Entity attacker = source.m_7639_();
        if (attacker instanceof Player player) {
            // A player attacker counts as critical when f_19789_ is positive and m_20096_,
            // m_20069_, m_6147_ and m_20159_ are all false. Any other attacker never counts as
            // critical.
            return player.f_19789_ > 0.0F && !player.m_20096_() && !player.m_20069_() && !player.m_6147_() && !player.m_20159_();
        }
        return false;
    }

    private static boolean isCustomCritical(LivingEntity target, DamageSource source) {
        CompoundTag tag = target.getPersistentData();
        long critTick = tag.m_128454_(CRIT_MARKER_TICK_KEY);
        if (critTick <= 0L) {
            return false;
        }

        long currentTick = target.m_9236_().m_46467_();
        long age = currentTick - critTick;
        // The marker is valid for 0 to 2 ticks after its stored tick. For example, with a marker
        // set at tick 100, a hit at 102 passes and a hit at 103 does not.
        if (age < 0L || age > MAX_CRIT_MARKER_AGE_TICKS) {
            return false;
        }

        if (tag.m_128451_(CRIT_MARKER_TARGET_KEY) != target.m_19879_()) {
            return false;
        }

        Entity attacker = source.m_7639_();
        int markedAttackerId = tag.m_128451_(CRIT_MARKER_ATTACKER_KEY);
        if (attacker == null || attacker.m_19879_() != markedAttackerId) {
            return false;
        }

        Entity direct = source.m_7640_();
        int markedDirectId = tag.m_128451_(CRIT_MARKER_DIRECT_KEY);
        // A stored direct id of -1 accepts any direct entity, including none.
        if (markedDirectId != -1 && (direct == null || direct.m_19879_() != markedDirectId)) {
            return false;
        }

        // Each marker yields at most one critical: the flag is set on success, so later hits
        // inside the window count as normal.
        if (tag.m_128471_(CRIT_MARKER_CONSUMED_KEY)) {
            return false;
        }

        tag.m_128379_(CRIT_MARKER_CONSUMED_KEY, true);
        return true;
    }

    private static boolean isMagicDamage(DamageSource source) {
        String msgId = source.m_269415_().f_268677_();
        return "magic".equals(msgId) || "indirectMagic".equals(msgId);
    }

    private static boolean isFireDamage(DamageSource source) {
        String msgId = source.m_269415_().f_268677_();
        return "inFire".equals(msgId)
                || "onFire".equals(msgId)
                || "lava".equals(msgId)
                || "hotFloor".equals(msgId)
                || "campfire".equals(msgId);
    }

    private static boolean isIceDamage(DamageSource source) {
        String msgId = source.m_269415_().f_268677_();
        return "freeze".equals(msgId) || "freezing".equals(msgId);
    }

    private static boolean isPoisonDamage(DamageSource source) {
        String lower = source.m_269415_().f_268677_().toLowerCase(Locale.ROOT);
        // Case-insensitive: any msgId containing "poison" in any letter case matches, unlike the
        // other checks, which compare exact strings.
        return "poison".equals(lower) || lower.contains("poison");
    }

    private static boolean isWitherDamage(DamageSource source) {
        String msgId = source.m_269415_().f_268677_();
        return "wither".equals(msgId) || "witherSkull".equals(msgId);
    }
}
