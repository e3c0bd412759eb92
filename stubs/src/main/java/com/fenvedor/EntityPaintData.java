// Stand-in for the parent paint mod's EntityPaintData: paint on living entities (mobs and players), one 64x64 ARGB
// array per (entity, face, panel), kept beside the entity objects.
package com.fenvedor;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.core.Direction;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;

public final class EntityPaintData {
    private static final Map<Entity, Map<Panel, int[]>> PAINT = new WeakHashMap<>();

    private EntityPaintData() {
    }

    /** A (face, panel id) that holds paint. */
    public record Panel(Direction face, int panelId) {
    }

    /** Every living entity, mob or player, can be painted. */
    public static boolean isLivingPaintTarget(Entity entity) {
        return entity instanceof LivingEntity;
    }

    /** A copy of the panel's pixels, or null when it has no paint. */
    public static int[] copyFace(Entity entity, Direction face, int panelId) {
        Map<Panel, int[]> panels = PAINT.get(entity);
        int[] pixels = panels == null ? null : panels.get(new Panel(face, panelId));
        return pixels == null ? null : pixels.clone();
    }

    /**
     * Stores a copy of the pixels (4096 of them) on a living paint target; an all-transparent array removes the panel.
     * Answers whether the stored paint changed.
     */
    public static boolean setFace(Entity entity, Direction face, int panelId, int[] pixels) {
        if (!isLivingPaintTarget(entity) || face == null || pixels == null || pixels.length != FacePaint.PIXELS) {
            return false;
        }
        Panel panel = new Panel(face, panelId);
        Map<Panel, int[]> panels = PAINT.get(entity);
        int[] current = panels == null ? null : panels.get(panel);
        if (Arrays.equals(current == null ? new int[FacePaint.PIXELS] : current, pixels)) {
            return false;
        }
        if (FacePaint.isBlank(pixels)) {
            panels.remove(panel);
        } else {
            PAINT.computeIfAbsent(entity, ignored -> new LinkedHashMap<>()).put(panel, pixels.clone());
        }
        return true;
    }

    /** The entity's panels that hold paint, for a host to print. */
    public static List<Panel> paintedPanels(Entity entity) {
        Map<Panel, int[]> panels = PAINT.get(entity);
        List<Panel> result = panels == null ? new ArrayList<>() : new ArrayList<>(panels.keySet());
        result.sort(Comparator.comparingInt(Panel::panelId).thenComparing(Panel::face));
        return result;
    }
}
