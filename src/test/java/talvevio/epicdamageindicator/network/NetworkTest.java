/*
 * Tests the damage-number packet along three paths: encoding then decoding through a
 * FriendlyByteBuf, the Forge-style handle method with a NetworkEvent.Context, and
 * ClientPayloadHandlers.handleDamageNumber. Both handler paths end in the client spawn that
 * onlyShown() and renderers() inspect. Each handler test first checks a spawn with the world in
 * place. It then sets the shared Minecraft singleton's world to null and checks that the same call
 * adds nothing.
 */
package talvevio.epicdamageindicator.network;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import talvevio.epicdamageindicator.HostTestBase;
import talvevio.epicdamageindicator.client.engine.DamageNumberManager;
import talvevio.epicdamageindicator.client.engine.DamageNumberRenderData;
import talvevio.epicdamageindicator.config.AnimationMode;
import talvevio.epicdamageindicator.config.ModClientConfig;

import io.netty.buffer.Unpooled;

import org.junit.jupiter.api.Test;

import net.minecraft.client.Minecraft;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.network.NetworkEvent;
import net.neoforged.neoforge.network.handling.IPayloadContext;

class NetworkTest extends HostTestBase {

    private static DamageNumberS2CPacket packet(String text) {
        // The values are chosen to expose a mix-up in the field order: a negative y, a large z,
        // two distinct colours, and big and critical set differently.
        return new DamageNumberS2CPacket(300, 1234, 1.5, -2.25, 3.0E6, text, 0xFFD21F, 0x6B3F00, true, false);
    }

    @Test
    void thePacketReadsBackFieldByFieldWithTextOfAtMost32Characters() {
        // Thirty-two ASCII digits give 32 UTF-8 bytes, so the length prefix fits in a single
        // VarInt byte (32 < 128).
        String text = "9".repeat(32);
        FriendlyByteBuf buffer = new FriendlyByteBuf(Unpooled.buffer());
        packet(text).encode(buffer);
        DamageNumberS2CPacket read = new DamageNumberS2CPacket(buffer);

        assertEquals(300, read.entityId());
        assertEquals(1234, read.damageTenths());
        assertEquals(1.5, read.x());
        assertEquals(-2.25, read.y());
        assertEquals(3.0E6, read.z());
        assertEquals(text, read.text());
        assertEquals(0xFFD21F, read.color());
        assertEquals(0x6B3F00, read.outlineColor());
        assertTrue(read.big());
        assertEquals(false, read.critical());

        // One character over the limit (33) must fail while encoding, so an over-long text never
        // reaches the buffer.
        assertThrows(IllegalArgumentException.class,
                () -> packet(text + "9").encode(new FriendlyByteBuf(Unpooled.buffer())));
    }

    @Test
    void theHandlerSpawnsOnTheClientOnlyWhileAWorldIsLoaded() {
        NetworkEvent.Context context = new NetworkEvent.Context();
        // The stub context runs enqueued work at once, so the spawn is visible as soon as handle
        // returns.
        packet("12").handle(() -> context);
        assertTrue(context.getPacketHandled());
        assertEquals("123", onlyShown().text());

        // The manager is cleared before the world is removed, so the emptiness check below sees
        // only what the second packet did.
        DamageNumberManager.clear();
        Minecraft.m_91087_().f_91073_ = null;
        NetworkEvent.Context noWorld = new NetworkEvent.Context();
        packet("12").handle(() -> noWorld);
        // The packet counts as handled even when no world is loaded and nothing spawns.
        assertTrue(noWorld.getPacketHandled());
        assertTrue(renderers().isEmpty());
    }

    @Test
    void thePayloadHandlerForwardsThePacketsFieldsToTheSameSpawn() {
        // The config value is static and keeps whatever it was last set to, so the mode is fixed
        // here before the position is asserted.
        ModClientConfig.ANIMATION_MODE.set(AnimationMode.RISING);
        ClientPayloadHandlers.handleDamageNumber(
                new DamageNumberS2CPacket(2, 50, 0, 1.62, 4, "12", 0xFFD21F, 0x6B3F00, true, true),
                new IPayloadContext() {
                });

        DamageNumberRenderData shown = onlyShown();
        assertEquals("12", shown.text());
        assertEquals(0xFFD21F, shown.color());
        assertTrue(shown.big());
        assertTrue(shown.critical());
        assertEquals(3.42, shown.position().f_82481_, 1.0E-9);

        Minecraft.m_91087_().f_91073_ = null;
        ClientPayloadHandlers.handleDamageNumber(packet("7"), new IPayloadContext() {
        });
        // The count stays at 1 because only the earlier spawn remains; without a world, the packet
        // for "7" added nothing.
        assertEquals(1, renderers().size());
    }
}
