// Stand-in for Minecraft's GuiGraphics (not the game's renderer): a blit finds its texture on the
// class path and records the sprite where the pose puts it on screen, with the shader alpha.
package net.minecraft.client.gui;

import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.PoseStack;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.resources.ResourceLocation;

import org.joml.Vector3f;

public class GuiGraphics {
    /** One drawn sprite: its sheet, texture u and v, top-left corner and size on screen, and alpha. */
    public record Sprite(ResourceLocation texture, float u, float v, float x, float y, float width, float height, float alpha) {
    }

    public final List<Sprite> sprites = new ArrayList<>();
    private final PoseStack pose = new PoseStack();

    public PoseStack m_280168_() {
        return pose;
    }

    public void m_280163_(ResourceLocation texture, int x, int y, float u, float v, int width, int height, int textureWidth, int textureHeight) {
        String path = "assets/" + texture.namespace() + "/" + texture.path();
        if (GuiGraphics.class.getClassLoader().getResource(path) == null) {
            throw new IllegalStateException("Missing texture " + path);
        }

        Vector3f corner = pose.pose().transformPosition(new Vector3f(x, y, 0));
        Vector3f end = pose.pose().transformPosition(new Vector3f(x + width, y + height, 0));
        sprites.add(new Sprite(texture, u, v, corner.x, corner.y, end.x - corner.x, end.y - corner.y, RenderSystem.getShaderColor()[3]));
    }
}
