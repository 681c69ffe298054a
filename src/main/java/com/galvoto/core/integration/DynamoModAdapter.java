package com.galvoto.core.integration;

import java.nio.file.Path;
import java.util.List;

/**
 * Contrato para integrar un mod dentro de Dynamo Core.
 */
public interface DynamoModAdapter {
    /**
     * Mod id used for the loaded check and registry lookups.
     */
    String getId();

    String getDisplayName();

    boolean isInstalled();

    /**
     * File names relative to the config folder.
     */
    List<String> getConfigurationFiles();

    Path resolveConfigurationFile(String fileName);

    void load();

    void save();

    void reload();

    void reset();

    List<?> getOptions();
}
