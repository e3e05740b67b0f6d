/*
 * Contract that every damage number style meets: it is ticked once per client tick, asked for
 * render data and HUD drawing, and retired through expireSoon until isDead reports true.
 */
package talvevio.epicdamageindicator.client.engine;

import talvevio.epicdamageindicator.client.render.ScreenPoint;

import net.minecraft.client.gui.GuiGraphics;

public interface IDamageNumberRenderer {
    void tick();

    DamageNumberRenderData getRenderData(float partialTick);

    void renderHud(GuiGraphics guiGraphics, ScreenPoint point, float partialTick);

    void expireSoon();

    boolean isDead();
}
