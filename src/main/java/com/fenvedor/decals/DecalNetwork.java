/*
 * Sets up the decal packet channel and sends each packet to its handler. register declares one
 * server-to-client payload that carries a snapshot of the decal repository, and a set of
 * client-to-server requests for a sync, a reload, a decal selection and several kinds of
 * placement. Each handler wraps its work in enqueueWork, so it runs on the game thread instead of
 * the network thread. From there it updates the client store, answers with a fresh sync, or passes
 * the payload and the sending player to DecalApplier. Snapshots come from
 * DecalSyncPayload.fromRepository and go out on login, on request, and to every online player
 * after a reload.
 */
package com.fenvedor.decals;

import com.fenvedor.decals.client.ClientDecalStore;

import java.util.List;

import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.handling.IPayloadContext;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

/**
 * Holds only static members; the private constructor keeps it from being instantiated.
 */
public final class DecalNetwork {
    private DecalNetwork() {
    }

    /**
     * Must run inside the payload registration event. Every payload registered below shares the
     * version string passed to registrar, so a change to any payload's wire format goes together
     * with that string.
     */
    public static void register(final RegisterPayloadHandlersEvent event) {
        final PayloadRegistrar registrar = event.registrar("7");

        // The only payload the client receives; every other registration is playToServer, so the
        // server handles those.
        registrar.playToClient(
                DecalSyncPayload.TYPE,
                DecalSyncPayload.STREAM_CODEC,
                (payload, context) -> DecalNetwork.handleDecalSync(payload, context)
        );

        registrar.playToServer(
                RequestDecalSyncPayload.TYPE,
                RequestDecalSyncPayload.STREAM_CODEC,
                (payload, context) -> DecalNetwork.handleRequestDecalSync(payload, context)
        );

        registrar.playToServer(
                RequestReloadDecalsPayload.TYPE,
                RequestReloadDecalsPayload.STREAM_CODEC,
                (payload, context) -> DecalNetwork.handleRequestReloadDecals(payload, context)
        );

        registrar.playToServer(
                RequestSelectDecalPayload.TYPE,
                RequestSelectDecalPayload.STREAM_CODEC,
                (payload, context) -> DecalNetwork.handleRequestSelectDecal(payload, context)
        );

        // From here on, each placement payload only selects which DecalApplier entry point runs.
        // The payloads with Client in their names go to the matching applyClient methods.
        registrar.playToServer(
                RequestPlaceDecalPayload.TYPE,
                RequestPlaceDecalPayload.STREAM_CODEC,
                (payload, context) -> DecalNetwork.handlePlaceDecal(payload, context)
        );

        registrar.playToServer(
                RequestPlaceContraptionDecalPayload.TYPE,
                RequestPlaceContraptionDecalPayload.STREAM_CODEC,
                (payload, context) -> DecalNetwork.handlePlaceContraptionDecal(payload, context)
        );

        registrar.playToServer(
                RequestPlaceSableDecalPayload.TYPE,
                RequestPlaceSableDecalPayload.STREAM_CODEC,
                (payload, context) -> DecalNetwork.handlePlaceSableDecal(payload, context)
        );

        registrar.playToServer(
                RequestPlaceArmorDecalPayload.TYPE,
                RequestPlaceArmorDecalPayload.STREAM_CODEC,
                (payload, context) -> DecalNetwork.handlePlaceArmorDecal(payload, context)
        );

        registrar.playToServer(
                RequestPlaceEntityDecalPayload.TYPE,
                RequestPlaceEntityDecalPayload.STREAM_CODEC,
                (payload, context) -> DecalNetwork.handlePlaceEntityDecal(payload, context)
        );

        registrar.playToServer(
                RequestPlaceEaselDecalPayload.TYPE,
                RequestPlaceEaselDecalPayload.STREAM_CODEC,
                (payload, context) -> DecalNetwork.handlePlaceEaselDecal(payload, context)
        );

        registrar.playToServer(
                RequestPlaceClientDecalPayload.TYPE,
                RequestPlaceClientDecalPayload.STREAM_CODEC,
                (payload, context) -> DecalNetwork.handlePlaceClientDecal(payload, context)
        );

        registrar.playToServer(
                RequestPlaceClientEaselDecalPayload.TYPE,
                RequestPlaceClientEaselDecalPayload.STREAM_CODEC,
                (payload, context) -> DecalNetwork.handlePlaceClientEaselDecal(payload, context)
        );

        registrar.playToServer(
                RequestPlaceClientContraptionDecalPayload.TYPE,
                RequestPlaceClientContraptionDecalPayload.STREAM_CODEC,
                (payload, context) -> DecalNetwork.handlePlaceClientContraptionDecal(payload, context)
        );

        registrar.playToServer(
                RequestPlaceClientSableDecalPayload.TYPE,
                RequestPlaceClientSableDecalPayload.STREAM_CODEC,
                (payload, context) -> DecalNetwork.handlePlaceClientSableDecal(payload, context)
        );
    }

    /**
     * The event entity is checked against ServerPlayer so that a sync is sent only to a
     * server-side player that can receive packets.
     */
    public static void onPlayerLoggedIn(final PlayerEvent.PlayerLoggedInEvent event) {
        if (event.getEntity() instanceof ServerPlayer player) {
            sendTo(player);
        }
    }

    /**
     * Builds a new snapshot on each call, so the player gets the repository as it is at that
     * moment.
     */
    public static void sendTo(final ServerPlayer player) {
        PacketDistributor.sendToPlayer(player, DecalSyncPayload.fromRepository());
    }

    /**
     * Builds the snapshot once and sends that same payload to each player; with nobody online,
     * nothing is sent.
     */
    public static void sendToAll(final MinecraftServer server) {
        final DecalSyncPayload payload = DecalSyncPayload.fromRepository();
        for (final ServerPlayer player : server.getPlayerList().getPlayers()) {
            PacketDistributor.sendToPlayer(player, payload);
        }
    }

    /**
     * Runs on the client. Deferring applySync keeps ClientDecalStore from being changed off the
     * client's main thread.
     */
    private static void handleDecalSync(final DecalSyncPayload payload, final IPayloadContext context) {
        context.enqueueWork(() -> ClientDecalStore.applySync(payload));
    }

    private static void handleRequestDecalSync(final RequestDecalSyncPayload payload, final IPayloadContext context) {
        context.enqueueWork(() -> {
            // Only a server player can be answered, so requests from any other kind of sender are
            // dropped.
            if (context.player() instanceof ServerPlayer player) {
                sendTo(player);
            }
        });
    }

    private static void handleRequestReloadDecals(final RequestReloadDecalsPayload payload, final IPayloadContext context) {
        context.enqueueWork(() -> {
            if (context.player() instanceof ServerPlayer player) {
                // Reloading requires permission level 2. Passing true to displayClientMessage
                // shows the text above the hotbar instead of in chat.
                if (!player.hasPermissions(2)) {
                    player.displayClientMessage(Component.literal("You need permission level 2 to reload Pixel Painter decals."), true);
                    // Resends the current, unchanged repository to the refused player, so their
                    // client store stays in line with the server.
                    sendTo(player);
                    return;
                }

                // The repository reloads first, because its count goes into the message. The
                // config reloads next, and only then is the new set broadcast, so every client
                // gets the reloaded decals before the requester sees the count.
                int loaded = DecalRepository.reload();
                DecalConfig.reload();
                sendToAll(player.server);
                player.displayClientMessage(Component.literal("Loaded " + loaded + " Pixel Painter decal(s)."), true);
            }
        });
    }

    private static void handleRequestSelectDecal(final RequestSelectDecalPayload payload, final IPayloadContext context) {
        context.enqueueWork(() -> {
            // A decal id that the repository does not know (get returns null) is ignored without
            // any reply, so a selection only ever stores ids that exist at that moment.
            if (context.player() instanceof ServerPlayer player && DecalRepository.get(payload.decalId()) != null) {
                DecalSelections.select(player, payload.decalId());
            }
        });
    }

    private static void handlePlaceDecal(final RequestPlaceDecalPayload payload, final IPayloadContext context) {
        // Nothing here checks the player's type or the payload's contents before both go to
        // DecalApplier.
        context.enqueueWork(() -> DecalApplier.apply(context.player(), payload));
    }

    private static void handlePlaceContraptionDecal(final RequestPlaceContraptionDecalPayload payload, final IPayloadContext context) {
        context.enqueueWork(() -> DecalApplier.applyContraption(context.player(), payload));
    }

    private static void handlePlaceSableDecal(final RequestPlaceSableDecalPayload payload, final IPayloadContext context) {
        context.enqueueWork(() -> DecalApplier.applySable(context.player(), payload));
    }

    private static void handlePlaceArmorDecal(final RequestPlaceArmorDecalPayload payload, final IPayloadContext context) {
        context.enqueueWork(() -> DecalApplier.applyArmor(context.player(), payload));
    }

    private static void handlePlaceEntityDecal(final RequestPlaceEntityDecalPayload payload, final IPayloadContext context) {
        context.enqueueWork(() -> DecalApplier.applyEntity(context.player(), payload));
    }

    private static void handlePlaceEaselDecal(final RequestPlaceEaselDecalPayload payload, final IPayloadContext context) {
        context.enqueueWork(() -> DecalApplier.applyEasel(context.player(), payload));
    }

    private static void handlePlaceClientDecal(final RequestPlaceClientDecalPayload payload, final IPayloadContext context) {
        context.enqueueWork(() -> DecalApplier.applyClient(context.player(), payload));
    }

    private static void handlePlaceClientEaselDecal(final RequestPlaceClientEaselDecalPayload payload, final IPayloadContext context) {
        context.enqueueWork(() -> DecalApplier.applyClientEasel(context.player(), payload));
    }

    private static void handlePlaceClientContraptionDecal(final RequestPlaceClientContraptionDecalPayload payload, final IPayloadContext context) {
        context.enqueueWork(() -> DecalApplier.applyClientContraption(context.player(), payload));
    }

    private static void handlePlaceClientSableDecal(final RequestPlaceClientSableDecalPayload payload, final IPayloadContext context) {
        context.enqueueWork(() -> DecalApplier.applyClientSable(context.player(), payload));
    }
}
