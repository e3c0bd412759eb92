// Stand-in for the parent paint mod's ArmorPaintData: armor paint kept on the item stack, one 64x64 ARGB array per
// (face, panel), so ItemStack.copy() copies the paint with the stack.
package com.fenvedor;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.minecraft.core.Direction;
import net.minecraft.world.item.ItemStack;

public final class ArmorPaintData {
    private static final String KEY_PREFIX = "fenvedor:armor_paint/";
    private static final String[] ARMOR_SUFFIXES = {"_helmet", "_chestplate", "_leggings", "_boots"};

    private ArmorPaintData() {
    }

    /** A (face, panel id) that holds paint. */
    public record Panel(Direction face, int panelId) {
    }

    /** Helmets, chestplates, leggings and boots, by the item id's ending. */
    public static boolean isPaintableArmor(ItemStack stack) {
        if (stack == null || stack.isEmpty()) {
            return false;
        }
        String id = stack.getItem().id();
        for (String suffix : ARMOR_SUFFIXES) {
            if (id.endsWith(suffix)) {
                return true;
            }
        }
        return false;
    }

    /** A copy of the panel's pixels, or null when it has no paint. */
    public static int[] copyFace(ItemStack stack, Direction face, int panelId) {
        if (stack == null || face == null) {
            return null;
        }
        Object stored = stack.data().get(key(face, panelId));
        return stored instanceof int[] pixels ? pixels.clone() : null;
    }

    /**
     * Stores a copy of the pixels (4096 of them) on paintable armor; an all-transparent array removes the panel.
     * Answers whether the stored paint changed.
     */
    public static boolean setFace(ItemStack stack, Direction face, int panelId, int[] pixels) {
        if (!isPaintableArmor(stack) || face == null || pixels == null || pixels.length != FacePaint.PIXELS) {
            return false;
        }
        Map<String, Object> data = stack.data();
        String key = key(face, panelId);
        int[] current = data.get(key) instanceof int[] stored ? stored : new int[FacePaint.PIXELS];
        if (Arrays.equals(current, pixels)) {
            return false;
        }
        if (FacePaint.isBlank(pixels)) {
            data.remove(key);
        } else {
            data.put(key, pixels.clone());
        }
        return true;
    }

    /** The panels of this stack that hold paint, for a host to print. */
    public static List<Panel> paintedPanels(ItemStack stack) {
        List<Panel> panels = new ArrayList<>();
        if (stack == null) {
            return panels;
        }
        for (Direction face : Direction.values()) {
            String prefix = prefix(face);
            for (String key : stack.data().keySet()) {
                if (key.startsWith(prefix)) {
                    panels.add(new Panel(face, Integer.parseInt(key.substring(prefix.length()))));
                }
            }
        }
        panels.sort(Comparator.comparingInt(Panel::panelId).thenComparing(Panel::face));
        return panels;
    }

    private static String key(Direction face, int panelId) {
        return prefix(face) + panelId;
    }

    private static String prefix(Direction face) {
        return KEY_PREFIX + face.name().toLowerCase(Locale.ROOT) + "/";
    }
}
