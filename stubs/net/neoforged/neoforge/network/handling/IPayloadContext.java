// Stand-in for NeoForge's IPayloadContext (not NeoForge): nothing in this Forge build hands one in.
package net.neoforged.neoforge.network.handling;

public interface IPayloadContext {
}
