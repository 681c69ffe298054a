/*
 * Opens the Controls page, starts a capture by clicking a control's row, and checks each way a
 * capture can end. A key press rebinds the control and stores it in the profile, key 256 cancels,
 * key 261 clears it to none, and a mouse button binds that button.
 */
package com.galvoto.core.client.gui.page;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.galvoto.core.TestGame;
import com.galvoto.core.client.keybind.KeybindManager;
import com.galvoto.core.config.profile.ProfileManager;
import com.mojang.blaze3d.platform.InputConstants;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ControlsPageTest {
    @TempDir
    static Path gameDir;

    @Test
    void clickingAControlAndPressingAKeyRebindsIt() throws Exception {
        TestGame.worldWithMenu(gameDir);
        // y 167 is the first sidebar entry, the Controls page.
        TestGame.click(200, 167, 0);
        Path keybinds = ProfileManager.resolveActiveProfileFile("keybinds.properties");

        // Row 1 of the list, under the gameplay header, is key.attack.
        TestGame.click(400, 220, 0);
        TestGame.key(75);
        assertEquals("key.keyboard.k", KeybindManager.getKeyMapping("key.attack").getKey().getName());
        assertTrue(Files.readString(keybinds).contains("key.attack=key.keyboard.k"));

        TestGame.click(400, 220, 0);
        // This key ends the capture with the binding left at key.keyboard.k.
        TestGame.key(256);
        assertEquals("key.keyboard.k", KeybindManager.getKeyMapping("key.attack").getKey().getName());

        TestGame.click(400, 220, 0);
        TestGame.key(261);
        assertEquals(InputConstants.UNKNOWN, KeybindManager.getKeyMapping("key.attack").getKey());
        assertTrue(Files.readString(keybinds).contains("key.attack=none"));

        TestGame.click(400, 220, 0);
        // A click away from the row with button 1 still becomes the binding while the capture is
        // active.
        TestGame.click(600, 300, 1);
        assertEquals("key.mouse.right", KeybindManager.getKeyMapping("key.attack").getKey().getName());
    }
}
