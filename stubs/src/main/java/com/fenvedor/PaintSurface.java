// Stand-in for the parent paint mod's PaintSurface: a quad in block-local space that carries a rectangle [minU,maxU] x
// [minV,maxV] of a face's 64x64 paint. Pixel x runs along p00->p10 and pixel y along p00->p01.
package com.fenvedor;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

public final class PaintSurface {
    /** How far a hit may lie off the quad's plane and still count as on it. */
    private static final double PLANE_TOLERANCE = 0.01D;

    private final Direction face;
    private final Vec3 p00;
    private final Vec3 p10;
    private final Vec3 p01;
    private final Vec3 p11;
    private final float minU;
    private final float maxU;
    private final float minV;
    private final float maxV;

    public PaintSurface(Direction face, Vec3 p00, Vec3 p10, Vec3 p01, Vec3 p11, float minU, float maxU, float minV, float maxV) {
        this.face = face;
        this.p00 = p00;
        this.p10 = p10;
        this.p01 = p01;
        this.p11 = p11;
        this.minU = minU;
        this.maxU = maxU;
        this.minV = minV;
        this.maxV = maxV;
    }

    /** The whole face of a full block. The inset is not needed by a flat cube face. */
    public static PaintSurface of(BlockGetter level, BlockPos pos, Direction face, float inset) {
        return fullFace(face);
    }

    public static PaintSurface fullFace(Direction face) {
        return box(Vec3.ZERO, new Vec3(1.0D, 1.0D, 1.0D), face);
    }

    /**
     * The face of the block-local box min..max, in the block face's pixel convention: pixel x runs along +x (+z on
     * WEST and EAST), pixel y along +y (+z on DOWN and UP), and the surface covers the part [minU,maxU] x [minV,maxV]
     * of the face's 64x64 paint that the box face occupies.
     */
    static PaintSurface box(Vec3 min, Vec3 max, Direction face) {
        double fixed = switch (face) {
            case DOWN -> min.y;
            case UP -> max.y;
            case NORTH -> min.z;
            case SOUTH -> max.z;
            case WEST -> min.x;
            case EAST -> max.x;
        };
        boolean uAlongZ = face == Direction.EAST || face == Direction.WEST;
        boolean vAlongZ = face == Direction.UP || face == Direction.DOWN;
        double minU = uAlongZ ? min.z : min.x;
        double maxU = uAlongZ ? max.z : max.x;
        double minV = vAlongZ ? min.z : min.y;
        double maxV = vAlongZ ? max.z : max.y;
        return new PaintSurface(face,
                corner(face, fixed, minU, minV),
                corner(face, fixed, maxU, minV),
                corner(face, fixed, minU, maxV),
                corner(face, fixed, maxU, maxV),
                (float) minU, (float) maxU, (float) minV, (float) maxV);
    }

    /** The point (u, v) on the face's plane, which lies at `fixed` along the face's axis. */
    private static Vec3 corner(Direction face, double fixed, double u, double v) {
        return switch (face) {
            case DOWN, UP -> new Vec3(u, fixed, v);
            case NORTH, SOUTH -> new Vec3(u, v, fixed);
            case WEST, EAST -> new Vec3(fixed, v, u);
        };
    }

    /** A canvas keeps its paint on the face it looks out of; every other block on the face that was hit. */
    public static Direction storageFace(BlockGetter level, BlockPos pos, Direction face) {
        BlockState state = level.getBlockState(pos);
        return state.getBlock() instanceof CanvasBlock && state.facing() != null ? state.facing() : face;
    }

    /** The pixel under a world hit point on this surface of the block at pos, or -1 when the point is off the quad. */
    public int pixelForHit(Vec3 hitLocation, BlockPos pos) {
        Vec3 local = hitLocation.subtract(new Vec3(pos.getX(), pos.getY(), pos.getZ())).subtract(p00);
        Vec3 uAxis = p10.subtract(p00);
        Vec3 vAxis = p01.subtract(p00);
        double s = local.dot(uAxis) / uAxis.lengthSqr();
        double t = local.dot(vAxis) / vAxis.lengthSqr();
        Vec3 onPlane = uAxis.scale(s).add(vAxis.scale(t));
        if (s < 0.0D || s > 1.0D || t < 0.0D || t > 1.0D || onPlane.distanceToSqr(local) > PLANE_TOLERANCE * PLANE_TOLERANCE) {
            return -1;
        }
        int x = Math.min(63, (int) Math.floor((minU + s * (maxU - minU)) * 64.0D));
        int y = Math.min(63, (int) Math.floor((minV + t * (maxV - minV)) * 64.0D));
        return FacePaint.index(x, y);
    }

    /** The block-local point at face coordinates (u, v), moved offset along the normal. */
    public Vec3 localPosition(float u, float v, float offset) {
        double s = (u - minU) / (maxU - minU);
        double t = (v - minV) / (maxV - minV);
        Vec3 bottom = p00.add(p10.subtract(p00).scale(s));
        Vec3 top = p01.add(p11.subtract(p01).scale(s));
        return bottom.add(top.subtract(bottom).scale(t)).add(normal().scale(offset));
    }

    /**
     * How far along `direction` (in its lengths) the ray from `from` meets the plane of this surface of the block at
     * pos, seen from the front; -1 when it would meet it from behind, runs parallel to it, or the plane lies behind.
     */
    double frontDistance(BlockPos pos, Vec3 from, Vec3 direction) {
        Vec3 normal = normal();
        double facing = direction.dot(normal);
        if (facing >= -1.0E-9D) {
            return -1.0D;
        }
        Vec3 origin = p00.add(pos.getX(), pos.getY(), pos.getZ());
        double distance = origin.subtract(from).dot(normal) / facing;
        return distance >= 0.0D ? distance : -1.0D;
    }

    /** Unit normal pointing out of the face. */
    public Vec3 normal() {
        Vec3 normal = p10.subtract(p00).cross(p01.subtract(p00)).normalize();
        Vec3 outward = new Vec3(face.getStepX(), face.getStepY(), face.getStepZ());
        return normal.dot(outward) < 0.0D ? normal.scale(-1.0D) : normal;
    }

    public Direction face() {
        return face;
    }

    public Vec3 p00() {
        return p00;
    }

    public Vec3 p10() {
        return p10;
    }

    public Vec3 p01() {
        return p01;
    }

    public Vec3 p11() {
        return p11;
    }

    public float minU() {
        return minU;
    }

    public float maxU() {
        return maxU;
    }

    public float minV() {
        return minV;
    }

    public float maxV() {
        return maxV;
    }
}
