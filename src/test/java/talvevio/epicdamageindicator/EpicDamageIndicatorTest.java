/*
 * Checks what constructing the mod entry point sets up: the client config under its file name with
 * FLOATING as the default mode, an RPG-crit switch that turns on only once attributecore is
 * loaded, and a working channel. HostTestBase empties the loaded-mod list before building the
 * host, so the first construction sees no attributecore.
 */
package talvevio.epicdamageindicator;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import talvevio.epicdamageindicator.config.AnimationMode;
import talvevio.epicdamageindicator.config.ModClientConfig;
import talvevio.epicdamageindicator.event.ModCommonEvents;
import talvevio.epicdamageindicator.network.DamageNumberS2CPacket;
import talvevio.epicdamageindicator.network.ModNetwork;

import org.junit.jupiter.api.Test;

import net.minecraftforge.fml.ModList;
import net.minecraftforge.fml.ModLoadingContext;
import net.minecraftforge.fml.config.ModConfig;

class EpicDamageIndicatorTest extends HostTestBase {

    @Test
    void startRegistersTheClientConfigRpgCritsAndTheChannel() {
        ModConfig config = ModLoadingContext.get().configs.get("epicdamageindicator-client.toml");
        assertEquals(ModConfig.Type.CLIENT, config.type());
        assertSame(ModClientConfig.SPEC, config.spec());
        assertEquals(AnimationMode.FLOATING, config.spec().getValues().get("animations.animationMode").getDefault());
        assertFalse(ModCommonEvents.RPG_CRITS_ENABLED);

        // Only a fresh construction made after attributecore joins the list turns the switch on.
        ModList.get().loaded.add("attributecore");
        new EpicDamageIndicator();
        assertTrue(ModCommonEvents.RPG_CRITS_ENABLED);

        // In the example host a sent packet reaches the client at once, so the number shows
        // without a client tick.
        ModNetwork.sendToPlayer(new DamageNumberS2CPacket(2, 40, 0, 1.62, 4, "4", 0xFF2A2A, 0, false, false), host.player);
        assertEquals(1, host.player.packetsReceived);
        assertEquals("4", onlyShown().text());
    }
}
