package com.galvoto.core;

import java.awt.image.BufferedImage;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.main.Main;

/**
 * Runs the mod in the stand-in client, as its start does, and drives the open screen. The Dynamo
 * window draws at twice the GUI scale, so its virtual coordinates are halved here.
 */
public final class TestGame {
    private TestGame() {
    }

    public static Main world(Path gameDir) throws Exception {
        // Each call starts a client whose game directory is gameDir and which opens the world
        // Mundo.
        return Main.start("--gameDir", gameDir.toString(), "--world", "Mundo");
    }

    /** A world with the Dynamo window opened by F8. */
    public static Main worldWithMenu(Path gameDir) throws Exception {
        Main client = world(gameDir);
        // The key is only acted on by the next tick, so the screen stays null until tick() runs.
        client.runLine("key f8");
        client.tick();
        return client;
    }

    public static void ticks(Main client, int count) {
        for (int tick = 0; tick < count; tick++) {
            client.tick();
        }
    }

    public static Screen screen() {
        return Minecraft.getInstance().screen;
    }

    public static void click(double virtualX, double virtualY, int button) {
        // Screen coordinates are half the virtual ones, so a virtual click at (200, 167) lands at
        // (100, 83.5).
        screen().mouseClicked(virtualX / 2, virtualY / 2, button);
    }

    /** Every text the open screen draws in one frame. */
    public static List<String> shownText() {
        // Keys keep draw order, and a text drawn twice appears only once.
        return new ArrayList<>(shownTextY().keySet());
    }

    /** Every text the open screen draws in one frame, with the y it is drawn at. */
    public static Map<String, Integer> shownTextY() {
        Map<String, Integer> shown = new LinkedHashMap<>();
        // Only drawString calls are captured; the image and scale just give the frame a target. A
        // later draw of the same text overwrites its y.
        GuiGraphics graphics = new GuiGraphics(new BufferedImage(1920, 1080, BufferedImage.TYPE_INT_RGB), 4.0) {
            @Override
            public int drawString(Font font, String text, int x, int y, int color, boolean dropShadow) {
                shown.put(text, y);
                return super.drawString(font, text, x, y, color, dropShadow);
            }
        };
        screen().render(graphics, 0, 0, 0.0F);
        return shown;
    }

    public static void key(int keyCode) {
        screen().keyPressed(keyCode, 0, 0);
    }

    public static void type(String text) {
        for (char character : text.toCharArray()) {
            screen().charTyped(character, 0);
        }
    }
}
