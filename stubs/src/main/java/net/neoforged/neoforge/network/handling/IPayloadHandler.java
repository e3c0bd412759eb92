// Stand-in for NeoForge's payload handler shape (NeoForge is not available here):
// (payload, context) -> void, as given to PayloadRegistrar.playToClient/playToServer.
package net.neoforged.neoforge.network.handling;

import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

@FunctionalInterface
public interface IPayloadHandler<T extends CustomPacketPayload> {
    void handle(T payload, IPayloadContext context);
}
