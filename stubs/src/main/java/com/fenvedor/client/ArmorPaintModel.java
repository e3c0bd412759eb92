// Stand-in for the parent paint mod's ArmorPaintModel: worn armor as world-space paint quads, and the look-ray hit
// finder for them. Each armor slot is a box slightly larger than the wearer's box over its body part (HEAD the top
// quarter, CHEST the upper middle, LEGS the lower middle, FEET the bottom eighth); one quad a side, panel id =
// the side's Direction ordinal.
package com.fenvedor.client;

import com.fenvedor.ArmorPaintData;
import com.fenvedor.EntityPaintSurface;
import com.fenvedor.client.LivingEntityPaintModel.ModelQuad;

import java.util.List;

import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.Direction;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

public final class ArmorPaintModel {
    /** How far an armor box stands out from the wearer's box, sideways (and above the head). */
    private static final double INFLATE = 1.0D / 16.0D;
    private static final EquipmentSlot[] ARMOR_SLOTS = {EquipmentSlot.HEAD, EquipmentSlot.CHEST, EquipmentSlot.LEGS, EquipmentSlot.FEET};

    private ArmorPaintModel() {
    }

    /** The wearer, the armor slot, the panel's face and id, the pixel under the ray, and the squared eye distance. */
    public record Hit(LivingEntity entity, EquipmentSlot slot, Direction face, int panelId, int pixel, double distanceSqr) {
    }

    /** The nearest paintable armor piece worn by a living entity (not the player) that the eye ray meets within range. */
    public static Hit findHit(LocalPlayer player, double range, float partialTick) {
        Vec3 eye = player.getEyePosition(partialTick);
        Vec3 end = eye.add(player.getViewVector(partialTick).scale(range));
        Hit best = null;
        for (Entity entity : player.level().getEntities()) {
            if (entity == player || entity.getId() == player.getId() || !(entity instanceof LivingEntity living)) {
                continue;
            }
            for (EquipmentSlot slot : ARMOR_SLOTS) {
                if (!ArmorPaintData.isPaintableArmor(living.getItemBySlot(slot))) {
                    continue;
                }
                LivingEntityPaintModel.QuadHit hit = LivingEntityPaintModel.nearestHit(captureQuads(living, slot, partialTick), eye, end);
                if (hit != null && (best == null || hit.distanceSqr() < best.distanceSqr())) {
                    best = new Hit(living, slot, hit.quad().face(), hit.quad().panelId(), hit.pixel(), hit.distanceSqr());
                }
            }
        }
        return best;
    }

    /** True when the eye ray meets a block nearer than the hit. */
    public static boolean isBlockedByBlockHit(LocalPlayer player, Hit hit, double range, float partialTick) {
        return EntityPaintSurface.blockDistanceSqr(player, range, partialTick) < hit.distanceSqr();
    }

    /** The quads of the slot's armor box at that partial tick; empty for a hand slot. Reached by reflection. */
    private static List<ModelQuad> captureQuads(LivingEntity entity, EquipmentSlot slot, float partialTick) {
        double[] band = switch (slot) {
            case HEAD -> new double[] {0.75D, 1.0D};
            case CHEST -> new double[] {0.375D, 0.75D};
            case LEGS -> new double[] {0.125D, 0.375D};
            case FEET -> new double[] {0.0D, 0.125D};
            default -> null;
        };
        if (band == null) {
            return List.of();
        }
        Vec3 at = entity.interpolatedPosition(partialTick);
        double halfWidth = entity.width / 2.0D + INFLATE;
        double bottom = at.y + entity.height * band[0];
        double top = at.y + entity.height * band[1] + (slot == EquipmentSlot.HEAD ? INFLATE : 0.0D);
        return LivingEntityPaintModel.boxQuads(at.x - halfWidth, bottom, at.z - halfWidth, at.x + halfWidth, top, at.z + halfWidth);
    }
}
