/*
 * Builds one Forge SimpleChannel for the mod and registers a single message on it, the
 * damage-number packet, which may only travel from server to client. register() supplies the
 * encoder, decoder and handler that sendToPlayer relies on for that packet class; each send goes
 * to exactly one ServerPlayer.
 */
package talvevio.epicdamageindicator.network;

import talvevio.epicdamageindicator.EpicDamageIndicator;

import java.util.Optional;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkDirection;
import net.minecraftforge.network.NetworkRegistry;
import net.minecraftforge.network.PacketDistributor;
import net.minecraftforge.network.simple.SimpleChannel;

/**
 * The mod's one channel: carries damage numbers from the server to the player who dealt them.
 */
public final class ModNetwork {
    /**
     * This one string is both offered and required on client and server, so a peer reporting any
     * other version is refused the channel.
     */
    private static final String PROTOCOL_VERSION = "1";

    private static final SimpleChannel CHANNEL = NetworkRegistry.newSimpleChannel(
            new ResourceLocation(EpicDamageIndicator.MOD_ID, "main"),
            () -> PROTOCOL_VERSION,
            PROTOCOL_VERSION::equals,
            PROTOCOL_VERSION::equals
    );

    private ModNetwork() {
    }

    public static void register() {
        // Discriminator 0 is the only id used; the receiver rebuilds the packet through its buffer
        // constructor.
        CHANNEL.registerMessage(
                0,
                DamageNumberS2CPacket.class,
                DamageNumberS2CPacket::encode,
                DamageNumberS2CPacket::new,
                DamageNumberS2CPacket::handle,
                Optional.of(NetworkDirection.PLAY_TO_CLIENT)
        );
    }

    public static void sendToPlayer(DamageNumberS2CPacket packet, ServerPlayer player) {
        // The PLAYER distributor limits delivery to this player's connection.
        CHANNEL.send(PacketDistributor.PLAYER.with(() -> player), packet);
    }
}
