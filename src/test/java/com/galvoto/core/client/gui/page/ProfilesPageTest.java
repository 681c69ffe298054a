/*
 * Drives the Profiles page in a fresh world: creates a profile by typing its name, activates it,
 * previews it and applies it. Of these steps only applying copies the profile's mods files into
 * config/.
 */
package com.galvoto.core.client.gui.page;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.galvoto.core.TestGame;
import com.galvoto.core.config.profile.ProfileManager;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ProfilesPageTest {
    @TempDir
    static Path gameDir;

    @Test
    void createActivatePreviewAndApplyAProfile() throws Exception {
        TestGame.worldWithMenu(gameDir);
        // Second sidebar entry, 167 + 31.
        TestGame.click(200, 198, 0);

        TestGame.click(300, 249, 0);
        // The profile created is nuevo, so the trailing ! does not survive into the name.
        TestGame.type("nuevo!");
        TestGame.key(257);
        assertTrue(ProfileManager.profileExists("nuevo"));
        assertTrue(TestGame.shownText().contains("Correcto: perfil creado."));

        Path mods = ProfileManager.getProfileDirectory("nuevo").resolve("mods");
        Files.createDirectories(mods);
        Files.writeString(mods.resolve("vista.toml"), "zoom = 3\n");
        TestGame.click(300, 190, 0);
        assertEquals("nuevo", ProfileManager.getActiveProfileName());

        TestGame.click(600, 190, 0);
        assertTrue(TestGame.shownText().contains("Vista previa del perfil: nuevo"));
        // The preview shows the profile but writes nothing to config/.
        assertFalse(Files.exists(gameDir.resolve("config/vista.toml")));
        TestGame.click(600, 430, 0);
        // Applying copies mods/vista.toml to config/vista.toml with the same content.
        assertEquals("zoom = 3\n", Files.readString(gameDir.resolve("config/vista.toml")));
        assertTrue(TestGame.shownText().contains("Correcto: perfil aplicado."));
    }
}
