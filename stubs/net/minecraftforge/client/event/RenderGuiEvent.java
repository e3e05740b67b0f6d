// Stand-in for Forge's RenderGuiEvent (not Forge): a frame of the HUD being drawn.
package net.minecraftforge.client.event;

import net.minecraft.client.gui.GuiGraphics;

/**
 * Carries a HUD frame's GUI graphics and partial tick to handlers.
 */
public class RenderGuiEvent {
    private final GuiGraphics guiGraphics;
    private final float partialTick;

    protected RenderGuiEvent(GuiGraphics guiGraphics, float partialTick) {
        this.guiGraphics = guiGraphics;
        this.partialTick = partialTick;
    }

    public GuiGraphics getGuiGraphics() {
        return guiGraphics;
    }

    public float getPartialTick() {
        return partialTick;
    }

    public static class Post extends RenderGuiEvent {
        public Post(GuiGraphics guiGraphics, float partialTick) {
            super(guiGraphics, partialTick);
        }
    }
}
