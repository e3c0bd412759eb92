/*
 * When a contraption entity first joins a server level, not when it is restored from disk, any
 * face paint stored in the world at its blocks' positions is moved onto the entity. For each local
 * block the world position is found, every painted face is copied into ContraptionPaintData, and
 * players tracking the entity are told. The world copy is then cleared and players tracking that
 * chunk are told. World positions come from the entity's own transform when available, otherwise
 * from the anchor plus the local offset.
 */
package com.fenvedor.decals;

import com.fenvedor.ClearBlockPaintPayload;
import com.fenvedor.ContraptionPaintData;
import com.fenvedor.ContraptionPaintFacePayload;
import com.fenvedor.CreateContraptionPaintHelper;
import com.fenvedor.PaintedWorldData;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent;
import net.neoforged.neoforge.network.PacketDistributor;

public final class DecalContraptionPaintTransfer {
    /**
     * Classes without the method are cached as Optional.empty, so each entity class is looked up
     * only once.
     */
    private static final Map<Class<?>, Optional<Method>> TO_GLOBAL_METHODS = new ConcurrentHashMap<>();

    private DecalContraptionPaintTransfer() {}

    public static void onEntityJoinLevel(EntityJoinLevelEvent event) {
        // Only freshly added entities on the server side are handled; client levels and entities
        // restored from saved chunks return at once.
        if (event.loadedFromDisk() || !(event.getLevel() instanceof ServerLevel level)) {
            return;
        }
        Entity entity = event.getEntity();
        if (!CreateContraptionPaintHelper.isContraptionEntity(entity)) {
            return;
        }
        moveWorldPaintToContraption(level, entity);
    }

    private static void moveWorldPaintToContraption(ServerLevel level, Entity entity) {
        Map<?, ?> contraptionBlocks = CreateContraptionPaintHelper.blocks(entity);
        if (contraptionBlocks == null || contraptionBlocks.isEmpty()) {
            return;
        }

        PaintedWorldData paintedWorld = PaintedWorldData.get(level);
        BlockPos anchor = CreateContraptionPaintHelper.anchor(entity);
        for (Object key : contraptionBlocks.keySet()) {
            // Keys of any other type are skipped, since the map's type is not known here.
            if (!(key instanceof BlockPos localPos)) {
                continue;
            }
            BlockPos worldPos = worldPosForLocalBlock(entity, localPos, anchor);
            if (worldPos == null) {
                continue;
            }

            boolean faceFound = false;
            for (Direction face : Direction.values()) {
                // A null result means the world holds no paint on this face.
                int[] faceData = paintedWorld.copyFace(worldPos, face);
                if (faceData == null) {
                    continue;
                }
                // faceFound is set even when setFace returns false, so the world copy is still
                // cleared in that case; the payload is sent only on true.
                if (ContraptionPaintData.setFace(entity, localPos, face, faceData)) {
                    PacketDistributor.sendToPlayersTrackingEntityAndSelf(entity,
                            new ContraptionPaintFacePayload(entity.getId(), localPos, face, faceData));
                }
                faceFound = true;
            }
            // The world block is cleared only if some face was found, and chunk trackers are told
            // only when clearBlock reports a change.
            if (faceFound && paintedWorld.clearBlock(worldPos)) {
                PacketDistributor.sendToPlayersTrackingChunk(level, new ChunkPos(worldPos),
                        new ClearBlockPaintPayload(worldPos));
            }
        }
    }

    private static BlockPos worldPosForLocalBlock(Entity entity, BlockPos localPos, BlockPos anchor) {
        Vec3 globalCenter = globalBlockCenter(entity, localPos);
        if (globalCenter != null) {
            // containing floors each coordinate of the transformed center, for example (10.5,
            // 64.5, -3.5) becomes (10, 64, -4).
            return BlockPos.containing(globalCenter);
        }
        // The fallback is a plain translation: anchor (100,64,0) with local (1,0,2) gives
        // (101,64,2), and with no anchor the block is skipped.
        return anchor == null ? null : anchor.offset(localPos);
    }

    // The entity's toGlobalVector(Vec3, float) is looked up reflectively and cached per class.
    private static Vec3 globalBlockCenter(Entity entity, BlockPos localPos) {
        Optional<Method> method = TO_GLOBAL_METHODS.computeIfAbsent(entity.getClass(), DecalContraptionPaintTransfer::findToGlobalMethod);
        if (method.isEmpty()) {
            return null;
        }
        try {
            // The block's center is transformed at partial tick 1.0, and a non-Vec3 result or an
            // invocation failure falls back to the anchor path.
            Object value = method.get().invoke(entity, Vec3.atCenterOf(localPos), 1.0F);
            return value instanceof Vec3 vec ? vec : null;
        } catch (IllegalAccessException | InvocationTargetException ignored) {
            return null;
        }
    }

    private static Optional<Method> findToGlobalMethod(Class<?> type) {
        try {
            // getMethod finds only public methods, including inherited ones.
            return Optional.of(type.getMethod("toGlobalVector", Vec3.class, float.class));
        } catch (NoSuchMethodException ignored) {
            return Optional.empty();
        }
    }
}
