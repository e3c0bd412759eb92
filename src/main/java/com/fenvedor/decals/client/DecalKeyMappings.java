/*
 * Declares four client key mappings under one category and registers them on the mod event bus.
 * The defaults are comma and period for rotating and the two bracket keys for flipping.
 * DecalClient polls clicks from the rotate mappings but reads the bracket keys straight from GLFW.
 * forcePlacementFlipKeys keeps the flip mappings bound to the brackets.
 */
package com.fenvedor.decals.client;

import com.mojang.blaze3d.platform.InputConstants;

import net.minecraft.client.KeyMapping;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.RegisterKeyMappingsEvent;

@EventBusSubscriber(modid = "fenvedor_decals", value = Dist.CLIENT, bus = EventBusSubscriber.Bus.MOD)
public final class DecalKeyMappings {

    public static final KeyMapping ROTATE_LEFT_KEY = new KeyMapping(
            "key.fenvedor_decals.rotate_left",
            InputConstants.Type.KEYSYM,
            InputConstants.KEY_COMMA,
            "key.categories.fenvedor"
    );

    public static final KeyMapping ROTATE_RIGHT_KEY = new KeyMapping(
            "key.fenvedor_decals.rotate_right",
            InputConstants.Type.KEYSYM,
            InputConstants.KEY_PERIOD,
            "key.categories.fenvedor"
    );

    public static final KeyMapping MIRROR_KEY = new KeyMapping(
            "key.fenvedor_decals.mirror_horizontal",
            InputConstants.Type.KEYSYM,
            InputConstants.KEY_LBRACKET,
            "key.categories.fenvedor"
    );

    public static final KeyMapping FLIP_VERTICAL_KEY = new KeyMapping(
            "key.fenvedor_decals.flip_vertical",
            InputConstants.Type.KEYSYM,
            InputConstants.KEY_RBRACKET,
            "key.categories.fenvedor"
    );

    private DecalKeyMappings() {}

    @SubscribeEvent
    public static void registerKeyMappings(RegisterKeyMappingsEvent event) {
        event.register(ROTATE_LEFT_KEY);
        event.register(ROTATE_RIGHT_KEY);
        event.register(MIRROR_KEY);
        event.register(FLIP_VERTICAL_KEY);
    }

    // Pins the flip mappings back to the bracket keys if they were rebound.
    public static void forcePlacementFlipKeys() {
        // Scancode 0 makes matches compare by key code only. It returns early when both mappings
        // are already on the brackets, so the reset below does not run every tick.
        if (MIRROR_KEY.matches(InputConstants.KEY_LBRACKET, 0) && FLIP_VERTICAL_KEY.matches(InputConstants.KEY_RBRACKET, 0)) {
            return;
        }
        MIRROR_KEY.setKey(InputConstants.Type.KEYSYM.getOrCreate(InputConstants.KEY_LBRACKET));
        FLIP_VERTICAL_KEY.setKey(InputConstants.Type.KEYSYM.getOrCreate(InputConstants.KEY_RBRACKET));
        // Rebuilds the key lookup table so the reassigned keys take effect.
        KeyMapping.resetMapping();
    }
}
