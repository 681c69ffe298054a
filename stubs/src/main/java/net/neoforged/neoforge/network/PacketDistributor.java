// Stand-in of the game for running Dynamo Core here: sends payloads over the client's or the
// player's connection.
package net.neoforged.neoforge.network;

import net.minecraft.client.Minecraft;
import net.minecraft.network.Connection;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerPlayer;

public final class PacketDistributor {
    private PacketDistributor() {
    }

    public static void sendToServer(CustomPacketPayload payload, CustomPacketPayload... payloads) {
        Connection connection = Minecraft.getInstance().getConnection();
        if (connection == null) {
            throw new IllegalStateException("Not connected to a server");
        }
        send(connection, payload, payloads);
    }

    public static void sendToPlayer(ServerPlayer player, CustomPacketPayload payload, CustomPacketPayload... payloads) {
        // Extra payloads are sent here one at a time as separate packets, unlike NeoForge, which
        // bundles a player's payloads into one packet.
        send(player.connection, payload, payloads);
    }

    private static void send(Connection connection, CustomPacketPayload payload, CustomPacketPayload[] payloads) {
        connection.send(payload);
        for (CustomPacketPayload extra : payloads) {
            connection.send(extra);
        }
    }
}
