/*
 * Constructs the mod once against a temporary game directory and reads back the files that
 * construction wrote: engine.toml defaults, the default profile's two files and the phoke profile.
 * It then adds a jade entry to the loaded mod list, writes a config file for it and runs
 * ModRegistry.initialize again. It checks that exactly one adapter appears and that it resolves
 * file names against config/.
 */
package com.galvoto.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.galvoto.core.config.TomlConfiguration;
import com.galvoto.core.integration.DynamoModAdapter;
import com.galvoto.core.integration.ModRegistry;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.BusBuilder;
import net.neoforged.fml.ModList;
import net.neoforged.fml.loading.FMLEnvironment;
import net.neoforged.fml.loading.FMLPaths;
import net.neoforged.neoforgespi.language.IModInfo;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class DynamoCoreTest {
    @TempDir
    static Path gameDir;

    @Test
    void constructingTheModCreatesItsConfigurationAndAdapters() throws Exception {
        // Paths must point at the temporary directory before the mod is built, because every file
        // asserted below is looked up under gameDir/config.
        FMLPaths.loadAbsolutePaths(gameDir);
        FMLEnvironment.dist = Dist.CLIENT;

        new DynamoCore(BusBuilder.builder().build(), null);

        Path dynamo = gameDir.resolve("config/dynamocore");
        TomlConfiguration engine = new TomlConfiguration(dynamo.resolve("engine.toml"));
        engine.load();
        assertEquals("true", engine.get("engine.enabled"));
        assertEquals("1", engine.get("engine.version"));
        assertEquals("Dynamo Core", engine.get("engine.name"));
        assertEquals("default", engine.get("profiles.active"));
        assertEquals("true", engine.get("modules.keybinds.enabled"));
        assertTrue(Files.isRegularFile(dynamo.resolve("profiles/default/profile.toml")));
        assertTrue(Files.isRegularFile(dynamo.resolve("profiles/default/keybinds.properties")));

        TomlConfiguration phoke = new TomlConfiguration(dynamo.resolve("profiles/phoke/profile.toml"));
        phoke.load();
        assertEquals("phoke", phoke.get("profile.name"));
        assertEquals("1", phoke.get("profile.version"));

        // Without jade loaded there is no adapter; with it, Jade finds its file in config/.
        assertTrue(ModRegistry.getAdapters().isEmpty());
        // getMods is copied into a new list so the anonymous jade entry can be appended and the
        // whole list installed with setMods.
        List<IModInfo> mods = new ArrayList<>(ModList.get().getMods());
        mods.add(new IModInfo() {
            public String getModId() {
                return "jade";
            }

            public String getDisplayName() {
                return "Jade";
            }
        });
        ModList.get().setMods(mods);
        // The file has to exist for the final exists check; the assertions never read its content.
        Files.writeString(gameDir.resolve("config/jade-client.toml"), "a = 1\n");
        // Run again after the mod list changed; the empty-adapter assertion above shows
        // construction found no jade.
        ModRegistry.initialize();

        DynamoModAdapter jade = ModRegistry.getAdapter("jade");
        assertEquals(1, ModRegistry.getAdapters().size());
        assertEquals(gameDir.resolve("config/jade-client.toml"), jade.resolveConfigurationFile("jade-client.toml"));
        assertTrue(Files.exists(jade.resolveConfigurationFile("jade-client.toml")));
    }
}
