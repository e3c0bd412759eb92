// Stand-in for the parent paint mod's CopycatPaintSurfaceHelper: the paint surfaces of copycat panels and the ray
// searches that find them.
package com.fenvedor;

import copycat.CopycatPanelBlock;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

/**
 * A panel's surfaces are the six faces of its box. Each keeps the block face's pixel convention: a surface covers the
 * part [minU,maxU] x [minV,maxV] of its face's 64x64 paint that the panel occupies, so the broad outer face (on the
 * block face the panel lies against) and the broad inner face cover all of their faces' paint, and the four thin
 * edges a 3/16 strip of theirs.
 */
public final class CopycatPaintSurfaceHelper {
    private static final PaintSurface[] NONE = new PaintSurface[0];

    private CopycatPaintSurfaceHelper() {
    }

    public record SurfaceHit(Direction face, int pixel, Vec3 location, double distanceSqr, PaintSurface surface) {
    }

    public record BlockSurfaceHit(BlockPos pos, Direction face, int pixel, PaintSurface surface) {
    }

    /** The panel's surfaces on a face; empty for blocks that are not copycat panels. */
    public static PaintSurface[] surfacesForFace(BlockState state, Direction face) {
        if (state == null || !(state.getBlock() instanceof CopycatPanelBlock)) {
            return NONE;
        }
        return new PaintSurface[]{PaintSurface.box(CopycatPanelBlock.boxMin(state), CopycatPanelBlock.boxMax(state), face)};
    }

    /**
     * The nearest panel surface the segment start->end enters from the front, with its pixel, world location and
     * squared distance from start; null when it enters none or the block is no copycat panel.
     */
    public static SurfaceHit intersectPrimarySurface(BlockState state, BlockPos pos, Vec3 start, Vec3 end) {
        if (state == null || !(state.getBlock() instanceof CopycatPanelBlock)) {
            return null;
        }
        Vec3 delta = end.subtract(start);
        SurfaceHit best = null;
        for (Direction face : Direction.values()) {
            for (PaintSurface surface : surfacesForFace(state, face)) {
                double t = surface.frontDistance(pos, start, delta);
                if (t < 0.0D || t > 1.0D) {
                    continue;
                }
                Vec3 location = start.add(delta.scale(t));
                int pixel = surface.pixelForHit(location, pos);
                if (pixel < 0) {
                    continue;
                }
                double distanceSqr = start.distanceToSqr(location);
                if (best == null || distanceSqr < best.distanceSqr()) {
                    best = new SurfaceHit(surface.face(), pixel, location, distanceSqr, surface);
                }
            }
        }
        return best;
    }

    /**
     * Walks the block positions the segment passes through, the start block included, and returns the nearest copycat
     * surface hit no farther than sqrt(maxDistanceSqr) from start, or null.
     */
    public static BlockSurfaceHit nearestSurfaceHit(BlockGetter level, Vec3 start, Vec3 end, double maxDistanceSqr) {
        Vec3 delta = end.subtract(start);
        BlockSurfaceHit[] best = {null};
        double[] bestDistanceSqr = {maxDistanceSqr};
        Level.walk(start, end, (pos, entered, t) -> {
            // Blocks are visited in ray order, so a hit cannot be beaten by a block entered after it.
            if (best[0] != null && start.distanceToSqr(start.add(delta.scale(t))) > bestDistanceSqr[0]) {
                return true;
            }
            SurfaceHit hit = intersectPrimarySurface(level.getBlockState(pos), pos, start, end);
            if (hit != null && hit.distanceSqr() <= bestDistanceSqr[0]) {
                bestDistanceSqr[0] = hit.distanceSqr();
                best[0] = new BlockSurfaceHit(pos, hit.face(), hit.pixel(), hit.surface());
            }
            return false;
        });
        return best[0];
    }
}
