/*
 * Calls DamageNumberManager.spawn directly, with the animation mode set just before, to check
 * which style each mode creates, that the mode is read on every hit, what clear does, and how
 * accumulated and rising numbers move, fade and expire over client ticks. Amounts are given in
 * tenths, so 75 shows as 8 in every mode but rising, which shows the text it was given.
 */
package talvevio.epicdamageindicator.client.engine;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import talvevio.epicdamageindicator.HostTestBase;
import talvevio.epicdamageindicator.client.renderstyle.AscendStyle;
import talvevio.epicdamageindicator.client.renderstyle.CumulativeStyle;
import talvevio.epicdamageindicator.client.renderstyle.FloatingStyle;
import talvevio.epicdamageindicator.client.renderstyle.PopupStyle;
import talvevio.epicdamageindicator.client.renderstyle.RiseStyle;
import talvevio.epicdamageindicator.client.renderstyle.SlidingStyle;
import talvevio.epicdamageindicator.client.renderstyle.WaveStyle;
import talvevio.epicdamageindicator.config.AnimationMode;
import talvevio.epicdamageindicator.config.ModClientConfig;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.EnumSource;

class DamageNumberManagerTest extends HostTestBase {

    /**
     * One style class per mode; a mode missing from this map makes the lookup null and
     * eachModeSpawnsItsOwnStyle fail.
     */
    private static final Map<AnimationMode, Class<?>> STYLES = Map.of(
            AnimationMode.FLOATING, FloatingStyle.class,
            AnimationMode.POPUP, PopupStyle.class,
            AnimationMode.ACCUMULATED, CumulativeStyle.class,
            AnimationMode.RISING, RiseStyle.class,
            AnimationMode.SLIDING, SlidingStyle.class,
            AnimationMode.ASCEND, AscendStyle.class,
            AnimationMode.WAVE, WaveStyle.class
    );

    private static void spawn(AnimationMode mode, int tenths) {
        ModClientConfig.ANIMATION_MODE.set(mode);
        // Entity id 2 is HostExample.TARGET_ID; the text is always 12, so only the tenths tell the
        // modes apart.
        DamageNumberManager.spawn(2, tenths, 0, 1.62, 4, "12", 0xFF2A2A, 0, false, false);
    }

    @ParameterizedTest
    @EnumSource(AnimationMode.class)
    void eachModeSpawnsItsOwnStyle(AnimationMode mode) {
        spawn(mode, 75);

        assertEquals(STYLES.get(mode), renderers().get(0).getClass());
        // 75 tenths rounds to 8, but a rising number keeps the text passed in.
        assertEquals(mode == AnimationMode.RISING ? "12" : "8", onlyShown().text());
    }

    @Test
    void theModeIsReadOnEveryHitAndEachHitKeepsItsOwnNumber() {
        spawn(AnimationMode.WAVE, 40);
        spawn(AnimationMode.WAVE, 50);
        spawn(AnimationMode.POPUP, 60);

        List<String> styles = renderers().stream().map(renderer -> renderer.getClass().getSimpleName()).toList();
        // Sorted so the check ignores which style is listed first; the two WAVE hits stay separate
        // numbers, and switching to POPUP leaves them showing.
        assertEquals(List.of("PopupStyle", "WaveStyle", "WaveStyle"), styles.stream().sorted().toList());
    }

    @Test
    void clearDropsEveryNumberOfEveryMode() {
        for (AnimationMode mode : AnimationMode.values()) {
            spawn(mode, 40);
        }
        // One number per mode before clear, none after it.
        assertEquals(AnimationMode.values().length, renderers().size());

        DamageNumberManager.clear();
        assertTrue(renderers().isEmpty());
    }

    @Test
    void theAccumulatedTotalMergesHitsAndExpiresAfterItsHold() {
        // 4.0 and then 3.5, thirty ticks apart, merge into a single total of 7.5, shown rounded as
        // 8.
        spawn(AnimationMode.ACCUMULATED, 40);
        for (int tick = 0; tick < 30; tick++) {
            clientTick();
        }
        spawn(AnimationMode.ACCUMULATED, 35);
        assertEquals("8", onlyShown().text());

        // The total is still opaque 60 ticks after the second hit, fades from the 61st tick, and
        // is gone within 14 more.
        for (int tick = 0; tick < 60; tick++) {
            clientTick();
        }
        assertEquals(255, onlyShown().alpha());
        clientTick();
        assertTrue(onlyShown().alpha() < 255);
        for (int tick = 0; tick < 14; tick++) {
            clientTick();
        }
        assertTrue(renderers().isEmpty());
    }

    @Test
    void aRisingNumberClimbsTheWholeWayItTravels() {
        spawn(AnimationMode.RISING, 40);
        double startY = onlyShown().position().f_82480_;
        for (int tick = 0; tick < 14; tick++) {
            clientTick();
        }

        // Steps of 0.024 to 0.044, then 0.045: 0.509 over its first 14 ticks.
        assertEquals(startY + 0.509, onlyShown().position().f_82480_, 1.0E-6);
        // Seven more ticks, 21 in all, leave it partly faded; the 22nd removes it.
        for (int tick = 14; tick < 21; tick++) {
            clientTick();
        }
        // It fades out over the end of its 0.85 climb instead of vanishing at full alpha.
        int alpha = onlyShown().alpha();
        assertTrue(alpha > 0 && alpha < 255);
        clientTick();
        assertTrue(renderers().isEmpty());
    }
}
