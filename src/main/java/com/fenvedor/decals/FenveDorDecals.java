/*
 * Mod entry point: on construction it loads the decal config and the decal repository, then
 * attaches handlers to the event buses. Payload registration goes on the mod event bus. Command
 * registration, player login handling and entity-join handling go on the game event bus.
 */
package com.fenvedor.decals;

import com.mojang.logging.LogUtils;

import net.minecraft.resources.ResourceLocation;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.common.Mod;
import net.neoforged.neoforge.common.NeoForge;

import org.slf4j.Logger;

@Mod(FenveDorDecals.MODID)
public class FenveDorDecals {
    public static final String MODID = "fenvedor_decals";
    public static final Logger LOGGER = LogUtils.getLogger();

    public FenveDorDecals(IEventBus modBus, ModContainer modContainer) {
        DecalConfig.reload();
        DecalRepository.reload();
        modBus.addListener(DecalNetwork::register);
        NeoForge.EVENT_BUS.addListener(DecalCommands::register);
        NeoForge.EVENT_BUS.addListener(DecalNetwork::onPlayerLoggedIn);
        // HIGHEST priority runs this handler ahead of lower-priority listeners for the same
        // entity-join event.
        NeoForge.EVENT_BUS.addListener(EventPriority.HIGHEST, DecalContraptionPaintTransfer::onEntityJoinLevel);
    }

    /**
     * Puts a path in this mod's namespace, e.g. id("request_decal_sync") gives
     * fenvedor_decals:request_decal_sync.
     */
    public static ResourceLocation id(String path) {
        return ResourceLocation.fromNamespaceAndPath(MODID, path);
    }
}
