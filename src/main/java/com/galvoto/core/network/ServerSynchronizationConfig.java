/*
 * Holds the server's synchronization switch and required profile name in static fields, backed by
 * a properties file under the loader's config directory. load reads the file if present, falls
 * back to defaults for missing keys, sanitizes the profile name and then calls save, so the file
 * is rewritten with normalized values on every load.
 */
package com.galvoto.core.network;

import com.galvoto.core.DynamoCore;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;

import net.neoforged.fml.loading.FMLPaths;

/**
 * Configuración del servidor que indica si la sincronización está activa y
 * qué perfil se exige al cliente.
 */
public final class ServerSynchronizationConfig {
    private static final Path CONFIG_FILE = FMLPaths.CONFIGDIR.get()
            .resolve("dynamocore")
            .resolve("server-synchronization.properties");

    /**
     * Defaults in effect until load runs.
     */
    private static boolean synchronizationEnabled = true;
    private static String requiredProfile = "default";

    private ServerSynchronizationConfig() {
    }

    public static void load() {
        Properties properties = new Properties();

        if (Files.exists(CONFIG_FILE)) {
            try (InputStream input = Files.newInputStream(CONFIG_FILE)) {
                properties.load(input);
            } catch (IOException exception) {
                DynamoCore.LOGGER.error(
                        "No se pudo leer la configuración de sincronización del servidor.",
                        exception
                );
            }
        }

        // Only "true", in any letter case, enables it; a value such as yes or 1 disables
        // synchronization.
        synchronizationEnabled = Boolean.parseBoolean(
                properties.getProperty("synchronizationEnabled", "true")
        );

        requiredProfile = sanitizeProfileName(
                properties.getProperty("requiredProfile", "default")
        );

        save();
    }

    public static void save() {
        Properties properties = new Properties();

        properties.setProperty(
                "synchronizationEnabled",
                Boolean.toString(synchronizationEnabled)
        );
        properties.setProperty("requiredProfile", requiredProfile);

        try {
            // Creates the dynamocore folder on the first save; write errors are only logged, and
            // the in-memory values stay as they are.
            Path parent = CONFIG_FILE.getParent();

            if (parent != null) {
                Files.createDirectories(parent);
            }

            try (OutputStream output = Files.newOutputStream(CONFIG_FILE)) {
                properties.store(
                        output,
                        "Sincronización del servidor de Dynamo Core"
                );
            }
        } catch (IOException exception) {
            DynamoCore.LOGGER.error(
                    "No se pudo guardar la configuración de sincronización del servidor.",
                    exception
            );
        }
    }

    public static boolean isSynchronizationEnabled() {
        return synchronizationEnabled;
    }

    public static String getRequiredProfile() {
        return requiredProfile;
    }

    /**
     * Trims, then replaces each character outside letters, digits, underscore and hyphen with '_':
     * " my profile! " becomes my_profile_. Null or blank input falls back to default.
     */
    private static String sanitizeProfileName(String value) {
        if (value == null || value.isBlank()) {
            return "default";
        }

        String sanitized = value.trim()
                .replaceAll("[^A-Za-z0-9_-]", "_");

        return sanitized.isBlank() ? "default" : sanitized;
    }
}
