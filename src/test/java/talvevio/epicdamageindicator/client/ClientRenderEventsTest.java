/*
 * Drives the client tick and HUD handlers through the example host and checks what they do to the
 * showing numbers and to the sprites drawn. The host's camera sits at the player's eyes, looking
 * at the target four blocks ahead, on a 480 by 270 GUI with a 70 degree field of view, so screen
 * centre is (240, 135). The tests show numbers advancing only on end-phase ticks with a level, a
 * player and no pause; drawing picks a digit sheet from the colour, and projection turns world
 * points into screen points with a scale set by depth.
 */
package talvevio.epicdamageindicator.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import talvevio.epicdamageindicator.HostTestBase;
import talvevio.epicdamageindicator.client.engine.DamageNumberRenderData;
import talvevio.epicdamageindicator.client.render.DamageDigitsRenderer;
import talvevio.epicdamageindicator.client.render.ScreenPoint;
import talvevio.epicdamageindicator.client.render.WorldToScreenProjector;
import talvevio.epicdamageindicator.config.AnimationMode;
import talvevio.epicdamageindicator.config.ModClientConfig;
import talvevio.epicdamageindicator.event.ModCommonEvents;

import com.mojang.blaze3d.systems.RenderSystem;

import java.util.List;

import org.junit.jupiter.api.Test;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.TickEvent;

class ClientRenderEventsTest extends HostTestBase {
    private final Minecraft mc = Minecraft.m_91087_();

    @Test
    void eachTickMovesFollowsFadesAndExpiresTheNumbers() {
        // One tick lifts the number by exactly 0.035 blocks and lets it follow the client target
        // sideways; it fades from tick 35 and is gone by tick 40.
        host.hit("player:4");
        DamageNumberRenderData start = onlyShown();

        host.clientTarget.x = 2.0;
        clientTick();
        DamageNumberRenderData moved = onlyShown();
        assertEquals(start.position().f_82480_ + 0.035, moved.position().f_82480_, 1.0E-9);
        // Only the client copy of the target moved, so following it shows the number tracks the
        // client entity; the check wants more than half a block of the 2.0 shift.
        assertTrue(moved.position().f_82479_ > 0.5);

        for (int tick = 1; tick < 35; tick++) {
            clientTick();
        }
        // After 35 ticks the number is partly faded but still present; five more remove it.
        int alpha = onlyShown().alpha();
        assertTrue(alpha > 0 && alpha < 255);
        for (int tick = 35; tick < 40; tick++) {
            clientTick();
        }
        assertTrue(renderers().isEmpty());
    }

    @Test
    void nothingAdvancesWhilePausedWithoutAWorldOrAPlayerOrAtTheStartOfATick() {
        host.hit("player:4");
        double y = onlyShown().position().f_82480_;
        LocalPlayer player = mc.f_91074_;

        // Each call breaks one condition and restores the rest first, so an unchanged y shows that
        // none of them let the number move.
        mc.paused = true;
        clientTick();
        mc.paused = false;
        mc.f_91074_ = null;
        clientTick();
        mc.f_91074_ = player;
        mc.f_91073_ = null;
        clientTick();
        mc.f_91073_ = host.clientLevel;
        ClientRenderEvents.onClientTick(new TickEvent.ClientTickEvent(TickEvent.Phase.START));
        assertEquals(y, onlyShown().position().f_82480_);

        // With everything restored, one end-phase tick moves it again, so the earlier calls were
        // the cause.
        clientTick();
        assertTrue(onlyShown().position().f_82480_ > y);
    }

    @Test
    void theHudDrawsEveryDigitFromItsSheetAtItsScale() {
        host.hit("player:12");
        host.hit("player:7:crit");
        host.hit("magic:5");
        // Hits of 12, 7 crit and 5 magic give four digit sprites: 1, 2, 7 and 5.
        List<GuiGraphics.Sprite> sprites = host.clientTick();

        assertEquals(4, sprites.size());
        // A digit's u is its value times the cell width of 42, so 42, 84, 294 and 210 pick out 1,
        // 2, 7 and 5.
        GuiGraphics.Sprite one = sprites.stream().filter(sprite -> sprite.u() == 42).findFirst().orElseThrow();
        GuiGraphics.Sprite two = sprites.stream().filter(sprite -> sprite.u() == 84).findFirst().orElseThrow();
        GuiGraphics.Sprite seven = sprites.stream().filter(sprite -> sprite.u() == 294).findFirst().orElseThrow();
        assertEquals(DamageDigitsRenderer.DAMAGE_DIGITS_RED, one.texture());
        assertEquals(DamageDigitsRenderer.DAMAGE_DIGITS_YELLOW, seven.texture());
        GuiGraphics.Sprite five = sprites.stream().filter(sprite -> sprite.u() == 210).findFirst().orElseThrow();
        assertEquals("textures/gui/damage_digits_purple.png", five.texture().path());
        // The two digits of 12 straddle the centre: the 1 left of x 240, the 2 right of it but
        // under 250.
        assertTrue(one.x() < 240 && two.x() > one.x() && two.x() < 250);
        // A crit draws taller digits than a normal hit.
        assertTrue(seven.height() > one.height());
        assertEquals(1.0F, one.alpha());
    }

    @Test
    void theFadeReachesTheScreenAndTheShaderColourIsRestored() {
        host.hit("player:4");
        // 35 ticks put the number into its fade, so the next frame's sprite carries a partial
        // alpha.
        for (int tick = 0; tick < 35; tick++) {
            clientTick();
        }
        GuiGraphics.Sprite sprite = host.clientTick().get(0);

        assertTrue(sprite.alpha() > 0.0F && sprite.alpha() < 1.0F);
        // After drawing, the shader colour's alpha is back at 1, so the fade does not carry into
        // later HUD drawing.
        assertEquals(1.0F, RenderSystem.getShaderColor()[3]);
    }

    @Test
    void accumulatedDetailsFanOutSidewaysWhileTheCameraFacesEast() {
        // The target moves four blocks east and the camera looks along +x, so sideways on screen
        // runs along world z.
        host.target.x = host.clientTarget.x = 4.0;
        host.target.z = host.clientTarget.z = 0.0;
        mc.f_91063_.m_109153_().look.set(1.0F, 0.0F, 0.0F);
        // Six hits of 1 in accumulated mode; the per-hit details are the sprites with u 42, which
        // sets them apart from the total.
        ModClientConfig.ANIMATION_MODE.set(AnimationMode.ACCUMULATED);
        for (int lane = 0; lane < 6; lane++) {
            host.hit("player:1");
        }
        for (int tick = 0; tick < 10; tick++) {
            clientTick();
        }

        // The six details take the six lanes, which spread them over a block apart sideways.
        List<Float> details = host.clientTick().stream()
                .filter(sprite -> sprite.u() == 42)
                .map(GuiGraphics.Sprite::x).sorted().toList();
        assertEquals(6, details.size());
        // More than 40 GUI pixels lie between the outermost details.
        assertTrue(details.get(5) - details.get(0) > 40.0F);
    }

    @Test
    void projectionPutsAPointAheadMidScreenAndDropsOnesBehindOrFarOff() {
        Vec3 eye = mc.f_91063_.m_109153_().m_90583_();
        // Four blocks straight ahead lands exactly at screen centre.
        ScreenPoint ahead = WorldToScreenProjector.project(mc, eye.m_82549_(new Vec3(0, 0, 4)));
        assertEquals(240.0F, ahead.x(), 1.0E-3F);
        assertEquals(135.0F, ahead.y(), 1.0E-3F);
        // 0.03 times a focal length of 135 / tan(35°), over a depth of 4.
        assertEquals(1.446F, ahead.scale(), 1.0E-3F);

        ScreenPoint upLeft = WorldToScreenProjector.project(mc, eye.m_82549_(new Vec3(1, 1, 4)));
        // With the camera looking along +z, positive x lands left of centre, and up lands above it
        // because screen y grows downward.
        assertTrue(upLeft.x() < 240.0F && upLeft.y() < 135.0F);

        // A point behind the camera gives null, and so does one 100 blocks to the side at depth 4,
        // far outside the view.
        assertNull(WorldToScreenProjector.project(mc, eye.m_82549_(new Vec3(0, 0, -4))));
        assertNull(WorldToScreenProjector.project(mc, eye.m_82549_(new Vec3(100, 0, 4))));
    }

    @Test
    void theSheetFollowsTheColour() {
        // The crit colour picks yellow with or without an opaque alpha byte OR-ed in, while fire
        // shares the red sheet with normal damage.
        assertEquals(DamageDigitsRenderer.DAMAGE_DIGITS_RED, DamageDigitsRenderer.chooseTexture(ModCommonEvents.NORMAL_DAMAGE_COLOR));
        assertEquals(DamageDigitsRenderer.DAMAGE_DIGITS_YELLOW, DamageDigitsRenderer.chooseTexture(ModCommonEvents.CRITICAL_DAMAGE_COLOR));
        assertEquals(DamageDigitsRenderer.DAMAGE_DIGITS_YELLOW, DamageDigitsRenderer.chooseTexture(0xFF000000 | ModCommonEvents.CRITICAL_DAMAGE_COLOR));
        assertEquals(DamageDigitsRenderer.DAMAGE_DIGITS_RED, DamageDigitsRenderer.chooseTexture(ModCommonEvents.FIRE_DAMAGE_COLOR));
    }
}
