// Stand-in for the parent paint mod's DyeResolver: the paint colour of each of the 16 vanilla dye items, by item id.
package com.fenvedor;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

public final class DyeResolver {
    /** Dye colour name (the id's path without "_dye") to opaque ARGB; the values are picked here to match the names. */
    private static final Map<String, Integer> COLORS = new LinkedHashMap<>();
    private static final Map<String, Item> ITEMS = new LinkedHashMap<>();

    static {
        COLORS.put("white", 0xFFF2F2F2);
        COLORS.put("orange", 0xFFF07F1E);
        COLORS.put("magenta", 0xFFC84FC0);
        COLORS.put("light_blue", 0xFF40B0E0);
        COLORS.put("yellow", 0xFFF5D540);
        COLORS.put("lime", 0xFF80C820);
        COLORS.put("pink", 0xFFF090B0);
        COLORS.put("gray", 0xFF4A4F52);
        COLORS.put("light_gray", 0xFFA0A09A);
        COLORS.put("cyan", 0xFF1A9A9A);
        COLORS.put("purple", 0xFF8A34B8);
        COLORS.put("blue", 0xFF3C46AA);
        COLORS.put("brown", 0xFF845432);
        COLORS.put("green", 0xFF5E7C18);
        COLORS.put("red", 0xFFB02E28);
        COLORS.put("black", 0xFF1E1E22);
    }

    private DyeResolver() {
    }

    /** The ARGB of a vanilla dye item (minecraft:<colour>_dye), or null for any other stack. */
    public static Integer resolve(ItemStack stack) {
        if (stack == null || stack.isEmpty()) {
            return null;
        }
        String id = stack.getItem().id();
        if (!id.startsWith("minecraft:") || !id.endsWith("_dye")) {
            return null;
        }
        return COLORS.get(id.substring("minecraft:".length(), id.length() - "_dye".length()));
    }

    /** Host: the dye item of a colour name such as "red" or "light_blue" (one shared Item per colour). */
    public static synchronized Item dyeItem(String colorName) {
        if (!COLORS.containsKey(colorName)) {
            throw new IllegalArgumentException("No dye colour named " + colorName);
        }
        return ITEMS.computeIfAbsent(colorName, name -> new Item("minecraft:" + name + "_dye"));
    }
}
