// Stand-in for Minecraft's ItemStack (the real game is not available here): an item, a count and a data store that
// copy() copies deeply (int arrays are cloned).
package net.minecraft.world.item;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.network.chat.Component;

/**
 * An item with a fixed count and a key-value data store.
 */
public final class ItemStack {
    public static final ItemStack EMPTY = new ItemStack(Items.AIR, 0);

    private final Item item;
    private final int count;
    private final Map<String, Object> data = new HashMap<>();

    public ItemStack(Item item) {
        this(item, 1);
    }

    public ItemStack(Item item, int count) {
        this.item = item;
        this.count = count;
    }

    public Item getItem() {
        return item;
    }

    public boolean isEmpty() {
        return item == Items.AIR || count <= 0;
    }

    public boolean is(Item other) {
        return item == other;
    }

    public Map<String, Object> data() {
        return data;
    }

    public ItemStack copy() {
        // Empty stacks get a new copy here, whereas Minecraft returns EMPTY.
        ItemStack copy = new ItemStack(item, count);
        data.forEach((key, value) -> copy.data.put(key, value instanceof int[] array ? array.clone() : value));
        return copy;
    }

    public Component getHoverName() {
        // Title-cases the id path, whereas Minecraft uses the item's translated name.
        String path = item.id().substring(item.id().indexOf(':') + 1);
        StringBuilder words = new StringBuilder();
        for (String word : path.split("_")) {
            if (!words.isEmpty()) {
                words.append(' ');
            }
            words.append(Character.toUpperCase(word.charAt(0))).append(word.substring(1));
        }
        return Component.literal(words.toString());
    }
}
