/*
 * Turns a contraption ray hit into a decal target. It checks the pixel index, picks which of the
 * face's paint surfaces contains that pixel, and takes the u and v step directions for that
 * surface from DecalSurfaceTarget.stepsFor. canTarget and hasPaintableBlock are separate checks on
 * the player and on a local block.
 */
package com.fenvedor.decals;

import com.fenvedor.CreateContraptionPaintHelper;
import com.fenvedor.PaintSurface;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.state.BlockState;

public final class DecalContraptionTarget {
    /**
     * This tolerance of 1e-7 lets a pixel center lying exactly on a surface edge still count as
     * inside.
     */
    private static final double EPSILON = 1.0D / 10_000_000.0D;

    private DecalContraptionTarget() {}

    public static Target fromHit(CreateContraptionPaintHelper.Hit hit) {
        // Only pixel indices 0 through 4095 of a 64x64 face are accepted.
        if (hit == null || hit.pixel() < 0 || hit.pixel() >= 4096) {
            return null;
        }
        PaintSurface surface = surfaceForPixel(hit.entity(), hit.localPos(), hit.face(), hit.pixel());
        DecalSurfaceTarget.Steps steps = DecalSurfaceTarget.stepsFor(surface, hit.face());
        return new Target(hit.entity(), hit.localPos(), hit.face(), hit.pixel(), steps.u(), steps.v(), surface);
    }

    public static boolean canTarget(Player player, Entity entity) {
        // Shift-sneaking allows targeting any contraption, and aeronautics contraptions are
        // targetable without it.
        return player.isShiftKeyDown() || CreateContraptionPaintHelper.isAeronauticsContraptionEntity(entity);
    }

    public static boolean hasPaintableBlock(Entity entity, BlockPos localPos) {
        BlockState blockState = CreateContraptionPaintHelper.blockState(entity, localPos);
        // A missing state and air are both treated as having nothing to paint.
        return blockState != null && !blockState.isAir();
    }

    public static PaintSurface surfaceForPixel(Entity entity, BlockPos localPos, Direction face, int pixel) {
        PaintSurface[] surfaces = CreateContraptionPaintHelper.paintSurfaces(entity, localPos, face);
        if (surfaces.length == 0) return null;
        // Each pixel's center is mapped to face coordinates in the range 0..1. For example, pixel
        // 130 is column 2, row 2, so u = v = 2.5/64 ≈ 0.039.
        double u = pixel % 64 + 0.5D;
        u /= 64;
        double v = pixel / 64 + 0.5D;
        v /= 64;
        // The first surface in array order that contains the point wins, and if none does the
        // first surface is used anyway.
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

    public record Target(Entity entity, BlockPos pos, Direction face, int pixel, Direction uStep, Direction vStep, PaintSurface surface) {
        public Target {
            pos = pos.immutable();
        }
    }
}
