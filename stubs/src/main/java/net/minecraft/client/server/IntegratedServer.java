// Stand-in of the game for running Dynamo Core here: the in-process server of a singleplayer
// world. Its one player is linked to the client in memory; arrived payloads are handled on tick.
package net.minecraft.client.server;

import net.minecraft.network.Connection;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.storage.WorldData;

public class IntegratedServer {
    private final WorldData worldData;
    private final ServerPlayer player;

    public IntegratedServer(WorldData worldData, String playerName, Connection serverSide) {
        this.worldData = worldData;
        this.player = new ServerPlayer(playerName, serverSide);
        serverSide.setPlayer(player);
    }

    public WorldData getWorldData() {
        return worldData;
    }

    /**
     * Only arrived payloads are handled; the game also ticks its levels.
     */
    public void tick() {
        player.connection.handleReceived();
    }
}
