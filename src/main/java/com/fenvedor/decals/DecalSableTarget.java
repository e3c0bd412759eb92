/*
 * Turns a hit on a sub-level, as reported by SablePaintHelper, into a decal placement target. It
 * picks which of the block face's paint surfaces contains the hit pixel and derives the decal's U
 * and V step directions from that surface through DecalSurfaceTarget.stepsFor. Pixel indexes
 * address a 64x64 grid on the face in row-major order, so valid values run from 0 to 4095.
 */
package com.fenvedor.decals;

import com.fenvedor.PaintSurface;
import com.fenvedor.SablePaintHelper;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.Level;

public final class DecalSableTarget {
    private static final double EPSILON = 1.0E-7D;

    private DecalSableTarget() {
    }

    /**
     * Returns null for a null hit, for a pixel outside the grid, or for a face with no paint
     * surfaces.
     */
    public static Target fromHit(Level level, SablePaintHelper.Hit subLevelHit) {
        if (subLevelHit == null || subLevelHit.pixel() < 0 || subLevelHit.pixel() >= 4096) {
            return null;
        }
        PaintSurface surface = surfaceForPixel(subLevelHit.subLevel(), level, subLevelHit.pos(), subLevelHit.face(), subLevelHit.pixel());
        if (surface == null) {
            return null;
        }
        DecalSurfaceTarget.Steps steps = DecalSurfaceTarget.stepsFor(surface, subLevelHit.face());
        return new Target(
                subLevelHit.subLevel(),
                subLevelHit.subLevelId(),
                subLevelHit.pos(),
                subLevelHit.face(),
                subLevelHit.pixel(),
                steps.u(),
                steps.v(),
                surface);
    }

    /**
     * Reads the block at the position mapped through centeredBlockPos, using the sub-level's block
     * getter; anything other than air counts as paintable.
     */
    public static boolean hasPaintableBlock(Object subLevel, Level level, BlockPos pos) {
        var getter = SablePaintHelper.paintBlockGetter(subLevel, level);
        BlockPos centered = SablePaintHelper.centeredBlockPos(subLevel, pos);
        return !getter.getBlockState(centered).isAir();
    }

    public static PaintSurface surfaceForPixel(Object subLevel, Level level, BlockPos pos, Direction face, int pixel) {
        PaintSurface[] surfaces = SablePaintHelper.paintSurfaces(subLevel, level, pos, face);
        if (surfaces.length == 0) {
            return null;
        }

        // Centre of the pixel in surface UV space (64x64 grid).
        double u = (pixel % 64 + 0.5D) / 64.0D;
        // Example: pixel 130 is column 2, row 2, which gives u = v = 2.5/64, about 0.039.
        double v = (pixel / 64 + 0.5D) / 64.0D;
        // The first surface whose UV rectangle contains the centre wins, with the rectangle
        // widened by EPSILON to absorb rounding on shared edges. If none contains it, the first
        // surface is used, so a face with surfaces always resolves.
        for (PaintSurface surface : surfaces) {
            if (u + EPSILON >= surface.minU()
                    && u - EPSILON <= surface.maxU()
                    && v + EPSILON >= surface.minV()
                    && v - EPSILON <= surface.maxV()) {
                return surface;
            }
        }
        return surfaces[0];
    }

    public record Target(
            Object subLevel,
            UUID subLevelId,
            BlockPos pos,
            Direction face,
            int pixel,
            Direction uStep,
            Direction vStep,
            PaintSurface surface) {
        /**
         * Stores an immutable copy, so a mutable BlockPos passed in cannot change the target
         * later.
         */
        public Target {
            pos = pos.immutable();
        }
    }
}
