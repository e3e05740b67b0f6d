/*
 * Exercises the server-side damage handler and server tick: who gets a packet, which colour and
 * crit flag a hit takes, how tenths become text, how hits in one tick are batched, and which hits
 * are ignored or sent at once. The HostTestBase helpers call onLivingDamage without ticking, so
 * each test chooses when serverTick flushes the batch, while host.hit ticks once itself. Sent
 * packets reach the example client directly, so what is shown can be checked right after a send.
 * The last test builds the mod with attributecore loaded and drives its crit marker through the
 * target's persistent data.
 */
package talvevio.epicdamageindicator.event;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static talvevio.epicdamageindicator.event.ModCommonEvents.CRITICAL_DAMAGE_COLOR;
import static talvevio.epicdamageindicator.event.ModCommonEvents.FIRE_DAMAGE_COLOR;
import static talvevio.epicdamageindicator.event.ModCommonEvents.ICE_DAMAGE_COLOR;
import static talvevio.epicdamageindicator.event.ModCommonEvents.MAGIC_DAMAGE_COLOR;
import static talvevio.epicdamageindicator.event.ModCommonEvents.NORMAL_DAMAGE_COLOR;
import static talvevio.epicdamageindicator.event.ModCommonEvents.POISON_DAMAGE_COLOR;
import static talvevio.epicdamageindicator.event.ModCommonEvents.WITHER_DAMAGE_COLOR;

import talvevio.epicdamageindicator.EpicDamageIndicator;
import talvevio.epicdamageindicator.HostTestBase;
import talvevio.epicdamageindicator.client.engine.DamageNumberManager;
import talvevio.epicdamageindicator.client.engine.DamageNumberRenderData;
import talvevio.epicdamageindicator.client.renderstyle.FloatingStyle;
import talvevio.epicdamageindicator.example.HostExample;

import java.util.List;
import java.util.function.Consumer;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.Arguments;
import org.junit.jupiter.params.provider.MethodSource;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageType;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraftforge.fml.ModList;

class ModCommonEventsTest extends HostTestBase {

    @Test
    void aPlayersHitBecomesOneNumberForThatPlayer() {
        // host.hit ticks the server once, so the number is already sent, showing and attached to
        // the target's id.
        host.hit("player:4");

        assertEquals(1, host.player.packetsReceived);
        DamageNumberRenderData shown = onlyShown();
        assertEquals("4", shown.text());
        assertEquals(NORMAL_DAMAGE_COLOR, shown.color());
        assertEquals(HostExample.TARGET_ID, ((FloatingStyle) renderers().get(0)).getEntityId());
    }

    /**
     * Each row is a damage type id, whether the player was falling, and the expected colour; fire,
     * poison, ice, wither and magic types keep their own colour even on a falling hit, and only a
     * plain type gets the crit colour. The last row shows that Magic with a capital M is not taken
     * as magic.
     */
    static Stream<Arguments> damageTypes() {
        return Stream.of(
                Arguments.of("inFire", true, FIRE_DAMAGE_COLOR),
                Arguments.of("onFire", false, FIRE_DAMAGE_COLOR),
                Arguments.of("lava", false, FIRE_DAMAGE_COLOR),
                Arguments.of("hotFloor", false, FIRE_DAMAGE_COLOR),
                Arguments.of("campfire", false, FIRE_DAMAGE_COLOR),
                Arguments.of("poison", true, POISON_DAMAGE_COLOR),
                Arguments.of("somemod.Poison_Dart", false, POISON_DAMAGE_COLOR),
                Arguments.of("freeze", true, ICE_DAMAGE_COLOR),
                Arguments.of("freezing", false, ICE_DAMAGE_COLOR),
                Arguments.of("wither", true, WITHER_DAMAGE_COLOR),
                Arguments.of("witherSkull", false, WITHER_DAMAGE_COLOR),
                Arguments.of("magic", true, MAGIC_DAMAGE_COLOR),
                Arguments.of("indirectMagic", false, MAGIC_DAMAGE_COLOR),
                Arguments.of("player", true, CRITICAL_DAMAGE_COLOR),
                Arguments.of("player", false, NORMAL_DAMAGE_COLOR),
                Arguments.of("Magic", false, NORMAL_DAMAGE_COLOR)
        );
    }

    @ParameterizedTest
    @MethodSource("damageTypes")
    void colourFollowsTheDamageTypeBeforeTheCrit(String damageTypeId, boolean falling, int expectedColor) {
        host.hit(damageTypeId + ":4" + (falling ? ":crit" : ""));

        DamageNumberRenderData shown = onlyShown();
        assertEquals(expectedColor, shown.color());
        // In every row the crit flag is set exactly when the crit colour won.
        assertEquals(expectedColor == CRITICAL_DAMAGE_COLOR, shown.critical());
    }

    @Test
    void tenthsRoundToWholeNumbersAndAnyDamageShowsAtLeastOne() {
        // Negative and zero give 0, any positive amount shows at least 1 (3 tenths is 1), and
        // halves round up: 74 is 7, 75 is 8.
        assertEquals("0", ModCommonEvents.formatTenths(-5));
        assertEquals("0", ModCommonEvents.formatTenths(0));
        assertEquals("1", ModCommonEvents.formatTenths(3));
        assertEquals("7", ModCommonEvents.formatTenths(74));
        assertEquals("8", ModCommonEvents.formatTenths(75));
        // Ten million tenths gives a million, written with no grouping.
        assertEquals("1000000", ModCommonEvents.formatTenths(10_000_000));
    }

    @Test
    void hitsInOneTickSumUnderTheLastHitsColourForTheLastAttackerOnly() {
        // A second attacker, id 3, hits last and with magic, in the same tick.
        ServerPlayer other = host.serverLevel.add(new ServerPlayer(3, host.serverLevel));
        hit("player", 4.0F);
        damage(host.target, source("magic", other), 3.0F);
        // Nothing shows before a server tick, since the hits are only held.
        assertTrue(renderers().isEmpty());

        serverTick();
        serverTick();

        // The batch goes to the last attacker only, 4 plus 3 summed to 7, in the last hit's magic
        // colour; the first player gets nothing.
        assertEquals(0, host.player.packetsReceived);
        assertEquals(1, other.packetsReceived);
        DamageNumberRenderData shown = onlyShown();
        assertEquals("7", shown.text());
        assertEquals(MAGIC_DAMAGE_COLOR, shown.color());
    }

    @Test
    void ignoredHitsMakeNothing() {
        LivingEntity mob = host.serverLevel.add(new LivingEntity(5, host.serverLevel));
        // A hit on the client-side copy, one by a non-player attacker, one whose source has no
        // attacker, and amounts that are NaN, infinite, zero, negative or 100000.5 each produce no
        // packet.
        damage(host.clientTarget, source("player", host.player), 4.0F);
        damage(host.target, source("mob", mob), 4.0F);
        damage(host.target, new DamageSource(new DamageType("lava"), null, null), 4.0F);
        for (float amount : new float[] {Float.NaN, Float.POSITIVE_INFINITY, 0.0F, -3.0F, 100_000.5F}) {
            hit("player", amount);
        }
        serverTick();

        assertEquals(0, host.player.packetsReceived);
        assertTrue(renderers().isEmpty());

        // Exactly 100000 is still accepted, so the upper bound is inclusive.
        hit("player", 100_000.0F);
        serverTick();
        assertEquals("100000", onlyShown().text());
    }

    @Test
    void aLethalHitIsSentAtOnceWithWhatWasPending() {
        // With health 5 the hit of 4 waits in the batch; the hit of 5 reaches the target's health
        // and sends at once, taking the pending 4 with it as 9.
        host.target.health = 5.0F;
        hit("player", 4.0F);
        assertEquals(0, host.player.packetsReceived);

        hit("player", 5.0F);
        assertEquals(1, host.player.packetsReceived);
        assertEquals("9", onlyShown().text());

        // The later tick sends nothing more, so the lethal send emptied the batch.
        serverTick();
        assertEquals(1, host.player.packetsReceived);
    }

    @Test
    void aVanishedTargetsBatchReachesItsLastAttackerFromWhereItWasHit() {
        hit("player", 4.0F);
        // Moved and removed before the tick, so the batch goes out for an entity the server no
        // longer has, placed from where it was hit.
        host.target.z = 20.0;
        host.serverLevel.remove(host.target);
        serverTick();

        assertEquals(1, host.player.packetsReceived);
        assertEquals(HostExample.TARGET_ID, ((FloatingStyle) renderers().get(0)).getEntityId());
        // Hit at z 4 before it moved, drawn half a block toward the camera at z 0.
        assertEquals(3.5, onlyShown().position().f_82481_, 1.0E-9);
    }

    private int colorOfHit(String damageTypeId, Entity direct) {
        DamageNumberManager.clear();
        // The player stays the attacker while the direct entity varies.
        damage(host.target, new DamageSource(new DamageType(damageTypeId), direct, host.player), 4.0F);
        serverTick();
        return onlyShown().color();
    }

    @Test
    void aVanillaCritNeedsAFreeFall() {
        // Each spoiler undoes one part of a free fall: fall distance, standing on ground, being in
        // water, climbing, or being a passenger.
        List<Consumer<ServerPlayer>> spoilers = List.of(
                player -> player.f_19789_ = 0.0F,
                player -> player.onGround = true,
                player -> player.inWater = true,
                player -> player.onClimbable = true,
                player -> player.passenger = true
        );
        // i = -1 is the baseline with every condition met, which must crit; each later case spoils
        // exactly one.
        for (int i = -1; i < spoilers.size(); i++) {
            ServerPlayer player = host.player;
            player.f_19789_ = 1.0F;
            player.onGround = player.inWater = player.onClimbable = player.passenger = false;
            if (i >= 0) {
                spoilers.get(i).accept(player);
            }
            assertEquals(i < 0 ? CRITICAL_DAMAGE_COLOR : NORMAL_DAMAGE_COLOR, colorOfHit("player", player), "case " + i);
        }
    }

    /**
     * Writes an unconsumed crit marker straight into the target's persistent tag, naming the tick,
     * the target and the attacker and direct entity ids.
     */
    private void mark(long tick, int targetId, int attackerId, int directId) {
        CompoundTag tag = host.target.getPersistentData();
        tag.m_128356_("talvevio_crit_tick", tick);
        tag.m_128405_("talvevio_crit_target", targetId);
        tag.m_128405_("talvevio_crit_attacker", attackerId);
        tag.m_128405_("talvevio_crit_direct", directId);
        tag.m_128379_("talvevio_crit_consumed", false);
    }

    @Test
    void withAttributecoreOnlyAFreshMatchingMarkerCritsAndOnlyOnce() {
        // Building the mod again with attributecore loaded makes the marker decide, so a falling
        // hit alone no longer crits.
        ModList.get().loaded.add("attributecore");
        new EpicDamageIndicator();
        // Game time 100 is the tick markers are judged against: ticks 98 and 100 pass, 97 and 101
        // fail.
        host.serverLevel.gameTime = 100;
        int target = HostExample.TARGET_ID;
        int player = HostExample.PLAYER_ID;
        // Built with id 9 but never added to the level; it serves only as the direct entity of a
        // hit.
        Entity arrow = new Entity(9, host.serverLevel);

        host.player.f_19789_ = 1.0F;
        host.player.onGround = false;
        assertEquals(NORMAL_DAMAGE_COLOR, colorOfHit("player", host.player), "a fall alone");

        mark(98, target, player, player);
        assertEquals(CRITICAL_DAMAGE_COLOR, colorOfHit("player", host.player), "a marker two ticks old");
        assertEquals(NORMAL_DAMAGE_COLOR, colorOfHit("player", host.player), "the consumed marker");

        mark(97, target, player, player);
        assertEquals(NORMAL_DAMAGE_COLOR, colorOfHit("player", host.player), "three ticks old");
        mark(101, target, player, player);
        assertEquals(NORMAL_DAMAGE_COLOR, colorOfHit("player", host.player), "from the future");
        mark(100, 7, player, player);
        assertEquals(NORMAL_DAMAGE_COLOR, colorOfHit("player", host.player), "another target");
        mark(100, target, 7, player);
        assertEquals(NORMAL_DAMAGE_COLOR, colorOfHit("player", host.player), "another attacker");
        mark(100, target, player, player);
        assertEquals(NORMAL_DAMAGE_COLOR, colorOfHit("player", arrow), "another direct entity");
        // A direct id of -1 matches any direct entity, here the one with id 9.
        mark(100, target, player, -1);
        assertEquals(CRITICAL_DAMAGE_COLOR, colorOfHit("player", arrow), "any direct entity");

        mark(100, target, player, player);
        // A magic hit keeps the magic colour yet still uses up the marker, so the next plain hit
        // is normal.
        assertEquals(MAGIC_DAMAGE_COLOR, colorOfHit("magic", host.player), "magic is never critical");
        assertEquals(NORMAL_DAMAGE_COLOR, colorOfHit("player", host.player), "but it consumed the marker");
    }
}
