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
        Vec3 p00 = switch (face) {
            case SOUTH -> new Vec3(0, 0, 1);
            case EAST -> new Vec3(1, 0, 0);
            case UP -> new Vec3(0, 1, 0);
            default -> Vec3.ZERO;
        };
        Vec3 u = face == Direction.EAST || face == Direction.WEST ? new Vec3(0, 0, 1) : new Vec3(1, 0, 0);
        Vec3 v = face == Direction.UP || face == Direction.DOWN ? new Vec3(0, 0, 1) : new Vec3(0, 1, 0);
        return new PaintSurface(face, p00, p00.add(u), p00.add(v), p00.add(u).add(v), 0.0F, 1.0F, 0.0F, 1.0F);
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
