/*
 * Owns the dynamocore folder under the game config directory and hands out Configuration objects
 * for files in it or in profile folders. initialize() creates the folder, fills engine.toml with
 * any missing defaults, and then starts the profile manager, in that order. The generic open
 * methods check the name, resolve it to a path and pick the format from the file extension. The
 * openProperties, openJson and openToml variants skip that choice and return the concrete type.
 * createEngineConfiguration shows the expected use: open, load, change, then save.
 */
package com.galvoto.core.config;

import com.galvoto.core.DynamoCore;
import com.galvoto.core.config.profile.ProfileManager;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Locale;

import net.neoforged.fml.loading.FMLPaths;

/**
 * Punto central del Configuration Engine de Dynamo Core.
 */
public final class ConfigurationEngine {

    /**
     * Resolved once when the class is loaded, so it follows whatever config directory FML reports
     * at that moment.
     */
    private static final Path CONFIG_DIRECTORY = FMLPaths.CONFIGDIR.get().resolve("dynamocore");

    private ConfigurationEngine() {
    }

    public static void initialize() {
        DynamoCore.LOGGER.info("Inicializando Configuration Engine...");

        createConfigDirectory();
        createEngineConfiguration();
        ProfileManager.initialize();

        DynamoCore.LOGGER.info("Configuration Engine inicializado correctamente.");
    }

    /**
     * The format follows the extension. For example, 'hud.json' gives a JsonConfiguration inside
     * the dynamocore folder, while 'hud.yaml' passes validation and the path check and then throws
     * IllegalArgumentException.
     */
    public static Configuration open(String relativeFileName) {
        validateFileName(relativeFileName);

        Path filePath = resolveSafePath(relativeFileName);
        return createConfiguration(filePath, relativeFileName);
    }

    /**
     * Uses the same extension rule as open, but the path comes from ProfileManager for the active
     * profile instead of from the engine folder.
     */
    public static Configuration openProfile(String relativeFileName) {
        validateFileName(relativeFileName);

        Path filePath = ProfileManager.resolveActiveProfileFile(relativeFileName);
        return createConfiguration(filePath, relativeFileName);
    }

    /**
     * Like the single-argument form, but resolves the file inside the named profile rather than
     * the active one.
     */
    public static Configuration openProfile(String profileName, String relativeFileName) {
        validateFileName(relativeFileName);

        Path filePath = ProfileManager.resolveProfileFile(profileName, relativeFileName);
        return createConfiguration(filePath, relativeFileName);
    }

    /**
     * Always returns a properties reader whatever the extension, so 'notes.txt' is read as
     * properties.
     */
    public static PropertyConfiguration openProperties(String relativeFileName) {
        validateFileName(relativeFileName);
        return new PropertyConfiguration(resolveSafePath(relativeFileName));
    }

    public static JsonConfiguration openJson(String relativeFileName) {
        validateFileName(relativeFileName);
        return new JsonConfiguration(resolveSafePath(relativeFileName));
    }

    public static TomlConfiguration openToml(String relativeFileName) {
        validateFileName(relativeFileName);
        return new TomlConfiguration(resolveSafePath(relativeFileName));
    }

    public static Path getConfigDirectory() {
        return CONFIG_DIRECTORY;
    }

    /**
     * Matching is case-insensitive because the name is lowercased with Locale.ROOT, so 'Keys.JSON'
     * is treated as JSON. Locale.ROOT avoids locale-specific case rules such as the Turkish
     * dotless i.
     */
    private static Configuration createConfiguration(Path filePath, String fileName) {
        String lowerFileName = fileName.toLowerCase(Locale.ROOT);

        if (lowerFileName.endsWith(".properties")) {
            return new PropertyConfiguration(filePath);
        }

        if (lowerFileName.endsWith(".json")) {
            return new JsonConfiguration(filePath);
        }

        if (lowerFileName.endsWith(".toml")) {
            return new TomlConfiguration(filePath);
        }

        throw new IllegalArgumentException(
                "Tipo de configuración no compatible: " + fileName
        );
    }

    /**
     * Loads engine.toml and adds only the keys that are absent, so values the user has already
     * edited are kept. The file is rewritten only when at least one default was added.
     */
    private static void createEngineConfiguration() {
        TomlConfiguration config = openToml("engine.toml");
        config.load();

        boolean changed = false;

        if (!config.contains("engine.enabled")) {
            config.setBoolean("engine.enabled", true);
            changed = true;
        }

        if (!config.contains("engine.version")) {
            config.setNumber("engine.version", 1);
            changed = true;
        }

        if (!config.contains("engine.name")) {
            config.set("engine.name", "Dynamo Core");
            changed = true;
        }

        // Written here, before initialize() goes on to call ProfileManager.initialize.
        if (!config.contains("profiles.active")) {
            config.set("profiles.active", "default");
            changed = true;
        }

        if (!config.contains("modules.keybinds.enabled")) {
            config.setBoolean("modules.keybinds.enabled", true);
            changed = true;
        }

        if (changed) {
            config.save();
        }

        DynamoCore.LOGGER.info(
                "Configuración principal cargada: {}",
                config.getFilePath().toAbsolutePath()
        );
    }

    /**
     * Normalizing removes '.' and '..' segments before the prefix check. 'sub/../a.toml' becomes
     * the folder's a.toml and passes, while '../other.toml' normalizes to the parent folder and is
     * rejected. Path.startsWith compares whole name elements, so a sibling folder such as
     * dynamocore2 does not count as inside.
     */
    private static Path resolveSafePath(String relativeFileName) {
        Path normalizedConfigDirectory = CONFIG_DIRECTORY.toAbsolutePath().normalize();
        Path resolvedPath = normalizedConfigDirectory
                .resolve(relativeFileName)
                .normalize();

        if (!resolvedPath.startsWith(normalizedConfigDirectory)) {
            throw new IllegalArgumentException(
                    "La ruta intenta salir de la carpeta de Dynamo Core."
            );
        }

        return resolvedPath;
    }

    /**
     * Rejects only null, blank and absolute names; '..' segments are not checked here.
     */
    private static void validateFileName(String relativeFileName) {
        if (relativeFileName == null || relativeFileName.isBlank()) {
            throw new IllegalArgumentException(
                    "El nombre del archivo no puede estar vacío."
            );
        }

        // Path.of can itself throw InvalidPathException for characters the file system refuses.
        Path relativePath = Path.of(relativeFileName);

        if (relativePath.isAbsolute()) {
            throw new IllegalArgumentException(
                    "La ruta debe ser relativa."
            );
        }
    }

    /**
     * An IOException is logged and not rethrown, so initialization carries on. The properties and
     * JSON saves create their parent folders themselves.
     */
    private static void createConfigDirectory() {
        try {
            Files.createDirectories(CONFIG_DIRECTORY);

            DynamoCore.LOGGER.info(
                    "Carpeta de configuración de Dynamo Core: {}",
                    CONFIG_DIRECTORY.toAbsolutePath()
            );
        } catch (IOException exception) {
            DynamoCore.LOGGER.error(
                    "No se pudo crear la carpeta de configuración.",
                    exception
            );
        }
    }
}
