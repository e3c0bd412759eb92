// Stand-in for the parent paint mod's EntityPaintSurface: a look-ray hit on a living entity's paint panel, and the
// check that a block stands in front of it.
package com.fenvedor;

import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.Direction;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

public final class EntityPaintSurface {
    private EntityPaintSurface() {
    }

    /** The entity, its panel and face, the pixel under the ray, and the squared distance from the player's eye. */
    public record Hit(Entity entity, int panelId, Direction face, int pixel, double distanceSqr) {
    }

    /** True when the eye ray meets a block nearer than the hit. */
    public static boolean isBlockedByBlockHit(LocalPlayer player, Hit hit, double range, float partialTick) {
        return blockDistanceSqr(player, range, partialTick) < hit.distanceSqr();
    }

    /**
     * Squared distance from the eye to the first block the look ray meets within range, or infinity. Shared by the
     * blocked-by-a-block checks of every paint hit finder.
     */
    public static double blockDistanceSqr(LocalPlayer player, double range, float partialTick) {
        Vec3 eye = player.getEyePosition(partialTick);
        BlockHitResult block = player.level().clip(eye, eye.add(player.getViewVector(partialTick).scale(range)));
        return block.getType() == HitResult.Type.BLOCK ? eye.distanceToSqr(block.getLocation()) : Double.POSITIVE_INFINITY;
    }
}
