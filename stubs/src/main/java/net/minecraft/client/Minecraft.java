// Stand-in of the game for running Dynamo Core here: the client, with its options, font, window,
// open screen and the world or server it joined.
package net.minecraft.client;

import com.mojang.blaze3d.platform.Window;

import java.nio.file.Path;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.multiplayer.ServerData;
import net.minecraft.client.server.IntegratedServer;
import net.minecraft.network.Connection;

public class Minecraft {
    private static Minecraft instance;

    public final Font font = new Font();
    public final Options options;
    public Screen screen;

    private final Window window;
    private IntegratedServer singleplayerServer;
    private ServerData currentServer;
    private Connection connection;

    public Minecraft(Path gameDirectory, Window window, KeyMapping[] gameKeyMappings) {
        instance = this;
        this.window = window;
        this.options = new Options(gameDirectory, gameKeyMappings);
    }

    public static Minecraft getInstance() {
        return instance;
    }

    /** The old screen's removed(), then the new one's init at the GUI-scaled size; null closes. */
    public void setScreen(Screen newScreen) {
        if (screen != null) {
            screen.removed();
        }
        screen = newScreen;
        if (newScreen != null) {
            newScreen.init(this, window.getGuiScaledWidth(), window.getGuiScaledHeight());
        }
    }

    public Window getWindow() {
        return window;
    }

    public IntegratedServer getSingleplayerServer() {
        return singleplayerServer;
    }

    public ServerData getCurrentServer() {
        return currentServer;
    }

    public Connection getConnection() {
        return connection;
    }

    public void joinWorld(IntegratedServer server, Connection clientSide) {
        this.singleplayerServer = server;
        this.connection = clientSide;
    }

    public void joinServer(ServerData server, Connection clientSide) {
        this.currentServer = server;
        this.connection = clientSide;
    }
}
