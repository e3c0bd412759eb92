// Stand-in support for the parent paint mod's look-ray tests against blocks kept outside the level (contraption and
// sub-level blocks): which full-cube block face a segment, given in the blocks' own local space, enters first, and
// the pixel or point on such a face.
package com.fenvedor;

import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

final class LocalBlockRay {
    private static final double PARALLEL = 1.0E-12D;

    private LocalBlockRay() {
    }

    /** A face entered at `location`, `fraction` of the way from the segment's start to its end. */
    record Hit(BlockPos pos, Direction face, Vec3 location, double fraction) {
    }

    /** The nearest non-air block the segment enters, or null. A block holding the start is not entered. */
    static Hit nearest(Map<BlockPos, BlockState> blocks, Vec3 from, Vec3 to) {
        Hit best = null;
        for (Map.Entry<BlockPos, BlockState> entry : blocks.entrySet()) {
            if (entry.getValue() == null || entry.getValue().isAir()) {
                continue;
            }
            Hit hit = enter(entry.getKey(), from, to);
            if (hit != null && (best == null || hit.fraction() < best.fraction())) {
                best = hit;
            }
        }
        return best;
    }

    /** Where the segment enters the unit cube at pos (slab test), or null when it does not. */
    static Hit enter(BlockPos pos, Vec3 from, Vec3 to) {
        double[] start = {from.x, from.y, from.z};
        double[] delta = {to.x - from.x, to.y - from.y, to.z - from.z};
        double[] min = {pos.getX(), pos.getY(), pos.getZ()};
        Direction[] minFaces = {Direction.WEST, Direction.DOWN, Direction.NORTH};
        Direction[] maxFaces = {Direction.EAST, Direction.UP, Direction.SOUTH};
        double near = Double.NEGATIVE_INFINITY;
        double far = Double.POSITIVE_INFINITY;
        Direction face = null;
        for (int axis = 0; axis < 3; axis++) {
            double low = min[axis];
            double high = low + 1.0D;
            if (Math.abs(delta[axis]) < PARALLEL) {
                if (start[axis] < low || start[axis] > high) {
                    return null;
                }
                continue;
            }
            double tLow = (low - start[axis]) / delta[axis];
            double tHigh = (high - start[axis]) / delta[axis];
            // Moving towards +axis enters through the low side, towards -axis through the high side.
            double entry = delta[axis] > 0 ? tLow : tHigh;
            double exit = delta[axis] > 0 ? tHigh : tLow;
            if (entry > near) {
                near = entry;
                face = delta[axis] > 0 ? minFaces[axis] : maxFaces[axis];
            }
            far = Math.min(far, exit);
        }
        if (face == null || near > far || near < 0.0D || near > 1.0D) {
            return null;
        }
        Vec3 location = new Vec3(start[0] + delta[0] * near, start[1] + delta[1] * near, start[2] + delta[2] * near);
        return new Hit(pos, face, location, near);
    }

    /** The pixel under a block-space hit point: the first surface of the face that contains it, or -1. */
    static int pixel(PaintSurface[] surfaces, Vec3 location, BlockPos pos) {
        for (PaintSurface surface : surfaces) {
            int pixel = surface.pixelForHit(location, pos);
            if (pixel >= 0) {
                return pixel;
            }
        }
        return -1;
    }

    /** The block-space point at face coordinates (u, v), moved offset out: on the face's first surface, else the full face. */
    static Vec3 point(PaintSurface[] surfaces, BlockPos pos, Direction face, float u, float v, float offset) {
        PaintSurface surface = surfaces.length > 0 ? surfaces[0] : PaintSurface.fullFace(face);
        return surface.localPosition(u, v, offset).add(pos.getX(), pos.getY(), pos.getZ());
    }
}
