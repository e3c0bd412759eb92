// Stand-in for Minecraft's Items (the real game is not available here): the item types this project names.
package net.minecraft.world.item;

public final class Items {
    public static final Item AIR = new Item("minecraft:air");
    public static final Item WRITABLE_BOOK = new Item("minecraft:writable_book");

    private Items() {
    }
}
