// Stand-in for NeoForge's PacketDistributor (NeoForge is not available here). One client/server
// pair lives in one JVM, so "sending" is local:
//  - The host pairs the client player with its server player: connect(LocalPlayer, ServerPlayer).
//  - Client -> server (sendToServer): the payload's serverbound registration encodes it into a fresh
//    RegistryFriendlyByteBuf through its STREAM_CODEC, decodes a copy and hands the copy to the
//    handler with a context whose player() is the connected ServerPlayer. serverSink sees it first.
//  - Server -> client (sendToPlayer and the tracking variants): clientSink sees every payload
//    (registered or not) with its target player first; then, if the target is the connected
//    ServerPlayer and the payload has a clientbound registration, it is carried through its codec
//    the same way and handed to the handler with player() = the connected LocalPlayer.
//  - Tracking an entity = every ServerPlayer in the entity's level's players() plus the entity itself
//    when it is a ServerPlayer (once). Tracking a chunk = every ServerPlayer in that level.
// A codec that leaves bytes unread, or a send to the server with no registration or no connection, throws.
package net.neoforged.neoforge.network;

import io.netty.handler.codec.DecoderException;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.function.BiConsumer;

import net.minecraft.client.player.LocalPlayer;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ChunkPos;
import net.neoforged.neoforge.network.handling.IPayloadContext;
import net.neoforged.neoforge.network.handling.IPayloadHandler;

public final class PacketDistributor {
    /** Host hook: every payload sent to a player (target, payload), before delivery. */
    public static BiConsumer<Player, CustomPacketPayload> clientSink;
    /** Host hook: every payload the client sends (receiving ServerPlayer, payload), before delivery. */
    public static BiConsumer<Player, CustomPacketPayload> serverSink;

    private static LocalPlayer connectedClient;
    private static ServerPlayer connectedServer;

    private static final Map<ResourceLocation, Registration<?>> CLIENTBOUND = new LinkedHashMap<>();
    private static final Map<ResourceLocation, Registration<?>> SERVERBOUND = new LinkedHashMap<>();

    private PacketDistributor() {
    }

    /** Pairs the client-side player with the server-side player it plays as. */
    public static void connect(LocalPlayer client, ServerPlayer server) {
        connectedClient = client;
        connectedServer = server;
    }

    /** Called by PayloadRegistrar; a second registration of the same id and direction throws. */
    public static <T extends CustomPacketPayload> void register(boolean toClient, CustomPacketPayload.Type<T> type,
            StreamCodec<? super RegistryFriendlyByteBuf, T> codec, IPayloadHandler<T> handler) {
        Map<ResourceLocation, Registration<?>> table = toClient ? CLIENTBOUND : SERVERBOUND;
        if (table.containsKey(type.id())) {
            throw new IllegalStateException("Payload " + type.id() + " is already registered "
                    + (toClient ? "to the client" : "to the server"));
        }
        table.put(type.id(), new Registration<>(type, codec, handler));
    }

    public static void sendToServer(CustomPacketPayload payload, CustomPacketPayload... payloads) {
        if (connectedServer == null) {
            throw new IllegalStateException("No client is connected to a server (PacketDistributor.connect)");
        }
        ServerPlayer sender = connectedServer;
        toServer(sender, payload);
        for (CustomPacketPayload extra : payloads) {
            toServer(sender, extra);
        }
    }

    public static void sendToPlayer(ServerPlayer player, CustomPacketPayload payload, CustomPacketPayload... payloads) {
        toClient(player, payload);
        for (CustomPacketPayload extra : payloads) {
            toClient(player, extra);
        }
    }

    public static void sendToPlayersTrackingEntityAndSelf(Entity entity, CustomPacketPayload payload, CustomPacketPayload... payloads) {
        Set<ServerPlayer> targets = new LinkedHashSet<>();
        if (entity instanceof ServerPlayer self) {
            targets.add(self);
        }
        for (Player player : entity.level().players()) {
            if (player instanceof ServerPlayer serverPlayer) {
                targets.add(serverPlayer);
            }
        }
        for (ServerPlayer target : targets) {
            sendToPlayer(target, payload, payloads);
        }
    }

    /** Every player in the level tracks every chunk here. */
    public static void sendToPlayersTrackingChunk(ServerLevel level, ChunkPos chunkPos, CustomPacketPayload payload, CustomPacketPayload... payloads) {
        for (ServerPlayer target : level.players()) {
            sendToPlayer(target, payload, payloads);
        }
    }

    private static void toServer(ServerPlayer sender, CustomPacketPayload payload) {
        Registration<?> registration = SERVERBOUND.get(payload.type().id());
        if (registration == null) {
            throw new IllegalStateException("Payload " + payload.type().id() + " has no registration to the server");
        }
        if (serverSink != null) {
            serverSink.accept(sender, payload);
        }
        registration.deliver(payload, sender);
    }

    private static void toClient(ServerPlayer target, CustomPacketPayload payload) {
        if (clientSink != null) {
            clientSink.accept(target, payload);
        }
        Registration<?> registration = CLIENTBOUND.get(payload.type().id());
        if (registration != null && target == connectedServer && connectedClient != null) {
            registration.deliver(payload, connectedClient);
        }
    }

    private record Registration<T extends CustomPacketPayload>(CustomPacketPayload.Type<T> type,
            StreamCodec<? super RegistryFriendlyByteBuf, T> codec, IPayloadHandler<T> handler) {

        @SuppressWarnings("unchecked")
        void deliver(CustomPacketPayload payload, Player receiver) {
            RegistryFriendlyByteBuf buf = new RegistryFriendlyByteBuf();
            codec.encode(buf, (T) payload);
            T copy = codec.decode(buf);
            if (buf.readableBytes() != 0) {
                throw new DecoderException("Payload " + type.id() + " left " + buf.readableBytes() + " byte(s) unread");
            }
            handler.handle(copy, IPayloadContext.of(receiver));
        }
    }
}
