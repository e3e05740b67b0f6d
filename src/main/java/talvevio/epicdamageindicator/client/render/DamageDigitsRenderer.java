/*
 * Draws a damage value as a centred row of digit sprites taken from one of three strip textures.
 * The strip is chosen by exact colour match. renderDamageNumber lays out one cell per character
 * around the given screen point, and drawDigit draws a single cell with the fade applied.
 * Characters other than 0 to 9 draw nothing but still take up a slot.
 */
package talvevio.epicdamageindicator.client.render;

import talvevio.epicdamageindicator.EpicDamageIndicator;

import com.mojang.blaze3d.systems.RenderSystem;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.resources.ResourceLocation;

public final class DamageDigitsRenderer {

    public static final ResourceLocation DAMAGE_DIGITS_RED =
        new ResourceLocation(
            EpicDamageIndicator.MOD_ID,
            "textures/gui/damage_digits_red.png"
        );

    public static final ResourceLocation DAMAGE_DIGITS_YELLOW =
        new ResourceLocation(
            EpicDamageIndicator.MOD_ID,
            "textures/gui/damage_digits_yellow.png"
        );

    public static final ResourceLocation DAMAGE_DIGITS_PURPLE =
        new ResourceLocation(
            EpicDamageIndicator.MOD_ID,
            "textures/gui/damage_digits_purple.png"
        );

    /**
     * Each strip is ten cells side by side, 42 by 55 pixels each, so the whole texture is 420 by
     * 55.
     */
    public static final int CELL_WIDTH =
        42;

    public static final int CELL_HEIGHT =
        55;

    public static final int DIGITS_COUNT =
        10;

    private static final int TEXTURE_WIDTH =
        CELL_WIDTH * DIGITS_COUNT;

    private static final int TEXTURE_HEIGHT =
        CELL_HEIGHT;

    /**
     * Compared exactly against the colour with alpha removed; any other colour falls back to the
     * red strip.
     */
    public static final int NORMAL_DAMAGE_COLOR =
        0xFF2A2A;

    public static final int CRITICAL_DAMAGE_COLOR =
        0xFFD21F;

    public static final int MAGIC_DAMAGE_COLOR =
        0xB04CFF;

    /**
     * Folded into the caller's scale, so a scale of 2 draws cells at 0.3 of their pixel size.
     */
    public static final float SIZE_FACTOR =
        0.15F;

    /**
     * A negative gap makes the cells overlap, so each character advances by 42 - 16 = 26 units.
     */
    public static final float SPACING =
        -16.0F;

    private DamageDigitsRenderer() {
    }

    public static void renderDamageNumber(
        GuiGraphics guiGraphics,
        ScreenPoint screenPoint,
        String text,
        int color,
        float scale,
        int alpha
    ) {
        // Returns before the delegate so that nothing is read from screenPoint when there is no
        // text.
        if (text == null || text.isEmpty()) {
            return;
        }

        renderDamageNumber(
            guiGraphics,
            screenPoint.x(),
            screenPoint.y(),
            text,
            color,
            scale,
            alpha
        );
    }

    public static void renderDamageNumber(
        GuiGraphics guiGraphics,
        float screenX,
        float screenY,
        String text,
        int color,
        float scale,
        int alpha
    ) {
        if (text == null || text.isEmpty()) {
            return;
        }

        ResourceLocation texture =
            chooseTexture(color);

        float finalScale =
            scale * SIZE_FACTOR;

        float cellAdvance =
            CELL_WIDTH + SPACING;

        // For "123", the row is 42 + 2 * 26 = 94 wide, so firstX is -47 and the cells start at
        // -47, -21 and 5, centring the row on the point.
        float totalWidth =
            CELL_WIDTH
                + (text.length() - 1)
                * cellAdvance;

        float firstX =
            -(totalWidth / 2.0F);

        // Half of 55 is 27.5, and Math.round turns -27.5 into -27, so digits sit half a unit low.
        float firstY =
            -(CELL_HEIGHT / 2.0F);

        // The calls before the loop receive screenX, screenY and finalScale, while the loop itself
        // lays digits out around the origin in cell pixels.
        guiGraphics.m_280168_().m_85836_();

        guiGraphics.m_280168_().m_252880_(
            screenX,
            screenY,
            0.0F
        );

        guiGraphics.m_280168_().m_85841_(
            finalScale,
            finalScale,
            1.0F
        );

        for (int i = 0; i < text.length(); i++) {
            char character =
                text.charAt(i);

            // The slot index still counts skipped characters, so in "12.5" the dot leaves a
            // 26-unit gap between the 2 and the 5.
            if (character < '0' || character > '9') {
                continue;
            }

            int digit =
                character - '0';

            float x =
                firstX + i * cellAdvance;

            drawDigit(
                guiGraphics,
                texture,
                digit,
                Math.round(x),
                Math.round(firstY),
                alpha
            );
        }

        guiGraphics.m_280168_().m_85849_();
    }

    public static ResourceLocation chooseTexture(
        int colorRgb
    ) {
        // Masking the top byte lets ARGB values such as 0xFFFF2A2A match the plain RGB constants.
        colorRgb &= 0x00FFFFFF;

        if (colorRgb == NORMAL_DAMAGE_COLOR) {
            return DAMAGE_DIGITS_RED;
        }

        if (colorRgb == CRITICAL_DAMAGE_COLOR) {
            return DAMAGE_DIGITS_YELLOW;
        }

        if (colorRgb == MAGIC_DAMAGE_COLOR) {
            return DAMAGE_DIGITS_PURPLE;
        }

        return DAMAGE_DIGITS_RED;
    }

    public static void drawDigit(
        GuiGraphics guiGraphics,
        ResourceLocation texture,
        int digit,
        int x,
        int y,
        int alpha
    ) {
        // Out-of-range digits are ignored so u never points past the 420-pixel strip.
        if (digit < 0 || digit >= DIGITS_COUNT) {
            return;
        }

        // Selects the column, so digit 7 starts at u = 294.
        int u =
            digit * CELL_WIDTH;

        // The fade reaches the screen through the shader colour, which is restored afterwards.
        RenderSystem.enableBlend();
        RenderSystem.setShaderColor(1.0F, 1.0F, 1.0F, alpha / 255.0F);

        guiGraphics.m_280163_(
            texture,
            x,
            y,
            u,
            0.0F,
            CELL_WIDTH,
            CELL_HEIGHT,
            TEXTURE_WIDTH,
            TEXTURE_HEIGHT
        );

        // Restored to opaque so later drawing is not faded by this digit's alpha.
        RenderSystem.setShaderColor(1.0F, 1.0F, 1.0F, 1.0F);
        RenderSystem.disableBlend();
    }
}
