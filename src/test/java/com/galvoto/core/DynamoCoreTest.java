package com.galvoto.core;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.galvoto.core.config.TomlConfiguration;

import java.nio.file.Files;
import java.nio.file.Path;

import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.BusBuilder;
import net.neoforged.fml.loading.FMLEnvironment;
import net.neoforged.fml.loading.FMLPaths;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class DynamoCoreTest {
    @TempDir
    static Path gameDir;

    @Test
    void constructingTheModCreatesItsConfiguration() {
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
    }
}
