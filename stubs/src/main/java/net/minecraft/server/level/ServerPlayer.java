// Stand-in for Minecraft's ServerPlayer (the real game is not available here): a player on the server side with a
// permission level and a build right the host sets.
package net.minecraft.server.level;

import java.util.UUID;

import net.minecraft.server.MinecraftServer;
import net.minecraft.world.entity.player.Player;

public class ServerPlayer extends Player {
    public final MinecraftServer server;
    private int permissionLevel;
    private boolean mayBuild = true;

    public ServerPlayer(MinecraftServer server, ServerLevel level, UUID uuid, String name) {
        super(level, uuid, name);
        this.server = server;
    }

    public ServerLevel serverLevel() {
        return (ServerLevel) level();
    }

    public boolean hasPermissions(int level) {
        return permissionLevel >= level;
    }

    public void setPermissionLevel(int permissionLevel) {
        this.permissionLevel = permissionLevel;
    }

    public boolean mayBuild() {
        return mayBuild;
    }

    public void setMayBuild(boolean mayBuild) {
        this.mayBuild = mayBuild;
    }
}
