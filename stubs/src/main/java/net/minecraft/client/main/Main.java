// Stand-in of the game for running Dynamo Core here: the game client's start. Loads the mods,
// opens a 1920x1080 window at GUI scale 4 (drawn only on "shot"), joins a singleplayer world
// (--world, in-process server) or a stand-in server (--server HOST:PORT), then runs a main loop
// every 50 ms: arrived payloads, one console line, ClientTickEvent.Post.
package net.minecraft.client.main;

import com.mojang.blaze3d.platform.InputConstants;
import com.mojang.blaze3d.platform.Window;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

import javax.imageio.ImageIO;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.multiplayer.ServerData;
import net.minecraft.client.server.IntegratedServer;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.network.Connection;
import net.minecraft.world.entity.player.Player;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.ModLoader;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RegisterKeyMappingsEvent;
import net.neoforged.neoforge.client.settings.KeyConflictContext;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;

public final class Main {
    private final Minecraft minecraft;
    private final Queue<String> console = new ConcurrentLinkedQueue<>();
    private IntegratedServer integratedServer;
    private CommandDispatcher<CommandSourceStack> dispatcher;
    private double mouseX;
    private double mouseY;
    private boolean running = true;

    private Main(Minecraft minecraft) {
        this.minecraft = minecraft;
    }

    /**
     * The game's entry point reads no standard input; here a daemon thread queues console lines
     * and the loop ticks every 50 ms without rendering frames.
     */
    public static void main(String[] args) throws Exception {
        Main client = start(args);
        Thread reader = new Thread(() -> {
            try (BufferedReader input = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8))) {
                String line;
                while ((line = input.readLine()) != null) {
                    client.console.add(line);
                }
            } catch (IOException ignored) {
            }
            client.console.add("quit");
        }, "Console");
        reader.setDaemon(true);
        reader.start();
        while (client.running) {
            client.tick();
            Thread.sleep(50);
        }
        System.exit(0);
    }

    /** Everything the game does before its main loop: load mods, open the window, join. */
    public static Main start(String... args) throws Exception {
        Map<String, String> options = new HashMap<>(Map.of("--gameDir", "run/client", "--username", "Player"));
        for (int index = 0; index + 1 < args.length; index += 2) {
            options.put(args[index], args[index + 1]);
        }
        Path gameDir = Path.of(options.get("--gameDir"));
        // A fixed 1920x1080 window at GUI scale 4, never shown; the game takes its size from
        // --width and --height and its scale from the options.
        Main client = new Main(new Minecraft(gameDir, new Window(1920, 1080, 4.0), gameKeyMappings()));
        for (ModContainer mod : ModLoader.loadMods(Dist.CLIENT, gameDir)) {
            mod.getEventBus().post(new RegisterPayloadHandlersEvent());
            mod.getEventBus().post(new RegisterKeyMappingsEvent(client.minecraft.options));
        }
        KeyMapping.resetMapping();

        String username = options.get("--username");
        // --world only names the WorldData here; no level is loaded, whereas the game opens the
        // save.
        if (options.containsKey("--world")) {
            Connection[] link = Connection.inMemory();
            link[0].setPlayer(new Player(username));
            String levelName = options.get("--world");
            client.integratedServer = new IntegratedServer(() -> levelName, username, link[1]);
            client.minecraft.joinWorld(client.integratedServer, link[0]);
            // The client builds the dispatcher and runs /commands itself; in the game the server
            // builds it and client chat commands are sent there.
            client.dispatcher = new CommandDispatcher<>();
            NeoForge.EVENT_BUS.post(new RegisterCommandsEvent(client.dispatcher));
            NeoForge.EVENT_BUS.post(new ClientPlayerNetworkEvent.LoggingIn());
        } else if (options.containsKey("--server")) {
            String address = options.get("--server");
            int colon = address.lastIndexOf(':');
            // A raw socket that first sends the username as modified UTF-8; the game connects with
            // its handshake and login packets instead.
            Socket socket = new Socket(address.substring(0, colon), Integer.parseInt(address.substring(colon + 1)));
            new DataOutputStream(socket.getOutputStream()).writeUTF(username);
            Connection connection = Connection.overSocket(socket, false);
            connection.setPlayer(new Player(username));
            client.minecraft.joinServer(new ServerData(address), connection);
            NeoForge.EVENT_BUS.post(new ClientPlayerNetworkEvent.LoggingIn());
        }
        return client;
    }

    /** One pass of the main loop. */
    public void tick() {
        // The integrated server ticks on this thread; the game runs it on its own thread.
        if (integratedServer != null) {
            integratedServer.tick();
        }
        if (minecraft.getConnection() != null) {
            minecraft.getConnection().handleReceived();
        }
        String line = console.poll();
        if (line != null) {
            runLine(line);
        }
        NeoForge.EVENT_BUS.post(new ClientTickEvent.Post());
    }

    /** One console line: key, type, click, drag, scroll, shot, /command or quit. */
    public void runLine(String line) {
        String[] words = line.trim().split("\\s+");
        Screen screen = minecraft.screen;
        try {
            switch (words[0]) {
                case "quit" -> running = false;
                case "key" -> {
                    InputConstants.Key key = InputConstants.getKey(words[1].startsWith("key.") ? words[1] : "key.keyboard." + words[1]);
                    int modifiers = words.length > 2 && words[2].equals("ctrl") ? 2 : 0;
                    if (screen != null) {
                        // Presses only, with scan code 0; the game also reports releases and real
                        // scan codes.
                        screen.keyPressed(key.getValue(), 0, modifiers);
                    } else {
                        KeyMapping.click(key);
                    }
                }
                case "type" -> {
                    for (char character : line.trim().substring(4).trim().toCharArray()) {
                        if (minecraft.screen != null) {
                            minecraft.screen.charTyped(character, 0);
                        }
                    }
                }
                case "click" -> {
                    moveMouse(words[1], words[2]);
                    int button = words.length > 3 ? Integer.parseInt(words[3]) : 0;
                    if (screen == null) {
                        KeyMapping.click(InputConstants.Type.MOUSE.getOrCreate(button));
                    } else {
                        screen.mouseClicked(mouseX, mouseY, button);
                        screen.mouseReleased(mouseX, mouseY, button);
                    }
                }
                case "drag" -> {
                    moveMouse(words[1], words[2]);
                    double startX = mouseX;
                    double startY = mouseY;
                    if (screen != null) {
                        screen.mouseClicked(startX, startY, 0);
                        moveMouse(words[3], words[4]);
                        // One drag event carries the whole move; the game sends mouseDragged for
                        // each cursor movement while the button is held.
                        screen.mouseDragged(mouseX, mouseY, 0, mouseX - startX, mouseY - startY);
                        screen.mouseReleased(mouseX, mouseY, 0);
                    }
                }
                case "scroll" -> {
                    moveMouse(words[1], words[2]);
                    if (screen != null) {
                        screen.mouseScrolled(mouseX, mouseY, 0, Double.parseDouble(words[3]));
                    }
                }
                case "shot" -> shot(new File(words[1]));
                default -> {
                    if (line.startsWith("/")) {
                        runCommand(line.substring(1));
                    } else {
                        System.out.println("Console words: key NAME [ctrl], type TEXT, click X Y [BUTTON], "
                                + "drag X1 Y1 X2 Y2, scroll X Y AMOUNT, shot FILE.png, /COMMAND, quit");
                    }
                }
            }
        } catch (IllegalArgumentException | IndexOutOfBoundsException exception) {
            System.out.println("Bad console line: " + line + " (" + exception.getMessage() + ")");
        }
    }

    private void moveMouse(String x, String y) {
        mouseX = Double.parseDouble(x);
        mouseY = Double.parseDouble(y);
    }

    private void runCommand(String command) {
        if (dispatcher == null) {
            System.out.println("Commands run in a singleplayer world (--world) in this stand-in.");
            return;
        }
        try {
            dispatcher.execute(command, new CommandSourceStack(System.out::println));
        } catch (CommandSyntaxException exception) {
            System.out.println(exception.getMessage());
        }
    }

    /** Draws the frame (the open screen over a plain background) and saves it as PNG. */
    private void shot(File file) {
        BufferedImage image = new BufferedImage(minecraft.getWindow().getWidth(), minecraft.getWindow().getHeight(),
                BufferedImage.TYPE_INT_RGB);
        GuiGraphics graphics = new GuiGraphics(image, minecraft.getWindow().getGuiScale());
        // No world is drawn; a flat colour fills the frame where the game renders the world under
        // the screen.
        graphics.fill(0, 0, minecraft.getWindow().getGuiScaledWidth(), minecraft.getWindow().getGuiScaledHeight(), 0xFF5B7F45);
        if (minecraft.screen != null) {
            minecraft.screen.render(graphics, (int) mouseX, (int) mouseY, 0.0F);
        }
        try {
            ImageIO.write(image, "png", file);
            System.out.println("Saved " + file.getAbsolutePath());
        } catch (IOException exception) {
            System.out.println("Could not save " + file + ": " + exception.getMessage());
        }
    }

    private static KeyMapping[] gameKeyMappings() {
        return new KeyMapping[] {
                new KeyMapping("key.forward", 87, "key.categories.movement"),
                new KeyMapping("key.left", 65, "key.categories.movement"),
                new KeyMapping("key.back", 83, "key.categories.movement"),
                new KeyMapping("key.right", 68, "key.categories.movement"),
                new KeyMapping("key.jump", 32, "key.categories.movement"),
                new KeyMapping("key.sneak", 340, "key.categories.movement"),
                new KeyMapping("key.sprint", 341, "key.categories.movement"),
                new KeyMapping("key.inventory", 69, "key.categories.inventory"),
                new KeyMapping("key.drop", 81, "key.categories.inventory"),
                new KeyMapping("key.chat", 84, "key.categories.multiplayer"),
                new KeyMapping("key.command", 47, "key.categories.multiplayer"),
                new KeyMapping("key.playerlist", 258, "key.categories.multiplayer"),
                new KeyMapping("key.attack", KeyConflictContext.IN_GAME, InputConstants.Type.MOUSE, 0, "key.categories.gameplay"),
                new KeyMapping("key.use", KeyConflictContext.IN_GAME, InputConstants.Type.MOUSE, 1, "key.categories.gameplay"),
                new KeyMapping("key.pickItem", KeyConflictContext.IN_GAME, InputConstants.Type.MOUSE, 2, "key.categories.gameplay"),
                new KeyMapping("key.screenshot", 291, "key.categories.misc"),
                new KeyMapping("key.togglePerspective", 294, "key.categories.misc"),
                new KeyMapping("key.fullscreen", 300, "key.categories.misc")
        };
    }
}
