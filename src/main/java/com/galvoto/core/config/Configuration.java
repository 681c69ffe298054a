package com.galvoto.core.config;

import java.nio.file.Path;
import java.util.Set;

/**
 * Contrato comun de todas las configuraciones de Dynamo Core.
 */
public interface Configuration {

    /**
     * Implementations keep their data in memory; only load and save touch the file.
     */
    void load();

    /**
     * Writes the in-memory state back to getFilePath().
     */
    void save();

    String get(String key);

    String getOrDefault(String key, String defaultValue);

    void set(String key, String value);

    boolean contains(String key);

    void remove(String key);

    Set<String> keys();

    boolean isEmpty();

    Path getFilePath();
}
