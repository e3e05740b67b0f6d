/*
 * Draws damage numbers on the HUD each frame. It gathers every renderer from DamageNumberManager,
 * skips dead ones and ones whose data can't be drawn, and projects each position to the screen.
 * Then it asks the renderer to draw itself at that point with the same partialTick.
 */
package talvevio.epicdamageindicator.client.render;

import talvevio.epicdamageindicator.client.engine.DamageNumberManager;
import talvevio.epicdamageindicator.client.engine.DamageNumberRenderData;
import talvevio.epicdamageindicator.client.engine.IDamageNumberRenderer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;

public final class DamageNumberHudManager {

    private static final Minecraft MC =
        Minecraft.m_91087_();

    private DamageNumberHudManager() {
    }

    public static void render(
        GuiGraphics guiGraphics,
        float partialTick
    ) {
        // Both f_91073_ and f_91074_ must be non-null, or nothing is drawn this frame.
        if (MC.f_91073_ == null || MC.f_91074_ == null) {
            return;
        }

        for (IDamageNumberRenderer renderer :
            DamageNumberManager.getAllRenderers()) {

            if (renderer == null || renderer.isDead()) {
                continue;
            }

            DamageNumberRenderData renderData =
                renderer.getRenderData(partialTick);

            if (!isRenderable(renderData)) {
                continue;
            }

            ScreenPoint screenPoint =
                WorldToScreenProjector.project(
                    MC,
                    renderData.position()
                );

            // A null point means the position is behind the camera, too close to it, or beyond the
            // screen margin.
            if (screenPoint == null) {
                continue;
            }

            renderer.renderHud(
                guiGraphics,
                screenPoint,
                partialTick
            );
        }
    }

    /**
     * Data is rejected before projection when text is empty, alpha is 0, or scale is zero or
     * negative.
     */
    private static boolean isRenderable(
        DamageNumberRenderData renderData
    ) {
        return renderData != null
            && renderData.position() != null
            && renderData.text() != null
            && !renderData.text().isEmpty()
            && renderData.alpha() > 0
            && renderData.scale() > 0.0F;
    }
}
