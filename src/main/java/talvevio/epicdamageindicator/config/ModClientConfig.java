/*
 * Builds a Forge client config spec with one enum option, animationMode, in the animations section
 * with FLOATING as its default. The static block defines the value and closes the section before
 * building, so SPEC includes the option.
 */
package talvevio.epicdamageindicator.config;

import net.minecraftforge.common.ForgeConfigSpec;

public class ModClientConfig {

    public static final ForgeConfigSpec.Builder BUILDER = new ForgeConfigSpec.Builder();
    public static final ForgeConfigSpec SPEC;

    public static final ForgeConfigSpec.EnumValue<AnimationMode> ANIMATION_MODE;

    static {
        BUILDER.push("animations");

        ANIMATION_MODE = BUILDER
                .comment("Animation mode for damage numbers: FLOATING, POPUP, ACCUMULATED, RISING, SLIDING, ASCEND or WAVE")
                .defineEnum("animationMode", AnimationMode.FLOATING);

        BUILDER.pop();
        SPEC = BUILDER.build();
    }

    private ModClientConfig() {}
}
