// Stand-in for the parent paint mod's LivingEntityPaintModel: a living entity's paintable model as world-space quads,
// and the look-ray hit finder for them. Here the model is the entity's axis-aligned box (width x height, standing on
// its position): one quad a side, panel id = the side's Direction ordinal.
package com.fenvedor.client;

import com.fenvedor.EntityPaintData;
import com.fenvedor.EntityPaintSurface;
import com.fenvedor.FacePaint;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.Direction;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

public final class LivingEntityPaintModel {
    private LivingEntityPaintModel() {
    }

    /**
     * One paint panel of a model in world space. The panel's 64x64 paint covers the quad: u runs p00 -> p10 (pixel x),
     * v runs p00 -> p01 (pixel y), both 0..1; normal is the outward unit normal.
     */
    public record ModelQuad(int panelId, Vec3 p00, Vec3 p10, Vec3 p01, Vec3 p11, Vec3 normal) {
        /** The bilinear point at (u, v) over the four corners, moved offset along the normal. */
        public Vec3 position(float u, float v, float offset) {
            Vec3 bottom = p00.add(p10.subtract(p00).scale(u));
            Vec3 top = p01.add(p11.subtract(p01).scale(u));
            return bottom.add(top.subtract(bottom).scale(v)).add(normal.scale(offset));
        }

        /** The side this quad faces, from its normal. */
        Direction face() {
            return Direction.getNearest(normal.x, normal.y, normal.z);
        }

        /** The pixel index at (u, v) in 0..1, with u = 1 or v = 1 kept on the last column or row. */
        static int pixelAt(double u, double v) {
            int x = Math.min(63, Math.max(0, (int) Math.floor(u * 64.0D)));
            int y = Math.min(63, Math.max(0, (int) Math.floor(v * 64.0D)));
            return FacePaint.index(x, y);
        }
    }

    /** The entity's box faces at that partial tick, one quad a side, panel id = Direction ordinal. */
    public static List<ModelQuad> captureQuads(LivingEntity entity, float partialTick) {
        Vec3 at = entity.interpolatedPosition(partialTick);
        double halfWidth = entity.width / 2.0D;
        return boxQuads(at.x - halfWidth, at.y, at.z - halfWidth, at.x + halfWidth, at.y + entity.height, at.z + halfWidth);
    }

    /** The nearest living paint target (not the player) whose quads the player's eye ray meets within range. */
    public static EntityPaintSurface.Hit findHit(LocalPlayer player, double range, float partialTick) {
        Vec3 eye = player.getEyePosition(partialTick);
        Vec3 end = eye.add(player.getViewVector(partialTick).scale(range));
        EntityPaintSurface.Hit best = null;
        for (Entity entity : player.level().getEntities()) {
            if (entity == player || entity.getId() == player.getId() || !EntityPaintData.isLivingPaintTarget(entity)) {
                continue;
            }
            QuadHit hit = nearestHit(captureQuads((LivingEntity) entity, partialTick), eye, end);
            if (hit != null && (best == null || hit.distanceSqr() < best.distanceSqr())) {
                best = new EntityPaintSurface.Hit(entity, hit.quad().panelId(), hit.quad().face(), hit.pixel(), hit.distanceSqr());
            }
        }
        return best;
    }

    /** A ray meeting a quad: the quad, the pixel and the squared distance from the ray's start. */
    record QuadHit(ModelQuad quad, int pixel, double distanceSqr) {
    }

    /**
     * The nearest quad whose front the segment from -> to meets. Quads are rectangles (p11 = p10 + p01 - p00), so the
     * point's (u, v) is its projection on the two edges.
     */
    static QuadHit nearestHit(List<ModelQuad> quads, Vec3 from, Vec3 to) {
        Vec3 delta = to.subtract(from);
        QuadHit best = null;
        for (ModelQuad quad : quads) {
            double facing = delta.dot(quad.normal());
            if (facing >= 0.0D) {
                continue;
            }
            double t = quad.p00().subtract(from).dot(quad.normal()) / facing;
            if (t < 0.0D || t > 1.0D) {
                continue;
            }
            Vec3 point = from.add(delta.scale(t));
            Vec3 local = point.subtract(quad.p00());
            Vec3 uAxis = quad.p10().subtract(quad.p00());
            Vec3 vAxis = quad.p01().subtract(quad.p00());
            double u = local.dot(uAxis) / uAxis.lengthSqr();
            double v = local.dot(vAxis) / vAxis.lengthSqr();
            if (u < 0.0D || u > 1.0D || v < 0.0D || v > 1.0D) {
                continue;
            }
            double distanceSqr = point.distanceToSqr(from);
            if (best == null || distanceSqr < best.distanceSqr()) {
                best = new QuadHit(quad, ModelQuad.pixelAt(u, v), distanceSqr);
            }
        }
        return best;
    }

    /**
     * The six sides of the box [x0,x1] x [y0,y1] x [z0,z1], panel id = Direction ordinal, with the corners laid out as
     * on a full block face: NORTH/SOUTH u +x v +y, WEST/EAST u +z v +y, DOWN/UP u +x v +z.
     */
    static List<ModelQuad> boxQuads(double x0, double y0, double z0, double x1, double y1, double z1) {
        List<ModelQuad> quads = new ArrayList<>(6);
        for (Direction face : Direction.values()) {
            Vec3 p00 = new Vec3(face == Direction.EAST ? x1 : x0, face == Direction.UP ? y1 : y0, face == Direction.SOUTH ? z1 : z0);
            Vec3 u = face == Direction.WEST || face == Direction.EAST ? new Vec3(0.0D, 0.0D, z1 - z0) : new Vec3(x1 - x0, 0.0D, 0.0D);
            Vec3 v = face == Direction.DOWN || face == Direction.UP ? new Vec3(0.0D, 0.0D, z1 - z0) : new Vec3(0.0D, y1 - y0, 0.0D);
            Vec3 normal = new Vec3(face.getStepX(), face.getStepY(), face.getStepZ());
            quads.add(new ModelQuad(face.ordinal(), p00, p00.add(u), p00.add(v), p00.add(u).add(v), normal));
        }
        return quads;
    }
}
