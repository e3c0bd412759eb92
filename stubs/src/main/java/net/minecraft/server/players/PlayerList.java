// Stand-in for Minecraft's PlayerList (the real game is not available here): the players logged in to a server.
package net.minecraft.server.players;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.server.level.ServerPlayer;

public class PlayerList {
    private final List<ServerPlayer> players = new ArrayList<>();

    public List<ServerPlayer> getPlayers() {
        return players;
    }

    public void add(ServerPlayer player) {
        players.add(player);
    }
}
