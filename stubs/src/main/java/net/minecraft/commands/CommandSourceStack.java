// Stand-in for Minecraft's CommandSourceStack (the real game is not available here): who runs a
// command (a player, or the console with a permission level), the server, and feedback.
// Feedback: sendSuccess and sendFailure both go to the one static hook `feedback`
// (source, message, failure). Its default shows the message in a player source's chat
// (displayClientMessage(message, false), so Player.messageSink sees it) and drops console
// feedback; a host that wants console feedback or a failure mark replaces the hook.
package net.minecraft.commands;

import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.util.function.Supplier;

import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

public class CommandSourceStack {
    @FunctionalInterface
    public interface Feedback {
        void accept(CommandSourceStack source, Component message, boolean failure);
    }

    public static Feedback feedback = (source, message, failure) -> {
        if (source.player != null) {
            source.player.displayClientMessage(message, false);
        }
    };

    private final ServerPlayer player;
    private final MinecraftServer server;
    private final int permissionLevel;

    /** A player source: permission comes from the player, the server is the player's. */
    public CommandSourceStack(ServerPlayer player) {
        this.player = player;
        this.server = player.server;
        this.permissionLevel = -1;
    }

    /** The console (or any non-player source) with a fixed permission level. */
    public CommandSourceStack(MinecraftServer server, int permissionLevel) {
        this.player = null;
        this.server = server;
        this.permissionLevel = permissionLevel;
    }

    public boolean hasPermission(int level) {
        return player != null ? player.hasPermissions(level) : permissionLevel >= level;
    }

    public MinecraftServer getServer() {
        return server;
    }

    public ServerPlayer getPlayerOrException() throws CommandSyntaxException {
        if (player == null) {
            throw new CommandSyntaxException("A player is required to run this command here");
        }
        return player;
    }

    /** broadcastToAdmins is accepted and ignored. */
    public void sendSuccess(Supplier<Component> message, boolean broadcastToAdmins) {
        if (feedback != null) {
            feedback.accept(this, message.get(), false);
        }
    }

    public void sendFailure(Component message) {
        if (feedback != null) {
            feedback.accept(this, message, true);
        }
    }
}
