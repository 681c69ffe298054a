// Stand-in of the game for running Dynamo Core here: one end of the link between a client and a
// server. Each payload travels as its type id and the bytes its registered codec wrote, in memory
// (singleplayer) or over a loopback socket (dedicated server); the receiving end decodes it with
// its own registration and hands it to the handler when its main loop calls handleReceived().
package net.minecraft.network;

import com.mojang.logging.LogUtils;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.Socket;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.player.Player;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

import org.slf4j.Logger;

public class Connection {
    /** No payload of the mod is larger than this; a bigger frame closes the link. */
    public static final int MAX_FRAME_BYTES = 1024 * 1024;
    private static final Logger LOGGER = LogUtils.getLogger();

    private final boolean serverSide;
    private final Queue<Frame> received = new ConcurrentLinkedQueue<>();
    private Connection peer;
    private Socket socket;
    private DataOutputStream output;
    private Player player;
    private volatile boolean connected = true;

    private Connection(boolean serverSide) {
        this.serverSide = serverSide;
    }

    /** A client end and a server end joined in memory: element 0 is the client's. */
    public static Connection[] inMemory() {
        Connection client = new Connection(false);
        Connection server = new Connection(true);
        client.peer = server;
        server.peer = client;
        return new Connection[] {client, server};
    }

    /** One end of a socket link; a reader thread queues each arrived frame. */
    public static Connection overSocket(Socket socket, boolean serverSide) throws IOException {
        Connection connection = new Connection(serverSide);
        connection.socket = socket;
        connection.output = new DataOutputStream(socket.getOutputStream());
        DataInputStream input = new DataInputStream(socket.getInputStream());
        Thread reader = new Thread(() -> connection.readFrames(input), "Connection reader");
        reader.setDaemon(true);
        reader.start();
        return connection;
    }

    public void setPlayer(Player player) {
        this.player = player;
    }

    public boolean isConnected() {
        return connected;
    }

    public void send(CustomPacketPayload payload) {
        ResourceLocation id = payload.type().id();
        PayloadRegistrar.Registration registration = PayloadRegistrar.find(id);
        if (registration == null) {
            throw new IllegalStateException("Unregistered payload " + id);
        }
        ByteBuf buffer = Unpooled.buffer();
        registration.codec().encode(buffer, payload);
        byte[] bytes = new byte[buffer.readableBytes()];
        buffer.readBytes(bytes);
        if (peer != null) {
            peer.received.add(new Frame(id.toString(), bytes));
            return;
        }
        try {
            synchronized (output) {
                output.writeUTF(id.toString());
                output.writeInt(bytes.length);
                output.write(bytes);
                output.flush();
            }
        } catch (IOException exception) {
            LOGGER.warn("Connection lost while sending {}", id);
            close();
        }
    }

    /** Decodes and handles every arrived payload on the calling (main) thread. */
    public void handleReceived() {
        Frame frame;
        while ((frame = received.poll()) != null) {
            PayloadRegistrar.Registration registration = PayloadRegistrar.find(ResourceLocation.parse(frame.id()));
            if (registration == null || registration.toServer() != serverSide) {
                LOGGER.warn("Payload {} is not registered for this side; dropped", frame.id());
                continue;
            }
            CustomPacketPayload payload = registration.codec().decode(Unpooled.wrappedBuffer(frame.bytes()));
            registration.handler().handle(payload, () -> player);
        }
    }

    public void close() {
        connected = false;
        try {
            if (socket != null) {
                socket.close();
            }
        } catch (IOException ignored) {
        }
    }

    private void readFrames(DataInputStream input) {
        try {
            while (connected) {
                String id = input.readUTF();
                int length = input.readInt();
                if (length < 0 || length > MAX_FRAME_BYTES) {
                    LOGGER.warn("Refused a frame of {} bytes for {}", length, id);
                    break;
                }
                byte[] bytes = input.readNBytes(length);
                received.add(new Frame(id, bytes));
            }
        } catch (IOException exception) {
            LOGGER.info("Connection closed");
        }
        close();
    }

    private record Frame(String id, byte[] bytes) {
    }
}
