/*
 * Carries one damage-number display event from server to client. A sender builds it with the full
 * constructor, encode writes its fields to a buffer, the receiving side rebuilds it with the
 * buffer constructor, and handle passes the values to DamageNumberManager.spawn. Every field is
 * final and set once, so an instance does not change after construction.
 */
package talvevio.epicdamageindicator.network;

import talvevio.epicdamageindicator.client.engine.DamageNumberManager;

import java.util.function.Supplier;

import net.minecraft.client.Minecraft;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.network.NetworkEvent;

public class DamageNumberS2CPacket {
    private final int entityId;
    private final int damageTenths;
    private final double x, y, z;
    private final String text;
    private final int color;
    private final int outlineColor;
    private final boolean big;
    private final boolean critical;

    public DamageNumberS2CPacket(int entityId, int damageTenths, double x, double y, double z, String text, int color, int outlineColor, boolean big, boolean critical) {
        this.entityId = entityId;
        this.damageTenths = damageTenths;
        this.x = x;
        this.y = y;
        this.z = z;
        this.text = text;
        this.color = color;
        this.outlineColor = outlineColor;
        this.big = big;
        this.critical = critical;
    }

    public int entityId() { return entityId; }
    public int damageTenths() { return damageTenths; }
    public double x() { return x; }
    public double y() { return y; }
    public double z() { return z; }
    public String text() { return text; }
    public int color() { return color; }
    public int outlineColor() { return outlineColor; }
    public boolean big() { return big; }
    public boolean critical() { return critical; }

    /**
     * Fields are read in exactly the order encode writes them, so adding or reordering a field on
     * one side only would misalign every later read; the 32 here must stay equal to the one encode
     * passes for text.
     */
    public DamageNumberS2CPacket(FriendlyByteBuf buf) {
        this.entityId = buf.m_130242_();
        this.damageTenths = buf.m_130242_();
        this.x = buf.readDouble();
        this.y = buf.readDouble();
        this.z = buf.readDouble();
        this.text = buf.m_130136_(32);
        this.color = buf.readInt();
        this.outlineColor = buf.readInt();
        this.big = buf.readBoolean();
        this.critical = buf.readBoolean();
    }

    public void encode(FriendlyByteBuf buf) {
        buf.m_130130_(entityId);
        buf.m_130130_(damageTenths);
        buf.writeDouble(x);
        buf.writeDouble(y);
        buf.writeDouble(z);
        buf.m_130072_(text, 32);
        buf.writeInt(color);
        buf.writeInt(outlineColor);
        buf.writeBoolean(big);
        buf.writeBoolean(critical);
    }

    public void handle(Supplier<NetworkEvent.Context> ctx) {
        NetworkEvent.Context context = ctx.get();
        // enqueueWork defers spawning to the game's main thread rather than the thread delivering
        // the packet, and spawning happens only if mc.f_91073_ is non-null when the work runs.
        context.enqueueWork(() -> {
            Minecraft mc = Minecraft.m_91087_();
            if (mc.f_91073_ != null) {
                DamageNumberManager.spawn(entityId, damageTenths, x, y, z, text, color, outlineColor, big, critical);
            }
        });
        // Marks the packet handled at once, before the queued work has necessarily run.
        context.setPacketHandled(true);
    }
}
