// Stand-in for Minecraft's Player (the real game is not available here): a living entity with a name, an inventory
// whose armor and offhand lists are its equipment, reach ranges and messages handed to a host hook.
package net.minecraft.world.entity.player;

import java.util.UUID;

import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

public class Player extends LivingEntity {
    /** Where displayClientMessage goes: the host prints it. */
    public static MessageSink messageSink = (player, message, actionBar) -> { };

    private final String name;
    private final Inventory inventory = new Inventory();

    public Player(Level level, UUID uuid, String name) {
        super(level);
        this.name = name;
        setUUID(uuid);
    }

    public String getName() {
        return name;
    }

    public Inventory getInventory() {
        return inventory;
    }

    public ItemStack getOffhandItem() {
        return inventory.offhand.get(0);
    }

    @Override
    public ItemStack getItemBySlot(EquipmentSlot slot) {
        return switch (slot) {
            case OFFHAND -> inventory.offhand.get(0);
            case MAINHAND -> inventory.items.get(0);
            default -> inventory.armor.get(slot.ordinal() - EquipmentSlot.FEET.ordinal());
        };
    }

    @Override
    public void setItemSlot(EquipmentSlot slot, ItemStack stack) {
        switch (slot) {
            case OFFHAND -> inventory.offhand.set(0, stack);
            case MAINHAND -> inventory.items.set(0, stack);
            default -> inventory.armor.set(slot.ordinal() - EquipmentSlot.FEET.ordinal(), stack);
        }
    }

    public void displayClientMessage(Component message, boolean actionBar) {
        messageSink.show(this, message, actionBar);
    }

    public double blockInteractionRange() {
        return 4.5D;
    }

    public double entityInteractionRange() {
        return 3.0D;
    }

    @FunctionalInterface
    public interface MessageSink {
        void show(Player player, Component message, boolean actionBar);
    }
}
