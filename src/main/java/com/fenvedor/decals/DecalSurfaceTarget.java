/*
 * Resolves where a painting ray lands for decal placement by trying three sources in order. It
 * first looks for the nearest custom surface along the ray from CopycatPaintSurfaceHelper, then
 * the copycat surfaces of the block the ray hit, then that block's plain face. Every path ends in
 * targetFromSurface, which rejects pixels outside the 64x64 grid and attaches U and V step
 * directions from stepsFor. The copycat path compares an exact ray intersection with the surface
 * nearest the vanilla hit point, and switches to the latter when the exact hit looks grazing or
 * misplaced.
 */
package com.fenvedor.decals;

import com.fenvedor.CopycatPaintSurfaceHelper;
import com.fenvedor.PaintSurface;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;

public final class DecalSurfaceTarget {
    private static final double EPSILON = 1.0E-7D;

    private DecalSurfaceTarget() {
    }

    /**
     * blockHit may be null, in which case only custom surfaces along the full ray are considered.
     */
    public static Target find(BlockGetter level, Vec3 start, Vec3 end, BlockHitResult blockHit, float blockSurfaceInset) {
        // A custom surface can only win if it lies no meaningful distance behind the vanilla block
        // hit; customSurfaceMaxDistanceSqr sets that limit.
        CopycatPaintSurfaceHelper.BlockSurfaceHit customHit = CopycatPaintSurfaceHelper.nearestSurfaceHit(
                level,
                start,
                end,
                customSurfaceMaxDistanceSqr(start, end, blockHit));
        if (customHit != null) {
            return targetFromSurface(customHit.pos(), customHit.face(), customHit.pixel(), customHit.surface());
        }

        if (blockHit == null) {
            return null;
        }

        BlockPos pos = blockHit.getBlockPos();
        CopycatPaintSurfaceHelper.SurfaceHit copycatHit = copycatSurfaceHit(level.getBlockState(pos), pos, start, end, blockHit);
        if (copycatHit != null) {
            return targetFromSurface(pos, copycatHit.face(), copycatHit.pixel(), copycatHit.surface());
        }

        Direction face = PaintSurface.storageFace(level, pos, blockHit.getDirection());
        PaintSurface surface = PaintSurface.of(level, pos, face, blockSurfaceInset);
        // An out-of-range index produces no target; the pixel is not clamped onto the grid.
        int pixel = surface.pixelForHit(blockHit.getLocation(), pos);
        if (pixel < 0 || pixel >= 4096) {
            return null;
        }
        return targetFromSurface(pos, face, pixel, surface);
    }

    /**
     * Returns the block's copycat surfaces for the face when it has any, otherwise a single plain
     * face surface, so the array is never empty.
     */
    public static PaintSurface[] surfacesForFace(BlockGetter level, BlockPos pos, Direction face, float blockSurfaceInset) {
        PaintSurface[] customSurfaces = CopycatPaintSurfaceHelper.surfacesForFace(level.getBlockState(pos), face);
        if (customSurfaces.length > 0) {
            return customSurfaces;
        }
        return new PaintSurface[]{PaintSurface.of(level, pos, face, blockSurfaceInset)};
    }

    /**
     * Maps the surface's edges to block directions: the edge p00→p10 gives U and the edge p00→p01
     * gives V. Missing corners fall back to the face's default steps. So does a result where U and
     * V lie on one axis, because a decal needs two independent directions.
     */
    public static Steps stepsFor(PaintSurface surface, Direction fallbackFace) {
        if (surface == null || surface.p00() == null || surface.p10() == null || surface.p01() == null) {
            return new Steps(DecalPlacement.defaultUStep(fallbackFace), DecalPlacement.defaultVStep(fallbackFace));
        }

        Direction u = stepFor(surface.p10().subtract(surface.p00()), DecalPlacement.defaultUStep(fallbackFace));
        Vec3 vVector = surface.p01().subtract(surface.p00());
        // Degenerate left edge: use the opposite edge to get the V direction.
        if (vVector.lengthSqr() < EPSILON && surface.p11() != null) {
            vVector = surface.p11().subtract(surface.p10());
        }
        Direction v = stepFor(vVector, DecalPlacement.defaultVStep(fallbackFace));
        if (u == v || u == v.getOpposite()) {
            return new Steps(DecalPlacement.defaultUStep(fallbackFace), DecalPlacement.defaultVStep(fallbackFace));
        }
        return new Steps(u, v);
    }

    private static Target targetFromSurface(BlockPos pos, Direction face, int pixel, PaintSurface surface) {
        if (pixel < 0 || pixel >= 4096) {
            return null;
        }
        Steps steps = stepsFor(surface, face);
        return new Target(pos, face, pixel, steps.u(), steps.v(), surface);
    }

    /**
     * Works in squared distances, and the 0.25 slack is added after squaring. With a 5-block ray
     * (25) and a block hit 3 blocks away (9), custom surfaces count up to 9.25, about 3.04 blocks.
     */
    private static double customSurfaceMaxDistanceSqr(Vec3 start, Vec3 end, BlockHitResult blockHit) {
        double maxDistanceSqr = start.distanceToSqr(end);
        if (blockHit != null) {
            maxDistanceSqr = Math.min(maxDistanceSqr, start.distanceToSqr(blockHit.getLocation()) + 0.25D);
        }
        return maxDistanceSqr;
    }

    /**
     * With no exact ray intersection, this returns the surface nearest the vanilla hit, which may
     * itself be null.
     */
    private static CopycatPaintSurfaceHelper.SurfaceHit copycatSurfaceHit(
            BlockState state,
            BlockPos pos,
            Vec3 start,
            Vec3 end,
            BlockHitResult vanillaHit) {
        CopycatPaintSurfaceHelper.SurfaceHit exact = CopycatPaintSurfaceHelper.intersectPrimarySurface(state, pos, start, end);
        CopycatPaintSurfaceHelper.SurfaceHit nearest = nearestCopycatSurfaceHit(state, pos, vanillaHit);
        if (exact == null) {
            return nearest;
        }

        if (shouldPreferNearestCopycatHit(exact, nearest, start, end, vanillaHit)) {
            return nearest;
        }
        return exact;
    }

    private static boolean shouldPreferNearestCopycatHit(
            CopycatPaintSurfaceHelper.SurfaceHit exact,
            CopycatPaintSurfaceHelper.SurfaceHit nearest,
            Vec3 start,
            Vec3 end,
            BlockHitResult vanillaHit) {
        // This is an identity comparison: when both hits use the same surface object, there is
        // nothing to switch to.
        if (nearest == null || nearest.surface() == exact.surface()) {
            return false;
        }

        // Facing scores run from 0 for a ray that grazes the surface to 1 for a ray that meets it
        // head-on.
        double exactFacing = facingScore(exact.surface(), start, end);
        double nearestFacing = facingScore(nearest.surface(), start, end);
        double vanillaDistanceSqr = exact.location().distanceToSqr(vanillaHit.getLocation());
        // The exact hit looks wrong when it grazes (score under 0.28) and the nearest surface
        // faces the ray more than 0.06 better. The vanilla hit looks wrong when the exact point is
        // over 0.03 blocks from it (0.0009 squared) while the nearest surface lies within 0.1
        // blocks of it.
        boolean exactLooksWrong = exactFacing < 0.28D && nearestFacing > exactFacing + 0.06D;
        boolean vanillaLooksWrong = vanillaDistanceSqr > 0.0009D && nearest.distanceSqr() < 0.01D;
        // Switching because of a grazing hit also needs the nearest surface within about 0.14
        // blocks (0.02 squared). Switching because of a misplaced hit needs the nearest surface to
        // face the ray at least as well.
        return (exactLooksWrong && nearest.distanceSqr() < 0.02D) || (vanillaLooksWrong && nearestFacing >= exactFacing);
    }

    private static double facingScore(PaintSurface surface, Vec3 start, Vec3 end) {
        // Taking the absolute value makes the score ignore which side of the surface the normal
        // points to.
        Vec3 look = end.subtract(start).normalize();
        return Math.abs(surfaceNormal(surface).dot(look));
    }

    /**
     * Falls back to the axis vector of the surface's face when no explicit normal is set.
     */
    private static Vec3 surfaceNormal(PaintSurface surface) {
        Vec3 normal = surface.normal();
        if (normal != null) {
            return normal.normalize();
        }
        Direction face = surface.face();
        return new Vec3(face.getStepX(), face.getStepY(), face.getStepZ());
    }

    /**
     * Projects the vanilla hit point onto every copycat surface of all six faces and rebuilds, in
     * world space, the centre of the pixel it lands on. The surface whose pixel centre is closest
     * is kept.
     */
    private static CopycatPaintSurfaceHelper.SurfaceHit nearestCopycatSurfaceHit(
            BlockState state,
            BlockPos pos,
            BlockHitResult vanillaHit) {
        CopycatPaintSurfaceHelper.SurfaceHit nearest = null;
        double nearestDistanceSqr = Double.POSITIVE_INFINITY;
        final double absoluteMaxDistanceSqr = 0.05D;
        // Small penalty so surfaces on the hit face win ties.
        final double faceTieDistanceSqr = 0.0001D;
        Direction vanillaFace = vanillaHit.getDirection();
        Vec3 vanillaLocation = vanillaHit.getLocation();
        for (Direction face : Direction.values()) {
            for (PaintSurface surface : CopycatPaintSurfaceHelper.surfacesForFace(state, face)) {
                int pixel = surface.pixelForHit(vanillaLocation, pos);
                if (pixel < 0 || pixel >= 4096) {
                    continue;
                }

                float u = (float) ((pixel % 64 + 0.5D) / 64.0D);
                float v = (float) ((pixel / 64 + 0.5D) / 64.0D);
                Vec3 surfacePoint = surface.localPosition(u, v, 0.0F).add(pos.getX(), pos.getY(), pos.getZ());
                // Surfaces on faces other than the hit face pay an extra 0.0001, so they win only
                // when truly closer; the stored distanceSqr leaves this penalty out.
                double distanceSqr = surfacePoint.distanceToSqr(vanillaLocation) + (face == vanillaFace ? 0.0D : faceTieDistanceSqr);
                if (distanceSqr >= nearestDistanceSqr) {
                    continue;
                }

                nearestDistanceSqr = distanceSqr;
                nearest = new CopycatPaintSurfaceHelper.SurfaceHit(surface.face(), pixel, vanillaLocation, vanillaLocation.distanceToSqr(surfacePoint), surface);
            }
        }
        // The penalized best distance must be within 0.05 squared, about 0.22 blocks, or no
        // surface is returned.
        return nearestDistanceSqr <= absoluteMaxDistanceSqr ? nearest : null;
    }

    /**
     * Picks the axis the edge mostly runs along, favouring the horizontal axes: they win unless
     * the vertical part exceeds 4/3 of the larger horizontal part. Example: (0.3, 0.4, 0) gives
     * EAST because 0.3 >= 0.75 × 0.4, while (0.2, 0.4, 0) gives UP. Equal x and z pick the x axis,
     * and a near-zero vector returns the fallback.
     */
    private static Direction stepFor(Vec3 vector, Direction fallback) {
        double ax = Math.abs(vector.x);
        double ay = Math.abs(vector.y);
        double az = Math.abs(vector.z);
        double horizontal = Math.max(ax, az);
        if (horizontal > EPSILON && horizontal >= ay * 0.75D) {
            if (ax >= az) {
                return vector.x < 0.0D ? Direction.WEST : Direction.EAST;
            }
            return vector.z < 0.0D ? Direction.NORTH : Direction.SOUTH;
        }
        if (ay > EPSILON) {
            return vector.y < 0.0D ? Direction.DOWN : Direction.UP;
        }
        return fallback;
    }

    public record Steps(Direction u, Direction v) {
    }

    public record Target(BlockPos pos, Direction face, int pixel, Direction uStep, Direction vStep, PaintSurface surface) {
        public Target {
            // Copies pos to an immutable BlockPos, so later changes to a mutable one passed in do
            // not reach the target.
            pos = pos.immutable();
        }
    }
}
