/*
 * Runs ConfigProfileService end to end in a temporary game folder. Files under config are saved
 * into the active profile, then changed or deleted on disk, compared against the saved copies, and
 * put back by applying the profile. FMLPaths is pointed at the temp folder before
 * ConfigurationEngine starts, so the config and profile folders the service uses lie inside it, as
 * the paths built from gameDir here assume.
 */
package com.galvoto.core.integration;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.galvoto.core.config.ConfigurationEngine;
import com.galvoto.core.config.profile.ProfileManager;
import com.galvoto.core.config.profile.ProfilePreview;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import net.neoforged.fml.loading.FMLPaths;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ConfigProfileServiceTest {
    /**
     * Static, so JUnit makes one folder for the whole class rather than one per test.
     */
    @TempDir
    static Path gameDir;

    @Test
    void savesPreviewsAndAppliesConfigFiles() throws Exception {
        FMLPaths.loadAbsolutePaths(gameDir);
        ConfigurationEngine.initialize();
        Path config = gameDir.resolve("config");
        Files.createDirectories(config.resolve("mimod"));
        Files.writeString(config.resolve("mimod/cliente.toml"), "[hud]\nvisible = true\nescala = 2\n");
        Files.writeString(config.resolve("notas.txt"), "uno");
        Files.writeString(config.resolve("nuevo.json"), "{\"a\": 1}");

        assertTrue(ConfigProfileService.saveToActiveProfile(config.resolve("mimod/cliente.toml")));
        assertTrue(ConfigProfileService.saveToActiveProfile(config.resolve("notas.txt")));
        assertTrue(ConfigProfileService.saveToActiveProfile(config.resolve("nuevo.json")));
        // Refused cases: a file that does not exist, and a file in the game folder but outside
        // config.
        assertFalse(ConfigProfileService.saveToActiveProfile(config.resolve("no-existe.toml")));
        assertFalse(ConfigProfileService.saveToActiveProfile(gameDir.resolve("options.txt")));
        Path mods = ProfileManager.getActiveProfileDirectory().resolve("mods");
        assertTrue(Files.exists(mods.resolve("mimod/cliente.toml")));
        // Counts 3 because the two refused calls saved nothing.
        assertEquals(3, ConfigProfileService.countSavedConfigurationFiles());
        // A path outside the config folder has no copy path in the profile and is rejected
        // outright.
        assertThrows(IllegalArgumentException.class, () -> ConfigProfileService.getProfileCopyPath(gameDir.resolve("x.toml")));

        // Sets up one change of each kind: a TOML value edited, a text file rewritten, a saved
        // file deleted.
        Files.writeString(config.resolve("mimod/cliente.toml"), "[hud]\nvisible = false\nescala = 2\n");
        Files.writeString(config.resolve("notas.txt"), "dos");
        Files.delete(config.resolve("nuevo.json"));

        ProfilePreview preview = ConfigProfileService.previewActiveProfile();
        List<ProfilePreview.Change> changes = preview.getChanges();
        assertEquals(3, preview.getChangeCount());
        // Only hud.visible is reported for the TOML file because escala is still 2. The key joins
        // table and name ("hud" + "visible"). The current value on disk ("false") comes before the
        // profile's value ("true").
        assertTrue(changes.contains(new ProfilePreview.Change(Path.of("mimod/cliente.toml"), "hud.visible",
                "false", "true", ProfilePreview.ChangeType.VALUE_CHANGED)));
        // A non-TOML file is compared whole, so its one difference is a file replacement.
        assertTrue(changes.stream().anyMatch(change -> change.relativeFile().equals(Path.of("notas.txt"))
                && change.type() == ProfilePreview.ChangeType.FILE_REPLACED));
        // The deleted file counts as created, since applying the profile would write it again.
        assertTrue(changes.stream().anyMatch(change -> change.relativeFile().equals(Path.of("nuevo.json"))
                && change.type() == ProfilePreview.ChangeType.FILE_CREATED));

        // After applying, each file matches the saved copy, so a second preview finds nothing.
        assertTrue(ConfigProfileService.applyActiveProfile());
        assertEquals("uno", Files.readString(config.resolve("notas.txt")));
        assertTrue(Files.readString(config.resolve("mimod/cliente.toml")).contains("visible = true"));
        assertTrue(Files.exists(config.resolve("nuevo.json")));
        assertTrue(ConfigProfileService.previewActiveProfile().isEmpty());
    }
}
