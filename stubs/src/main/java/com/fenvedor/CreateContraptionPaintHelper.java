// Stand-in for the parent paint mod's contraption helper: reads the contraption mod's moving contraption entities
// (contraption.ContraptionEntity here) and finds the contraption block face a player looks at.
package com.fenvedor;

import contraption.ContraptionEntity;

import java.util.Map;

import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

public final class CreateContraptionPaintHelper {
    private static final PaintSurface[] NONE = new PaintSurface[0];
    /** A world block must be nearer by more than this (squared distance) to count as in front of the contraption face. */
    private static final double BLOCK_EPSILON = 1.0E-7D;

    private CreateContraptionPaintHelper() {
    }

    /** A contraption block face under the player's look: the pixel, the entity, the local block and its face. */
    public record Hit(int pixel, Entity entity, BlockPos localPos, Direction face) {
    }

    public static boolean isContraptionEntity(Entity entity) {
        return entity instanceof ContraptionEntity;
    }

    /** The second acceptance check: a contraption of the kind players may stamp without sneaking. */
    public static boolean isAeronauticsContraptionEntity(Entity entity) {
        return entity instanceof ContraptionEntity contraption && contraption.isTargetableWithoutSneaking();
    }

    /** The block at a local position, or null for a non-contraption or an empty position. */
    public static BlockState blockState(Entity entity, BlockPos localPos) {
        return entity instanceof ContraptionEntity contraption && localPos != null ? contraption.blockState(localPos) : null;
    }

    /** The whole face of a non-air contraption block; none otherwise. */
    public static PaintSurface[] paintSurfaces(Entity entity, BlockPos localPos, Direction face) {
        BlockState state = blockState(entity, localPos);
        if (state == null || state.isAir() || face == null) {
            return NONE;
        }
        return new PaintSurface[] {PaintSurface.fullFace(face)};
    }

    /** Block states by local position (read-only), or null for a non-contraption. */
    public static Map<BlockPos, BlockState> blocks(Entity entity) {
        return entity instanceof ContraptionEntity contraption ? contraption.blocks() : null;
    }

    /** The world block local (0,0,0) sat on at assembly, or null for a non-contraption. */
    public static BlockPos anchor(Entity entity) {
        return entity instanceof ContraptionEntity contraption ? contraption.anchor() : null;
    }

    /** The world point at face coordinates (u, v) of a local block face, moved offset out of it; null for a non-contraption. */
    public static Vec3 globalPosition(Entity entity, BlockPos localPos, Direction face, float u, float v, float offset, float partialTick) {
        if (!(entity instanceof ContraptionEntity contraption) || localPos == null || face == null) {
            return null;
        }
        Vec3 local = LocalBlockRay.point(paintSurfaces(entity, localPos, face), localPos, face, u, v, offset);
        return contraption.toGlobalVector(local, partialTick);
    }

    /**
     * Casts the player's look (eye along the view vector, reach long) at the blocks of every contraption in the
     * player's level and answers the nearest face entered, or null. World blocks are not considered here; see
     * isBlockedByVanillaHit.
     */
    public static Hit findHit(LocalPlayer player, double reach, float partialTick) {
        if (player == null || player.level() == null) {
            return null;
        }
        Vec3 eye = player.getEyePosition(partialTick);
        Vec3 end = eye.add(player.getViewVector(partialTick).scale(reach));
        Hit best = null;
        double bestFraction = Double.POSITIVE_INFINITY;
        for (Entity entity : player.level().getEntities()) {
            if (!(entity instanceof ContraptionEntity contraption)) {
                continue;
            }
            // A translation keeps the fraction along the segment, so hits on different contraptions compare directly.
            LocalBlockRay.Hit hit = LocalBlockRay.nearest(contraption.blocks(),
                    contraption.toLocalVector(eye, partialTick), contraption.toLocalVector(end, partialTick));
            if (hit == null || hit.fraction() >= bestFraction) {
                continue;
            }
            int pixel = LocalBlockRay.pixel(paintSurfaces(entity, hit.pos(), hit.face()), hit.location(), hit.pos());
            if (pixel < 0) {
                continue;
            }
            best = new Hit(pixel, entity, hit.pos(), hit.face());
            bestFraction = hit.fraction();
        }
        return best;
    }

    /** True when the player's look meets a world block before it reaches the contraption face of the hit. */
    public static boolean isBlockedByVanillaHit(LocalPlayer player, Hit hit, double reach, float partialTick) {
        if (player == null || hit == null || !(hit.entity() instanceof ContraptionEntity contraption)) {
            return false;
        }
        Vec3 eye = player.getEyePosition(partialTick);
        Vec3 end = eye.add(player.getViewVector(partialTick).scale(reach));
        Vec3 contraptionPoint = contraptionPoint(contraption, hit, eye, end, partialTick);
        return EntityPaintSurface.blockDistanceSqr(player, reach, partialTick) + BLOCK_EPSILON < eye.distanceToSqr(contraptionPoint);
    }

    /** Where the look enters the hit block, or the face centre when the look no longer enters it. */
    private static Vec3 contraptionPoint(ContraptionEntity contraption, Hit hit, Vec3 eye, Vec3 end, float partialTick) {
        LocalBlockRay.Hit entry = LocalBlockRay.enter(hit.localPos(),
                contraption.toLocalVector(eye, partialTick), contraption.toLocalVector(end, partialTick));
        if (entry != null) {
            return contraption.toGlobalVector(entry.location(), partialTick);
        }
        return globalPosition(contraption, hit.localPos(), hit.face(), 0.5F, 0.5F, 0.0F, partialTick);
    }
}
