// Stand-in for NeoForge's IPayloadContext (NeoForge is not available here): the receiving side's
// player, and enqueueWork, which here runs the work at once on the calling thread.
package net.neoforged.neoforge.network.handling;

import java.util.concurrent.CompletableFuture;

import net.minecraft.world.entity.player.Player;

public interface IPayloadContext {
    /** Server side: the ServerPlayer who sent the payload. Client side: the connected LocalPlayer. */
    Player player();

    /** Runs the work immediately (what it throws reaches the caller); the future is already complete on return. */
    default CompletableFuture<Void> enqueueWork(Runnable work) {
        work.run();
        return CompletableFuture.completedFuture(null);
    }

    static IPayloadContext of(Player player) {
        return () -> player;
    }
}
