package com.galvoto.core;

import java.nio.file.Path;

import net.minecraft.client.Minecraft;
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
        return Main.start("--gameDir", gameDir.toString(), "--world", "Mundo");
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
        screen().mouseClicked(virtualX / 2, virtualY / 2, button);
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
