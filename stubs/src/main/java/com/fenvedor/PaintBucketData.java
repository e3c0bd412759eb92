// Stand-in for the parent paint mod's PaintBucketData: the paint colour a paint bucket item carries in its stack data.
package com.fenvedor;

import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

public final class PaintBucketData {
    public static final Item PAINT_BUCKET = new Item("fenvedor:paint_bucket");
    /** Stack data key of the bucket's ARGB colour (an Integer). */
    public static final String COLOR_KEY = "fenvedor:paint_color";
    /** Stack data key of the colour's name (a String), present only for named colours. */
    public static final String NAME_KEY = "fenvedor:paint_color_name";

    private PaintBucketData() {
    }

    /** Host: a paint bucket holding a named colour. */
    public static ItemStack bucket(NamedPaintColor color) {
        ItemStack stack = bucket(color.argb());
        stack.data().put(NAME_KEY, color.name());
        return stack;
    }

    /** Host: a paint bucket holding an unnamed colour. */
    public static ItemStack bucket(int argb) {
        ItemStack stack = new ItemStack(PAINT_BUCKET);
        stack.data().put(COLOR_KEY, argb);
        return stack;
    }

    /** The bucket's colour with its name, or null for other items and for buckets without a named colour. */
    public static NamedPaintColor color(ItemStack stack) {
        Integer argb = argb(stack);
        if (argb == null || !(stack.data().get(NAME_KEY) instanceof String name)) {
            return null;
        }
        return new NamedPaintColor(argb, name);
    }

    /** The bucket's ARGB colour, or null for other items and for empty buckets. */
    public static Integer argb(ItemStack stack) {
        if (!isPaintBucket(stack)) {
            return null;
        }
        return stack.data().get(COLOR_KEY) instanceof Integer argb ? argb : null;
    }

    public static boolean isPaintBucket(ItemStack stack) {
        return stack != null && !stack.isEmpty() && PAINT_BUCKET.id().equals(stack.getItem().id());
    }
}
