// Stand-in of the game for running Dynamo Core here: the dedicated server's start. Loads the mods,
// registers commands, listens on 127.0.0.1; each connection is a ServerPlayer named by its client.
// A main loop every 50 ms hands arrived payloads to their handlers, on that one thread.
package net.minecraft.server;

import com.mojang.brigadier.CommandDispatcher;

import java.io.DataInputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.network.Connection;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.ModLoader;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;

public final class Main {
    private Main() {
    }

    public static void main(String[] args) throws Exception {
        Map<String, String> options = new HashMap<>(Map.of("--gameDir", "run/server", "--port", "25565"));
        for (int index = 0; index + 1 < args.length; index += 2) {
            options.put(args[index], args[index + 1]);
        }
        for (ModContainer mod : ModLoader.loadMods(Dist.DEDICATED_SERVER, Path.of(options.get("--gameDir")))) {
            mod.getEventBus().post(new RegisterPayloadHandlersEvent());
        }
        NeoForge.EVENT_BUS.post(new RegisterCommandsEvent(new CommandDispatcher<CommandSourceStack>()));

        int port = Integer.parseInt(options.get("--port"));
        // Binds only the loopback address, unlike the game's dedicated server, which binds the
        // server-ip from server.properties, or every interface when that is blank.
        ServerSocket serverSocket = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        List<ServerPlayer> players = new CopyOnWriteArrayList<>();
        Thread acceptor = new Thread(() -> {
            while (!serverSocket.isClosed()) {
                try {
                    Socket socket = serverSocket.accept();
                    // A client's first bytes here are its name as one writeUTF string; the game
                    // instead runs its handshake and login protocol first.
                    String name = new DataInputStream(socket.getInputStream()).readUTF();
                    Connection connection = Connection.overSocket(socket, true);
                    ServerPlayer player = new ServerPlayer(name, connection);
                    connection.setPlayer(player);
                    players.add(player);
                    System.out.println(name + " joined the game");
                } catch (IOException exception) {
                    System.out.println("A connection failed: " + exception.getMessage());
                }
            }
        }, "Server acceptor");
        acceptor.setDaemon(true);
        acceptor.start();
        System.out.println("Stand-in server listening on 127.0.0.1:" + port);

        while (true) {
            for (ServerPlayer player : players) {
                player.connection.handleReceived();
                if (!player.connection.isConnected()) {
                    players.remove(player);
                    System.out.println(player.getName().getString() + " left the game");
                }
            }
            Thread.sleep(50);
        }
    }
}
