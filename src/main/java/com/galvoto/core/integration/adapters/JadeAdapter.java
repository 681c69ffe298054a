/*
 * Declares one TOML configuration file for a mod through the file-based adapter base class. Its
 * load, save and reset methods only print messages and resolved paths, and none of them reads or
 * writes file contents.
 */
package com.galvoto.core.integration.adapters;

import com.galvoto.core.integration.AbstractFileModAdapter;

import java.util.List;

public final class JadeAdapter extends AbstractFileModAdapter {

    public static final String MOD_ID = "jade";

    @Override
    public String getId() {
        return MOD_ID;
    }

    @Override
    public String getDisplayName() {
        return "Jade";
    }

    @Override
    public List<String> getConfigurationFiles() {
        return List.of("jade-client.toml");
    }

    @Override
    public void load() {
        // Prints a line only for listed files that already exist. Save prints every listed file
        // whether it exists or not.
        for (String config : getConfigurationFiles()) {
            if (configurationExists(config)) {
                System.out.println("[Dynamo] Leyendo " + resolveConfigurationFile(config));
            }
        }
    }

    @Override
    public void save() {
        for (String config : getConfigurationFiles()) {
            System.out.println("[Dynamo] Guardando " + resolveConfigurationFile(config));
        }
    }

    @Override
    public void reset() {
        System.out.println("[Dynamo] Reset Jade");
    }
}
