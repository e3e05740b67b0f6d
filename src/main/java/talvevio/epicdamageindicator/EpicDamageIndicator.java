/*
 * Registers the client config file epicdamageindicator-client.toml when the mod is constructed. It
 * then records in a static flag whether the attributecore mod is loaded, and sets up networking.
 */
package talvevio.epicdamageindicator;

import talvevio.epicdamageindicator.config.ModClientConfig;
import talvevio.epicdamageindicator.event.ModCommonEvents;
import talvevio.epicdamageindicator.network.ModNetwork;

import net.minecraftforge.fml.ModList;
import net.minecraftforge.fml.ModLoadingContext;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.config.ModConfig;

@Mod(EpicDamageIndicator.MOD_ID)
public class EpicDamageIndicator {
    public static final String MOD_ID = "epicdamageindicator";
    private static final String ATTRIBUTE_CORE_MOD_ID = "attributecore";

    public EpicDamageIndicator() {
        ModLoadingContext.get().registerConfig(
                ModConfig.Type.CLIENT,
                ModClientConfig.SPEC,
                MOD_ID + "-client.toml"
        );

        // The check runs once, during construction, so the flag holds the mod list as it stood at
        // that moment and nothing here updates it later.
        ModCommonEvents.RPG_CRITS_ENABLED = ModList.get().isLoaded(ATTRIBUTE_CORE_MOD_ID);
        ModNetwork.register();
    }
}
