/*
 * Checks ProfileManager and ProfileService on a temporary game directory that setUp prepares once.
 * Creating, duplicating, renaming and deleting profiles must keep the active profile and
 * engine.toml consistent. Further tests cover which folders count as profiles, that names and
 * relative paths cannot leave their folders, and that a bad stored active name falls back to
 * default.
 */
package com.galvoto.core.config.profile;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.galvoto.core.config.ConfigurationEngine;
import com.galvoto.core.config.TomlConfiguration;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import net.neoforged.fml.loading.FMLPaths;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ProfilesTest {
    /**
     * Static, so every test here shares one directory, and changes to profiles or engine.toml made
     * in one test stay visible in the others.
     */
    @TempDir
    static Path gameDir;

    @BeforeAll
    static void setUp() {
        FMLPaths.loadAbsolutePaths(gameDir);
        // After this runs, the default and phoke profiles that the listing test expects exist.
        ConfigurationEngine.initialize();
    }

    private static String activeInEngineToml() {
        TomlConfiguration engine = ConfigurationEngine.openToml("engine.toml");
        engine.load();
        return engine.get("profiles.active");
    }

    @Test
    void createDuplicateRenameAndDeleteKeepTheActiveProfileValid() throws Exception {
        assertTrue(ProfileService.createProfile("pvp"));
        assertFalse(ProfileService.createProfile("pvp"));
        // The space makes the name invalid, so nothing is created.
        assertFalse(ProfileService.createProfile("mal nombre"));
        // resolveProfileFile also gives folder paths, here the mods folder inside pvp.
        Files.createDirectories(ProfileManager.resolveProfileFile("pvp", "mods"));
        Files.writeString(ProfileManager.resolveProfileFile("pvp", "mods/a.toml"), "a = 1\n");

        assertTrue(ProfileService.duplicateProfile("pvp", "pvp_copia"));
        assertTrue(Files.exists(ProfileManager.resolveProfileFile("pvp_copia", "mods/a.toml")));
        // A second duplicate onto a name that now exists is refused.
        assertFalse(ProfileService.duplicateProfile("pvp", "pvp_copia"));

        assertTrue(ProfileManager.setActiveProfile("pvp"));
        assertTrue(ProfileService.renameProfile("pvp", "torneo"));
        // Renaming the active profile moves the active name with it, both in memory and in
        // engine.toml.
        assertEquals("torneo", ProfileManager.getActiveProfileName());
        assertEquals("torneo", activeInEngineToml());
        assertFalse(ProfileManager.profileExists("pvp"));

        assertTrue(ProfileService.deleteProfile("torneo"));
        // Deleting the active profile falls back to default, again in both places; default itself
        // cannot be deleted.
        assertEquals("default", ProfileManager.getActiveProfileName());
        assertEquals("default", activeInEngineToml());
        assertFalse(ProfileService.deleteProfile("default"));
        assertTrue(ProfileManager.profileExists("default"));
    }

    @Test
    void listingShowsOnlyFoldersWithValidProfileNames() throws Exception {
        Path profiles = ProfileManager.getProfilesDirectory();
        // A dot-prefixed folder, a dotted name, a download folder and a loose file are planted
        // here; the regex check below shows that none of them is listed.
        Files.createDirectories(profiles.resolve(".sync-backups/default"));
        Files.createDirectories(profiles.resolve("default.backup-20260101-101010"));
        Files.createDirectories(profiles.resolve(".download-default-1234"));
        Files.writeString(profiles.resolve("suelto.txt"), "x");

        List<String> listed = ProfileManager.listProfiles();

        assertTrue(listed.contains("default"));
        assertTrue(listed.contains("phoke"));
        assertTrue(listed.stream().allMatch(name -> name.matches("[a-zA-Z0-9_-]+")), listed.toString());
    }

    @Test
    void namesAndPathsCannotLeaveTheirFolders() {
        assertThrows(IllegalArgumentException.class, () -> ProfileManager.getProfileDirectory("../fuera"));
        assertThrows(IllegalArgumentException.class, () -> ProfileManager.getProfileDirectory("a.b"));
        // A dot, a parent step and an empty name are each refused.
        assertThrows(IllegalArgumentException.class, () -> ProfileManager.getProfileDirectory(""));
        assertThrows(IllegalArgumentException.class, () -> ProfileManager.resolveProfileFile("default", "../phoke/profile.toml"));
        assertThrows(IllegalArgumentException.class, () -> ProfileManager.resolveProfileFile("default", "/etc/passwd"));
        // A path that climbs out and back in is accepted and normalised to the plain mods/x.toml.
        assertEquals(ProfileManager.getProfileDirectory("default").resolve("mods/x.toml"),
                ProfileManager.resolveProfileFile("default", "mods/../mods/x.toml"));
    }

    @Test
    void anInvalidStoredActiveNameFallsBackToDefault() throws Exception {
        TomlConfiguration engine = ConfigurationEngine.openToml("engine.toml");
        engine.load();
        engine.set("profiles.active", "../fuera");
        engine.save();

        // Reinitialising reads the stored name, rejects it, and both uses and writes back default.
        ProfileManager.initialize();

        assertEquals("default", ProfileManager.getActiveProfileName());
        assertEquals("default", activeInEngineToml());
    }
}
