/*
 * Binds the running world to a profile through AutomaticProfileManager. A posted login event then
 * activates that profile and copies its mods files into config/. After the profile is deleted, the
 * binding reports MISSING_PROFILE until it is removed.
 */
package com.galvoto.core.config.profile;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.galvoto.core.TestGame;

import java.nio.file.Files;
import java.nio.file.Path;

import net.minecraft.client.main.Main;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.common.NeoForge;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class AutomaticProfileTest {
    @TempDir
    static Path gameDir;

    @Test
    void aBoundWorldGetsItsProfileOnLogin() throws Exception {
        Main client = TestGame.world(gameDir);
        // A fresh world has no binding yet.
        assertEquals(AutomaticProfileManager.Status.NOT_BOUND, AutomaticProfileManager.applyForCurrentEnvironment().status());
        // Binding is refused for a profile that does not exist.
        assertFalse(AutomaticProfileManager.bindCurrentEnvironment("no_existe"));

        ProfileService.createProfile("mundo");
        Path mods = ProfileManager.getProfileDirectory("mundo").resolve("mods");
        Files.createDirectories(mods);
        Files.writeString(mods.resolve("ajustes.toml"), "a = 2\n");
        assertTrue(AutomaticProfileManager.bindCurrentEnvironment("mundo"));
        assertEquals("mundo", AutomaticProfileManager.getBoundProfileForCurrentEnvironment());

        NeoForge.EVENT_BUS.post(new ClientPlayerNetworkEvent.LoggingIn());
        // The world's own integrated server requires "default"; it must not take over.
        TestGame.ticks(client, 4);

        assertEquals("mundo", ProfileManager.getActiveProfileName());
        assertEquals("a = 2\n", Files.readString(gameDir.resolve("config/ajustes.toml")));

        ProfileService.deleteProfile("mundo");
        // The binding outlives the deleted profile, so applying now reports MISSING_PROFILE with
        // the environment key it was stored under.
        AutomaticProfileManager.ApplyResult missing = AutomaticProfileManager.applyForCurrentEnvironment();
        assertEquals(AutomaticProfileManager.Status.MISSING_PROFILE, missing.status());
        assertEquals("world:mundo", missing.environmentKey());
        assertTrue(AutomaticProfileManager.unbindCurrentEnvironment());
        // The second unbind finds nothing left and returns false.
        assertFalse(AutomaticProfileManager.unbindCurrentEnvironment());
    }
}
