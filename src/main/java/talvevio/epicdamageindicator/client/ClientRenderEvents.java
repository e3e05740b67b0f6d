/*
 * Hooks the Forge event bus on the client to advance damage numbers once per client tick and to
 * draw them after the GUI has rendered. Both handlers do nothing while f_91073_ or f_91074_ is
 * null or m_91104_() returns true, so in that state numbers neither advance nor draw.
 */
package talvevio.epicdamageindicator.client;

import talvevio.epicdamageindicator.EpicDamageIndicator;
import talvevio.epicdamageindicator.client.engine.DamageNumberManager;
import talvevio.epicdamageindicator.client.render.DamageNumberHudManager;

import net.minecraft.client.Minecraft;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RenderGuiEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(
        modid = EpicDamageIndicator.MOD_ID,
        value = Dist.CLIENT,
        bus = Mod.EventBusSubscriber.Bus.FORGE
)
public final class ClientRenderEvents {
    private static final Minecraft MC = Minecraft.m_91087_();

    private ClientRenderEvents() {
    }

    @SubscribeEvent
    public static void onClientTick(TickEvent.ClientTickEvent event) {
        // Client ticks fire in both the START and END phases; keeping only END makes the managers
        // advance exactly once per tick.
        if (event.phase != TickEvent.Phase.END) {
            return;
        }

        if (MC.f_91073_ == null || MC.f_91074_ == null || MC.m_91104_()) {
            return;
        }

        DamageNumberManager.tick();
    }

    @SubscribeEvent
    public static void onRenderGui(RenderGuiEvent.Post event) {
        if (MC.f_91073_ == null || MC.f_91074_ == null || MC.m_91104_()) {
            return;
        }

        // The partial tick is passed through so drawing can use the fraction of time between two
        // ticks.
        DamageNumberHudManager.render(event.getGuiGraphics(), event.getPartialTick());
    }
}
