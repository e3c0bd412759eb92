// Stand-in for Minecraft's EquipmentSlot (the real game is not available here): hands and the four armor slots.
package net.minecraft.world.entity;

public enum EquipmentSlot {
    MAINHAND,
    OFFHAND,
    FEET,
    LEGS,
    CHEST,
    HEAD
}
