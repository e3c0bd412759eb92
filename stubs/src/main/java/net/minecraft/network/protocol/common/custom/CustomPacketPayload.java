// Stand-in for Minecraft's CustomPacketPayload (the real game is not available here): a payload
// names its Type, whose id selects the registered codec and handler.
package net.minecraft.network.protocol.common.custom;

import net.minecraft.resources.ResourceLocation;

public interface CustomPacketPayload {
    Type<? extends CustomPacketPayload> type();

    record Type<T extends CustomPacketPayload>(ResourceLocation id) {
    }
}
