/*
 * Wraps a java.util.Properties table for one file. Keys are flat and used as written, dots
 * included, unlike the nested JSON variant. load() clears the table and fills it from the file as
 * UTF-8. save() writes the whole table back. The accessors work only on the in-memory table
 * between those two calls.
 */
package com.galvoto.core.config;

import com.galvoto.core.DynamoCore;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;
import java.util.Properties;
import java.util.Set;

/**
 * Lector y escritor de archivos .properties.
 */
public final class PropertyConfiguration implements Configuration {

    private final Path filePath;
    /**
     * The one table that load fills and save writes; changes stay in memory until save is called.
     */
    private final Properties properties = new Properties();

    public PropertyConfiguration(Path filePath) {
        this.filePath = filePath;
    }

    @Override
    public void load() {
        // Cleared first, so reloading a missing file leaves the table empty rather than holding
        // old entries.
        properties.clear();

        if (Files.notExists(filePath)) {
            DynamoCore.LOGGER.info(
                    "El archivo todavía no existe: {}",
                    filePath.toAbsolutePath()
            );

            return;
        }

        // Reading through a UTF-8 reader rather than a byte stream lets non-ASCII text appear
        // directly in the file instead of only as escapes.
        try (BufferedReader reader = Files.newBufferedReader(
                filePath,
                StandardCharsets.UTF_8
        )) {
            properties.load(reader);

            DynamoCore.LOGGER.info(
                    "Configuración cargada: {}",
                    filePath.toAbsolutePath()
            );
        } catch (IOException exception) {
            DynamoCore.LOGGER.error(
                    "No se pudo leer la configuración: {}",
                    filePath.toAbsolutePath(),
                    exception
            );
        }
    }

    @Override
    public void save() {
        try {
            Path parent = filePath.getParent();

            if (parent != null) {
                Files.createDirectories(parent);
            }

            try (BufferedWriter writer = Files.newBufferedWriter(
                    filePath,
                    StandardCharsets.UTF_8
            )) {
                // store writes the header as a comment line and escapes characters such as '=' and
                // ':' in keys so that load can read them back.
                properties.store(
                        writer,
                        "Configuracion generada por Dynamo Core"
                );
            }

            DynamoCore.LOGGER.info(
                    "Configuración guardada: {}",
                    filePath.toAbsolutePath()
            );
        } catch (IOException exception) {
            // Failures are logged and not rethrown, as with load.
            DynamoCore.LOGGER.error(
                    "No se pudo guardar la configuración: {}",
                    filePath.toAbsolutePath(),
                    exception
            );
        }
    }

    @Override
    public String get(String key) {
        return properties.getProperty(key);
    }

    @Override
    public String getOrDefault(String key, String defaultValue) {
        // Unlike the JSON variant, the default is used only when the key is absent; any stored
        // value, even an empty one, is returned.
        return properties.getProperty(key, defaultValue);
    }

    /**
     * Blank keys and null values are refused, but an empty string value is accepted.
     */
    @Override
    public void set(String key, String value) {
        if (key == null || key.isBlank()) {
            throw new IllegalArgumentException(
                    "La clave no puede estar vacía."
            );
        }

        if (value == null) {
            throw new IllegalArgumentException(
                    "El valor no puede ser null."
            );
        }

        properties.setProperty(key, value);
    }

    @Override
    public boolean contains(String key) {
        return properties.containsKey(key);
    }

    /**
     * Removing an absent key has no effect.
     */
    @Override
    public void remove(String key) {
        properties.remove(key);
    }

    /**
     * stringPropertyNames lists only entries whose key and value are both strings, which covers
     * every entry that set or load can create.
     */
    @Override
    public Set<String> keys() {
        return Collections.unmodifiableSet(
                properties.stringPropertyNames()
        );
    }

    @Override
    public boolean isEmpty() {
        return properties.isEmpty();
    }

    @Override
    public Path getFilePath() {
        return filePath;
    }
}
