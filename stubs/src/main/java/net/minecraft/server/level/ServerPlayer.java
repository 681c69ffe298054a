// Stand-in of the game for running Dynamo Core here: a player as the server sees it, with the
// connection to that player's client.
package net.minecraft.server.level;

import net.minecraft.network.Connection;
import net.minecraft.world.entity.player.Player;

public class ServerPlayer extends Player {
    /**
     * The game types this field as ServerGamePacketListenerImpl.
     */
    public final Connection connection;

    public ServerPlayer(String name, Connection connection) {
        super(name);
        this.connection = connection;
    }
}
