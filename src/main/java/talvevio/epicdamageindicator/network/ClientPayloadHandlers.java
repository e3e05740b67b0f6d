/*
 * Handles a damage-number packet on the client by forwarding all its fields unchanged to
 * DamageNumberManager.spawn, and drops the packet when no world is loaded.
 */
package talvevio.epicdamageindicator.network;

import talvevio.epicdamageindicator.client.engine.DamageNumberManager;

import net.minecraft.client.Minecraft;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public final class ClientPayloadHandlers {
    /**
     * The private constructor keeps the class from being instantiated, so its static handler is
     * its only use.
     */
    private ClientPayloadHandlers() {
    }

    public static void handleDamageNumber(final DamageNumberS2CPacket packet, final IPayloadContext context) {
        final Minecraft minecraft = Minecraft.m_91087_();
        // Nothing to show the number in while no world is loaded.
        if (minecraft.f_91073_ == null) {
            return;
        }
        // The packet's values are handed over as they are, with no conversion or checks here.
        DamageNumberManager.spawn(
                packet.entityId(),
                packet.damageTenths(),
                packet.x(),
                packet.y(),
                packet.z(),
                packet.text(),
                packet.color(),
                packet.outlineColor(),
                packet.big(),
                packet.critical()
        );
    }
}
