/*
 * Finds the living entity the player is aiming at and plans decal pieces on its model by reusing
 * ArmorDecalPlanner. targetForLook turns a paint hit into a Target that wraps an armor-planner
 * target. fragments runs the armor planner on that target and repackages each result as an entity
 * fragment.
 */
package com.fenvedor.decals.client;

import com.fenvedor.EntityPaintSurface;
import com.fenvedor.client.LivingEntityPaintModel;
import com.fenvedor.decals.ArmorDecalFragment;
import com.fenvedor.decals.Decal;
import com.fenvedor.decals.EntityDecalFragment;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;

public final class EntityDecalPlanner {
    private EntityDecalPlanner() {
    }

    public static Target targetForLook(Minecraft minecraft, float partialTick) {
        if (minecraft.level == null || minecraft.player == null) {
            return null;
        }

        // The ray reaches the player's entity interaction range, and a hit that a block blocks
        // within that range is rejected.
        double range = minecraft.player.entityInteractionRange();
        EntityPaintSurface.Hit paintHit = LivingEntityPaintModel.findHit(minecraft.player, range, partialTick);
        if (paintHit == null || EntityPaintSurface.isBlockedByBlockHit(minecraft.player, paintHit, range, partialTick)) {
            return null;
        }

        if (!(paintHit.entity() instanceof LivingEntity living)) {
            return null;
        }

        List<LivingEntityPaintModel.ModelQuad> quads = LivingEntityPaintModel.captureQuads(living, partialTick);
        // The hit only carries a panel id, so the matching quad is looked up among the quads
        // captured for this partial tick; no match means no target.
        LivingEntityPaintModel.ModelQuad quad = ArmorDecalPlanner.quadByPanelId(quads, paintHit.panelId());
        if (quad == null) {
            return null;
        }

        // EquipmentSlot.CHEST fills the slot field for every entity target, so the armor planner
        // can be reused for the entity's own panels.
        ArmorDecalPlanner.Target delegate = new ArmorDecalPlanner.Target(
                living,
                EquipmentSlot.CHEST,
                paintHit.face(),
                paintHit.panelId(),
                paintHit.pixel(),
                paintHit.distanceSqr(),
                quad,
                quads
        );
        return new Target(living, delegate);
    }

    public static List<EntityDecalFragment> fragments(Decal decal, Target target, int rotation, boolean mirrorX) {
        // mirrorY defaults to false.
        return fragments(decal, target, rotation, mirrorX, false);
    }

    public static List<EntityDecalFragment> fragments(Decal decal, Target target, int rotation, boolean mirrorX, boolean mirrorY) {
        // A null target yields an empty immutable list rather than null.
        if (target == null) {
            return List.of();
        }

        List<ArmorDecalFragment> armorFragments = ArmorDecalPlanner.fragments(decal, target.delegate(), rotation, mirrorX, mirrorY);
        ArrayList<EntityDecalFragment> out = new ArrayList<>(armorFragments.size());
        for (ArmorDecalFragment armorFragment : armorFragments) {
            // Only face, panel id and pixels carry over; the armor target's slot does not reach
            // the entity fragment.
            out.add(new EntityDecalFragment(armorFragment.face(), armorFragment.panelId(), armorFragment.pixels()));
        }
        return out;
    }

    public static LivingEntityPaintModel.ModelQuad quadByPanelId(List<LivingEntityPaintModel.ModelQuad> quads, int panelId) {
        return ArmorDecalPlanner.quadByPanelId(quads, panelId);
    }

    public record Target(LivingEntity entity, ArmorDecalPlanner.Target delegate) {
        public List<LivingEntityPaintModel.ModelQuad> quads() {
            return delegate.quads();
        }
    }
}
