/*
 * Controls the game's key bindings from a per-profile properties file and writes reports about
 * them. applyConfiguredKeybinds checks a module flag in engine.toml, loads the profile file and
 * matches each entry to a game key mapping by exact name. It then binds, unbinds or skips that
 * mapping, rebuilds the key lookup, saves the game options, writes a detected report and a missing
 * report, and logs shared keys. setKeyMapping changes one binding in the game options and in the
 * profile file. Most methods that read Minecraft options return false, null, an empty array or
 * nothing while those options are still null.
 */
package com.galvoto.core.client.keybind;

import com.galvoto.core.DynamoCore;
import com.galvoto.core.config.Configuration;
import com.galvoto.core.config.ConfigurationEngine;
import com.galvoto.core.config.TomlConfiguration;
import com.galvoto.core.config.profile.ProfileManager;
import com.mojang.blaze3d.platform.InputConstants;

import java.io.BufferedWriter;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;

public final class KeybindManager {

    /**
     * Profile file name. createProfileKeybindsIfMissing checks for it through ProfileManager but
     * writes it through ConfigurationEngine.openProfile.
     */
    private static final String KEYBINDS_FILE_NAME =
            "keybinds.properties";

    /**
     * Both report paths sit in the shared config directory rather than a profile folder and are
     * resolved once, when the class loads.
     */
    private static final Path DETECTED_KEYBINDS_FILE =
            ConfigurationEngine.getConfigDirectory().resolve(
                    "detected-keybinds.properties"
            );

    private static final Path MISSING_KEYBINDS_FILE =
            ConfigurationEngine.getConfigDirectory().resolve(
                    "missing-keybinds.properties"
            );

    private KeybindManager() {
    }

    /**
     * Only seeds the profile file and logs. Bindings are applied by reload or
     * applyConfiguredKeybinds.
     */
    public static void initialize() {
        DynamoCore.LOGGER.info(
                "Inicializando módulo de controles..."
        );

        createProfileKeybindsIfMissing();

        DynamoCore.LOGGER.info(
                "Perfil de controles activo: {}",
                ProfileManager.getActiveProfileName()
        );

        DynamoCore.LOGGER.info(
                "Archivo de controles activo: {}",
                getActiveKeybindsFile().toAbsolutePath()
        );

        DynamoCore.LOGGER.info(
                "Módulo de controles inicializado correctamente."
        );
    }

    public static void reload() {
        DynamoCore.LOGGER.info(
                "Recargando módulo de controles..."
        );

        // Seeding comes first, so a fresh profile already holds the default entries when they are
        // applied.
        createProfileKeybindsIfMissing();
        applyConfiguredKeybinds();

        DynamoCore.LOGGER.info(
                "Módulo de controles recargado."
        );
    }

    /**
     * Each call sorts a new copy, so callers can change the returned array without affecting the
     * game's own array.
     */
    public static KeyMapping[] getKeyMappings() {
        return getSortedKeyMappings();
    }

    public static int getKeyMappingCount() {
        return getSortedKeyMappings().length;
    }

    public static KeyMapping getKeyMapping(
            String controlName
    ) {
        return findKeyMapping(controlName);
    }

    /**
     * Returns false for a null argument or missing options. Otherwise it binds the key, saves the
     * game options, writes the entry to the profile file, logs conflicts and returns true.
     */
    public static boolean setKeyMapping(
            KeyMapping keyMapping,
            InputConstants.Key newKey
    ) {
        if (keyMapping == null || newKey == null) {
            return false;
        }

        Minecraft minecraft =
                Minecraft.getInstance();

        if (minecraft.options == null) {
            DynamoCore.LOGGER.error(
                    "No se pudo guardar el control porque las opciones no están disponibles."
            );

            return false;
        }

        keyMapping.setKey(newKey);

        // Rebuilds the key-to-mapping lookup. Without it, presses of the new key would not reach
        // this mapping.
        KeyMapping.resetMapping();

        minecraft.options.save();

        Configuration configuration =
                ConfigurationEngine.openProfile(
                        KEYBINDS_FILE_NAME
                );

        // Loading before set keeps the file's other entries when it is saved.
        configuration.load();

        // An unbound key is stored as "none", which isDisabledValue accepts, so it stays unbound
        // on the next apply. For example, disabling key.drop writes key.drop=none.
        String storedValue =
                newKey == InputConstants.UNKNOWN
                        ? "none"
                        : newKey.getName();

        configuration.set(
                keyMapping.getName(),
                storedValue
        );

        configuration.save();

        DynamoCore.LOGGER.info(
                "Control actualizado: {} = {}",
                keyMapping.getName(),
                storedValue
        );

        detectConflicts();

        return true;
    }

    public static boolean disableKeyMapping(
            KeyMapping keyMapping
    ) {
        return setKeyMapping(
                keyMapping,
                InputConstants.UNKNOWN
        );
    }

    /**
     * The profile file is read again on every call. When the module flag is off, nothing is
     * applied and no report is written.
     */
    public static void applyConfiguredKeybinds() {
        if (
                !isKeybindModuleEnabled()
        ) {
            DynamoCore.LOGGER.info(
                    "El módulo de controles está desactivado en engine.toml."
            );

            return;
        }

        Minecraft minecraft =
                Minecraft.getInstance();

        if (minecraft.options == null) {
            DynamoCore.LOGGER.warn(
                    "Las opciones de Minecraft todavía no están disponibles."
            );

            return;
        }

        Configuration configuration =
                ConfigurationEngine.openProfile(
                        KEYBINDS_FILE_NAME
                );

        configuration.load();

        if (
                configuration.isEmpty()
        ) {
            DynamoCore.LOGGER.warn(
                    "No hay controles configurados en el perfil activo."
            );
        } else {
            applyConfiguration(
                    configuration
            );
        }

        // Reports are written even for an empty profile. In that case the missing report lists
        // every mapping.
        exportDetectedKeybinds();
        exportMissingKeybinds(
                configuration
        );
        detectConflicts();

        DynamoCore.LOGGER.info(
                "Total de controles detectados: {}",
                getSortedKeyMappings().length
        );
    }

    /**
     * Writes three entries, inventory on R, drop unbound and jump on space, but only when the
     * profile file does not exist yet. An existing file is left alone, even if it is empty.
     */
    private static void createProfileKeybindsIfMissing() {
        Path keybindsFile =
                getActiveKeybindsFile();

        if (
                Files.exists(
                        keybindsFile
                )
        ) {
            return;
        }

        Configuration configuration =
                ConfigurationEngine.openProfile(
                        KEYBINDS_FILE_NAME
                );

        configuration.load();

        configuration.set(
                "key.inventory",
                "key.keyboard.r"
        );

        configuration.set(
                "key.drop",
                "none"
        );

        configuration.set(
                "key.jump",
                "key.keyboard.space"
        );

        configuration.save();

        DynamoCore.LOGGER.info(
                "Se creó el archivo de controles del perfil: {}",
                keybindsFile.toAbsolutePath()
        );
    }

    /**
     * Each entry falls into one of four counters: applied, disabled, not found or invalid. The
     * rebuild and save run once, after the loop.
     */
    private static void applyConfiguration(
            Configuration configuration
    ) {
        Minecraft minecraft =
                Minecraft.getInstance();

        if (minecraft.options == null) {
            return;
        }

        int appliedControls = 0;
        int disabledControls = 0;
        int missingControls = 0;
        int invalidKeys = 0;

        for (
                String controlName :
                configuration.keys()
        ) {
            String configuredKey =
                    configuration.get(
                            controlName
                    );

            // A blank value counts as invalid, not as disabled. To unbind a control, use one of
            // the isDisabledValue words.
            if (
                    configuredKey == null ||
                            configuredKey.isBlank()
            ) {
                DynamoCore.LOGGER.warn(
                        "El control {} no tiene una tecla configurada.",
                        controlName
                );

                invalidKeys++;

                continue;
            }

            // Trimming lets a value like " key.keyboard.r " still resolve.
            configuredKey =
                    configuredKey.trim();

            KeyMapping keyMapping =
                    findKeyMapping(
                            controlName
                    );

            // Names are matched exactly and case-sensitively, so an entry with a typo counts as
            // not found.
            if (keyMapping == null) {
                DynamoCore.LOGGER.warn(
                        "Control no encontrado: {}",
                        controlName
                );

                missingControls++;

                continue;
            }

            if (
                    isDisabledValue(
                            configuredKey
                    )
            ) {
                keyMapping.setKey(
                        InputConstants.UNKNOWN
                );

                DynamoCore.LOGGER.info(
                        "Control desactivado: {}",
                        controlName
                );

                disabledControls++;

                continue;
            }

            try {
                // Names the lookup cannot resolve throw IllegalArgumentException. Such an entry
                // counts as invalid, and the mapping keeps its previous key.
                InputConstants.Key key =
                        InputConstants.getKey(
                                configuredKey
                        );

                keyMapping.setKey(
                        key
                );

                DynamoCore.LOGGER.info(
                        "Control aplicado: {} = {}",
                        controlName,
                        configuredKey
                );

                appliedControls++;
            } catch (
                    IllegalArgumentException exception
            ) {
                DynamoCore.LOGGER.error(
                        "Tecla no válida para {}: {}",
                        controlName,
                        configuredKey
                );

                invalidKeys++;
            }
        }

        // A single rebuild after all setKey calls updates the lookup. Saving the options keeps the
        // bindings after a restart as well.
        KeyMapping.resetMapping();

        minecraft.options.save();

        DynamoCore.LOGGER.info(
                "Resultado del perfil {}: {} aplicados, {} desactivados, {} no encontrados y {} inválidos.",
                ProfileManager.getActiveProfileName(),
                appliedControls,
                disabledControls,
                missingControls,
                invalidKeys
        );
    }

    /**
     * Overwrites the whole report each time. It has a comment header, then one name=key line for
     * every mapping, in name order.
     */
    private static void exportDetectedKeybinds() {
        KeyMapping[] keyMappings =
                getSortedKeyMappings();

        try {
            Files.createDirectories(
                    ConfigurationEngine.getConfigDirectory()
            );

            try (
                    BufferedWriter writer =
                            Files.newBufferedWriter(
                                    DETECTED_KEYBINDS_FILE,
                                    StandardCharsets.UTF_8
                            )
            ) {
                writer.write(
                        "# Controles detectados automáticamente por Dynamo Core"
                );

                writer.newLine();
                writer.write(
                        "# Este archivo se regenera al entrar a un mundo"
                );

                writer.newLine();
                writer.write(
                        "# Copia solamente los controles que quieras imponer"
                );

                writer.newLine();
                writer.write(
                        "# Perfil activo: "
                                + ProfileManager.getActiveProfileName()
                );

                writer.newLine();
                writer.write(
                        "# Total detectado: "
                                + keyMappings.length
                );

                writer.newLine();
                writer.newLine();

                for (KeyMapping keyMapping : keyMappings) {
                    // An unbound mapping is written with UNKNOWN's name, which isDisabledValue
                    // accepts, so copying that line into the profile keeps the mapping unbound.
                    writer.write(
                            keyMapping.getName()
                                    + "="
                                    + keyMapping.getKey().getName()
                    );

                    writer.newLine();
                }
            }

            DynamoCore.LOGGER.info(
                    "Reporte de controles detectados generado: {}",
                    DETECTED_KEYBINDS_FILE.toAbsolutePath()
            );
        } catch (
                IOException exception
        ) {
            DynamoCore.LOGGER.error(
                    "No se pudo generar detected-keybinds.properties.",
                    exception
            );
        }
    }

    /**
     * Lists the mappings whose names are missing from the profile, with the key each mapping
     * currently holds.
     */
    private static void exportMissingKeybinds(
            Configuration configuredKeybinds
    ) {
        KeyMapping[] keyMappings =
                getSortedKeyMappings();

        List<KeyMapping> missingKeybinds =
                new ArrayList<>();

        for (
                KeyMapping keyMapping :
                keyMappings
        ) {
            // Only the presence of a name is checked. An entry with a blank or invalid value still
            // counts as configured.
            if (
                    !configuredKeybinds.contains(
                            keyMapping.getName()
                    )
            ) {
                missingKeybinds.add(
                        keyMapping
                );
            }
        }

        try {
            Files.createDirectories(
                    ConfigurationEngine.getConfigDirectory()
            );

            try (
                    BufferedWriter writer =
                            Files.newBufferedWriter(
                                    MISSING_KEYBINDS_FILE,
                                    StandardCharsets.UTF_8
                            )
            ) {
                writer.write(
                        "# Controles detectados que no están configurados en el perfil activo"
                );

                writer.newLine();
                writer.write(
                        "# Perfil activo: "
                                + ProfileManager.getActiveProfileName()
                );

                writer.newLine();
                writer.write(
                        "# Total sin configurar: "
                                + missingKeybinds.size()
                );

                writer.newLine();
                writer.newLine();

                for (
                        KeyMapping keyMapping :
                        missingKeybinds
                ) {
                    writer.write(
                            keyMapping.getName()
                                    + "="
                                    + keyMapping.getKey().getName()
                    );

                    writer.newLine();
                }
            }

            DynamoCore.LOGGER.info(
                    "Reporte de controles faltantes generado: {}",
                    MISSING_KEYBINDS_FILE.toAbsolutePath()
            );
        } catch (
                IOException exception
        ) {
            DynamoCore.LOGGER.error(
                    "No se pudo generar missing-keybinds.properties.",
                    exception
            );
        }
    }

    /**
     * Reads engine.toml on every call. A missing flag defaults to enabled. parseBoolean treats any
     * value other than a case-insensitive "true" as false, so a value such as "yes" turns the
     * module off.
     */
    private static boolean isKeybindModuleEnabled() {
        TomlConfiguration engineConfiguration =
                ConfigurationEngine.openToml(
                        "engine.toml"
                );

        engineConfiguration.load();

        return Boolean.parseBoolean(
                engineConfiguration.getOrDefault(
                        "modules.keybinds.enabled",
                        "true"
                )
        );
    }

    private static Path getActiveKeybindsFile() {
        return ProfileManager.resolveActiveProfileFile(
                KEYBINDS_FILE_NAME
        );
    }

    /**
     * Case-insensitive, so "NONE" or "Unbound" both unbind a control.
     */
    private static boolean isDisabledValue(
            String configuredKey
    ) {
        return configuredKey.equalsIgnoreCase(
                "none"
        )
                || configuredKey.equalsIgnoreCase(
                "disabled"
        )
                || configuredKey.equalsIgnoreCase(
                "unbound"
        )
                || configuredKey.equalsIgnoreCase(
                "key.keyboard.unknown"
        );
    }

    /**
     * Linear scan of the game's mappings that returns the first one with an exact name match. It
     * returns null when options are missing or no name matches, and callers treat null as an
     * unknown control.
     */
    private static KeyMapping findKeyMapping(
            String controlName
    ) {
        Minecraft minecraft =
                Minecraft.getInstance();

        if (minecraft.options == null) {
            return null;
        }

        for (
                KeyMapping keyMapping :
                minecraft.options.keyMappings
        ) {
            if (
                    keyMapping.getName().equals(
                            controlName
                    )
            ) {
                return keyMapping;
            }
        }

        return null;
    }

    /**
     * Counts every mapping on the same key, including this one, so a count above one means another
     * mapping shares the key. Unbound mappings never conflict.
     */
    public static boolean hasConflict(
            KeyMapping keyMapping
    ) {
        if (keyMapping == null) {
            return false;
        }

        Minecraft minecraft =
                Minecraft.getInstance();

        if (minecraft.options == null) {
            return false;
        }

        InputConstants.Key selectedKey =
                keyMapping.getKey();

        if (selectedKey == InputConstants.UNKNOWN) {
            return false;
        }

        int usageCount = 0;

        for (
                KeyMapping otherMapping :
                minecraft.options.keyMappings
        ) {
            if (
                    otherMapping.getKey().equals(
                            selectedKey
                    )
            ) {
                usageCount++;

                if (usageCount > 1) {
                    return true;
                }
            }
        }

        return false;
    }

    private static void detectConflicts() {
        Minecraft minecraft =
                Minecraft.getInstance();

        if (minecraft.options == null) {
            return;
        }

        // Groups mapping names by key name. Because it is a HashMap, the order of the conflict log
        // lines can vary between runs.
        Map<String, List<String>> keyUsage =
                new HashMap<>();

        for (
                KeyMapping keyMapping :
                minecraft.options.keyMappings
        ) {
            String keyName =
                    keyMapping.getKey()
                            .getName();

            // Unbound mappings share the UNKNOWN key and are skipped, so they are not reported as
            // conflicting with each other.
            if (
                    keyName.equals(
                            InputConstants.UNKNOWN.getName()
                    )
            ) {
                continue;
            }

            keyUsage.computeIfAbsent(
                    keyName,
                    ignored -> new ArrayList<>()
            ).add(
                    keyMapping.getName()
            );
        }

        int conflicts =
                0;

        for (
                var entry :
                keyUsage.entrySet()
        ) {
            // A key with one user is not a conflict. The total counts keys, not mappings: three
            // mappings on R add one.
            if (
                    entry.getValue().size()
                            <= 1
            ) {
                continue;
            }

            DynamoCore.LOGGER.warn(
                    "Conflicto en {}: {}",
                    entry.getKey(),
                    String.join(
                            ", ",
                            entry.getValue()
                    )
            );

            conflicts++;
        }

        if (conflicts == 0) {
            DynamoCore.LOGGER.info(
                    "No se detectaron conflictos de teclas."
            );
        } else {
            DynamoCore.LOGGER.warn(
                    "Total de teclas con conflictos: {}",
                    conflicts
            );
        }
    }

    private static KeyMapping[] getSortedKeyMappings() {
        Minecraft minecraft =
                Minecraft.getInstance();

        if (minecraft.options == null) {
            return new KeyMapping[0];
        }

        // Sorting a copy keeps the order of the game's own mappings array unchanged.
        KeyMapping[] keyMappings =
                Arrays.copyOf(
                        minecraft.options.keyMappings,
                        minecraft.options.keyMappings.length
                );

        Arrays.sort(
                keyMappings,
                Comparator.comparing(
                        KeyMapping::getName
                )
        );

        return keyMappings;
    }
}
