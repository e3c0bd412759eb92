// Stand-in for the parent paint mod's physics sub-level helper: reads the physics sub-level mod's bodies
// (sublevel.SubLevel, kept per level in sublevel.SubLevelRegistry) and finds the sub-level block face a player looks at.
//
// Coordinates: a sub-level's blocks are keyed by local position and its paint is stored by the same position, so
// centeredBlockPos is the identity here. Local points are block position + in-block point; globalPosition maps them to
// the world with the sub-level's offset: world = local + offset.
package com.fenvedor;

import java.util.UUID;

import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;
import sublevel.SubLevel;
import sublevel.SubLevelRegistry;

public final class SablePaintHelper {
    private static final PaintSurface[] NONE = new PaintSurface[0];
    /** A world block must be nearer by more than this (squared distance) to hide a sub-level face. */
    private static final double BLOCK_EPSILON = 1.0E-7D;

    private SablePaintHelper() {
    }

    /** A sub-level block face under the player's look: the pixel, the sub-level and its id, the local block and face. */
    public record Hit(int pixel, Object subLevel, UUID subLevelId, BlockPos pos, Direction face) {
    }

    /**
     * Casts the player's look (eye along the view vector, reach long) at the blocks of every sub-level in the player's
     * level and answers the nearest face entered, or null, also when a world block stands in front of it.
     */
    public static Hit findHit(LocalPlayer player, double reach, float partialTick) {
        if (player == null || player.level() == null) {
            return null;
        }
        Vec3 eye = player.getEyePosition(partialTick);
        Vec3 end = eye.add(player.getViewVector(partialTick).scale(reach));
        SubLevel bestSubLevel = null;
        LocalBlockRay.Hit best = null;
        for (SubLevel subLevel : SubLevelRegistry.all(player.level())) {
            // A translation keeps the fraction along the segment, so hits on different sub-levels compare directly.
            LocalBlockRay.Hit hit = LocalBlockRay.nearest(subLevel.blocks(),
                    subLevel.toLocal(eye, partialTick), subLevel.toLocal(end, partialTick));
            if (hit != null && (best == null || hit.fraction() < best.fraction())) {
                best = hit;
                bestSubLevel = subLevel;
            }
        }
        if (best == null) {
            return null;
        }
        Vec3 hitPoint = bestSubLevel.toWorld(best.location(), partialTick);
        if (EntityPaintSurface.blockDistanceSqr(player, reach, partialTick) + BLOCK_EPSILON < eye.distanceToSqr(hitPoint)) {
            return null;
        }
        int pixel = LocalBlockRay.pixel(paintSurfaces(bestSubLevel, player.level(), best.pos(), best.face()),
                best.location(), best.pos());
        return pixel < 0 ? null : new Hit(pixel, bestSubLevel, bestSubLevel.id(), best.pos(), best.face());
    }

    /** The sub-level's blocks as a block getter keyed by centred (here: local) position; all air for a non-sub-level. */
    public static BlockGetter paintBlockGetter(Object subLevel, Level level) {
        if (subLevel instanceof SubLevel body) {
            return body::blockState;
        }
        return pos -> Block.AIR.defaultBlockState();
    }

    /** The position paintBlockGetter answers for a sub-level block position (the same position here). */
    public static BlockPos centeredBlockPos(Object subLevel, BlockPos pos) {
        return pos.immutable();
    }

    /** The whole face of a non-air sub-level block; none otherwise. */
    public static PaintSurface[] paintSurfaces(Object subLevel, Level level, BlockPos pos, Direction face) {
        if (!(subLevel instanceof SubLevel) || pos == null || face == null) {
            return NONE;
        }
        BlockState state = paintBlockGetter(subLevel, level).getBlockState(centeredBlockPos(subLevel, pos));
        return state.isAir() ? NONE : new PaintSurface[] {PaintSurface.fullFace(face)};
    }

    /** The sub-level with that id in that level, or null. */
    public static Object subLevelById(Level level, UUID id) {
        return SubLevelRegistry.get(level, id);
    }

    /** A sub-level-local point in the world at that partial tick, or null for a non-sub-level. */
    public static Vec3 globalPosition(Object subLevel, Vec3 local, float partialTick) {
        if (!(subLevel instanceof SubLevel body) || local == null) {
            return null;
        }
        return body.toWorld(local, partialTick);
    }

    /** The sub-level-local point at face coordinates (u, v) of a block face, moved offset out of it. */
    public static Vec3 localFacePosition(Object subLevel, Level level, BlockPos pos, Direction face, float u, float v, float offset) {
        return LocalBlockRay.point(paintSurfaces(subLevel, level, pos, face), pos, face, u, v, offset);
    }
}
