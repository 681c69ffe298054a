/*
 * Starts the test client once for the class and checks how the active profile's
 * keybinds.properties drives the game's controls. Entries are applied when a login event is
 * posted, written through to options.txt and reported in two property files in the config
 * directory. When KeybindManager edits a mapping, the profile file follows. A second test turns
 * the keybinds module off in engine.toml and shows that a direct apply then changes nothing.
 */
package com.galvoto.core.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.galvoto.core.TestGame;
import com.galvoto.core.client.keybind.KeybindManager;
import com.galvoto.core.config.ConfigurationEngine;
import com.galvoto.core.config.profile.ProfileManager;
import com.mojang.blaze3d.platform.InputConstants;

import java.nio.file.Files;
import java.nio.file.Path;

import net.minecraft.client.KeyMapping;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.common.NeoForge;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class KeybindsTest {
    /**
     * Static, so both tests share one game directory and the client started in startGame.
     */
    @TempDir
    static Path gameDir;

    @BeforeAll
    static void startGame() throws Exception {
        TestGame.world(gameDir);
    }

    @Test
    void theProfileKeybindsAreAppliedOnLoginAndEditsAreStored() throws Exception {
        Path keybinds = ProfileManager.resolveActiveProfileFile("keybinds.properties");
        // Each line probes one parsing case: a normal key, none, padding around the value, an
        // unknown key name, an unknown control and an empty value.
        Files.writeString(keybinds, String.join("\n",
                "key.inventory=key.keyboard.r",
                "key.drop=none",
                "key.jump=  key.keyboard.g  ",
                "key.sprint=key.keyboard.nada",
                "key.noexiste=key.keyboard.x",
                "key.chat="));

        NeoForge.EVENT_BUS.post(new ClientPlayerNetworkEvent.LoggingIn());

        assertEquals("key.keyboard.r", KeybindManager.getKeyMapping("key.inventory").getKey().getName());
        assertEquals(InputConstants.UNKNOWN, KeybindManager.getKeyMapping("key.drop").getKey());
        assertEquals("key.keyboard.g", KeybindManager.getKeyMapping("key.jump").getKey().getName());
        // key.keyboard.nada does not resolve, so sprint keeps key.keyboard.left.control instead of
        // being cleared; the empty key.chat line likewise leaves key.keyboard.t.
        assertEquals("key.keyboard.left.control", KeybindManager.getKeyMapping("key.sprint").getKey().getName());
        assertEquals("key.keyboard.t", KeybindManager.getKeyMapping("key.chat").getKey().getName());
        String options = Files.readString(gameDir.resolve("options.txt"));
        assertTrue(options.contains("key_key.inventory:key.keyboard.r"));
        Path reports = ConfigurationEngine.getConfigDirectory();
        // key.drop was set to none yet is reported as key.keyboard.unknown, so the report holds
        // the mapping's key name rather than the file's text.
        assertTrue(Files.readString(reports.resolve("detected-keybinds.properties")).contains("key.drop=key.keyboard.unknown"));
        String missing = Files.readString(reports.resolve("missing-keybinds.properties"));
        // The missing report lists controls absent from the profile file with their current key,
        // such as forward on w. Inventory is in the file, so it is left out.
        assertTrue(missing.contains("key.forward=key.keyboard.w"));
        assertFalse(missing.contains("key.inventory="));

        KeyMapping forward = KeybindManager.getKeyMapping("key.forward");
        assertTrue(KeybindManager.setKeyMapping(forward, InputConstants.getKey("key.keyboard.r")));
        assertTrue(Files.readString(keybinds).contains("key.forward=key.keyboard.r"));
        // Forward now shares r with inventory, which was bound at login, so a conflict is seen.
        assertTrue(KeybindManager.hasConflict(forward));
        assertTrue(KeybindManager.disableKeyMapping(forward));
        assertTrue(Files.readString(keybinds).contains("key.forward=none"));
        // After disabling, forward and drop are both unbound, yet neither counts as a clash here.
        assertFalse(KeybindManager.hasConflict(forward));
        assertFalse(KeybindManager.hasConflict(KeybindManager.getKeyMapping("key.drop")));
    }

    @Test
    void turningTheModuleOffLeavesTheControlsAlone() throws Exception {
        var engine = ConfigurationEngine.openToml("engine.toml");
        engine.load();
        engine.setBoolean("modules.keybinds.enabled", false);
        engine.save();
        Files.writeString(ProfileManager.resolveActiveProfileFile("keybinds.properties"), "key.back=key.keyboard.z\n");

        KeybindManager.applyConfiguredKeybinds();

        assertEquals("key.keyboard.s", KeybindManager.getKeyMapping("key.back").getKey().getName());
        // Turned back on and saved, because engine.toml is shared with the other test in this
        // class.
        engine.setBoolean("modules.keybinds.enabled", true);
        engine.save();
    }
}
