// Stand-in for Minecraft's Item (the real game is not available here): an item type named by id.
package net.minecraft.world.item;

public class Item {
    private final String id;

    public Item(String id) {
        this.id = id;
    }

    public String id() {
        return id;
    }
}
