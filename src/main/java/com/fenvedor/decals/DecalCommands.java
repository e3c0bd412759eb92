/*
 * Registers the /ppdecals command tree and turns each subcommand into calls on the decal
 * repository, the per-player selections, the network sender, surface targeting and the applier.
 * list and reload accept any command source; select and both apply forms need a player and throw a
 * syntax exception otherwise. A bare apply stamps the player's stored selection, while apply with
 * an id first stores that id as the selection. Stamping casts a ray along the player's view,
 * resolves it to a paintable face and pixel, and returns 1 on success or 0 after a failure
 * message.
 */
package com.fenvedor.decals;

import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.util.List;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.SharedSuggestionProvider;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.event.RegisterCommandsEvent;

public final class DecalCommands {
    private DecalCommands() {}

    public static void register(RegisterCommandsEvent event) {
        // Only reload requires permission level 2, and the other subcommands have no requirement.
        // Suggestions read DecalRepository.ids() at completion time, and word() accepts only
        // unquoted characters such as letters, digits, _, -, . and +.
        event.getDispatcher().register(Commands.literal("ppdecals")
                .then(Commands.literal("list")
                        .executes(context -> list(context.getSource())))
                .then(Commands.literal("reload")
                        .requires(source -> source.hasPermission(2))
                        .executes(context -> reload(context.getSource())))
                .then(Commands.literal("select")
                        .then(Commands.argument("decal", StringArgumentType.word())
                                .suggests((context, builder) -> SharedSuggestionProvider.suggest(DecalRepository.ids(), builder))
                                .executes(context -> select(context.getSource(), StringArgumentType.getString(context, "decal")))))
                .then(Commands.literal("apply")
                        .executes(context -> applySelected(context.getSource()))
                        .then(Commands.argument("decal", StringArgumentType.word())
                                .suggests((context, builder) -> SharedSuggestionProvider.suggest(DecalRepository.ids(), builder))
                                .executes(context -> apply(context.getSource(), StringArgumentType.getString(context, "decal"))))));
    }

    private static int list(CommandSourceStack source) {
        // The command result is the number of loaded ids, or 0 with a failure message when there
        // are none.
        List<String> ids = DecalRepository.ids();
        if (ids.isEmpty()) {
            source.sendFailure(Component.literal("No Pixel Painter decals loaded from " + DecalRepository.decalDir()));
            return 0;
        }
        source.sendSuccess(() -> Component.literal("Pixel Painter decals: " + String.join(", ", ids)), false);
        return ids.size();
    }

    private static int reload(CommandSourceStack source) {
        // The config is reread before the decals, then the server is handed to
        // DecalNetwork.sendToAll. Passing true to sendSuccess also broadcasts the message to
        // server operators.
        DecalConfig.reload();
        int count = DecalRepository.reload();
        DecalNetwork.sendToAll(source.getServer());
        source.sendSuccess(() -> Component.literal("Loaded " + count + " Pixel Painter decal(s) from " + DecalRepository.decalDir()), true);
        return count;
    }

    private static int select(CommandSourceStack source, String id) throws CommandSyntaxException {
        ServerPlayer player = source.getPlayerOrException();
        Decal decal = DecalRepository.get(id);
        if (decal == null) {
            source.sendFailure(Component.literal("Unknown Pixel Painter decal: " + id));
            return 0;
        }
        // The decal's own id is stored, not the raw argument string.
        DecalSelections.select(player, decal.id());
        source.sendSuccess(() -> Component.literal("Selected Pixel Painter decal: " + decal.id()), false);
        return 1;
    }

    private static int applySelected(CommandSourceStack source) throws CommandSyntaxException {
        ServerPlayer player = source.getPlayerOrException();
        Decal decal = DecalSelections.selectedDecal(player);
        // A null selection is reported with the same message used when no decals are loaded.
        if (decal == null) {
            source.sendFailure(Component.literal("No Pixel Painter decals are loaded from " + DecalRepository.decalDir()));
            return 0;
        }
        return applyLookTarget(source, player, decal);
    }

    private static int apply(CommandSourceStack source, String id) throws CommandSyntaxException {
        ServerPlayer player = source.getPlayerOrException();
        Decal decal = DecalRepository.get(id);
        if (decal == null) {
            source.sendFailure(Component.literal("Unknown Pixel Painter decal: " + id));
            return 0;
        }
        // The selection is stored before stamping, so a later bare apply reuses this decal even if
        // this stamp fails.
        DecalSelections.select(player, decal.id());
        return applyLookTarget(source, player, decal);
    }

    private static int applyLookTarget(CommandSourceStack source, ServerPlayer player, Decal decal) {
        // Fluids are ignored, and a miss or a non-block hit ends the command with a failure.
        HitResult hit = player.pick(player.blockInteractionRange(), 1.0F, false);
        if (!(hit instanceof BlockHitResult blockHit) || blockHit.getType() != HitResult.Type.BLOCK) {
            source.sendFailure(Component.literal("Look at a block face to stamp a decal."));
            return 0;
        }

        Vec3 eye = player.getEyePosition(1.0F);
        // The ray is rebuilt from the eye along the view vector over the same reach, so find gets
        // the segment's endpoints together with the vanilla hit. It returns null when no paintable
        // face is found.
        Vec3 end = eye.add(player.getViewVector(1.0F).scale(player.blockInteractionRange()));
        DecalSurfaceTarget.Target decalTarget = DecalSurfaceTarget.find(player.level(), eye, end, blockHit, 1.0F);
        if (decalTarget == null) {
            source.sendFailure(Component.literal("Look at a paintable block face to stamp a decal."));
            return 0;
        }

        // The target's pixel and its u/v step directions go in with a literal 0, and the applier's
        // message is shown whether the stamp succeeds or fails.
        DecalApplier.ApplyResult result = DecalApplier.applyToBlock(
                player,
                decalTarget.pos(),
                decalTarget.face(),
                decalTarget.pixel(),
                0,
                decalTarget.uStep(),
                decalTarget.vStep(),
                decal);
        if (!result.success()) {
            source.sendFailure(Component.literal(result.message()));
            return 0;
        }
        source.sendSuccess(() -> Component.literal(result.message()), false);
        return 1;
    }
}
