/*
 * Copies profiles bundled as classpath resources into the profile directories given by
 * ProfileManager. Each name in BUILT_IN_PROFILES has a manifest.txt listing files relative to its
 * resource folder. installBuiltInProfile reads that manifest and copies each listed file through
 * copyResourceFile, which rejects paths that lead outside the target directory. An IOException
 * stops that profile, and deleteIncompleteProfile removes what was written so that a later call
 * can retry. An existing profile directory is never touched, so user edits to an installed profile
 * persist.
 */
package com.galvoto.core.config.profile;

import com.galvoto.core.DynamoCore;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.List;
import java.util.stream.Stream;

public final class BuiltInProfileManager {

    private static final String RESOURCE_ROOT = "/dynamocore/builtin_profiles/";
    private static final List<String> BUILT_IN_PROFILES = List.of(
            "phoke"
    );

    private static final String MANIFEST_FILE = "manifest.txt";

    private BuiltInProfileManager() {
    }

    public static void installBuiltInProfiles() {
        DynamoCore.LOGGER.info("Comprobando perfiles incluidos con Dynamo Core...");

        for (String profileName : BUILT_IN_PROFILES) {
            installBuiltInProfile(profileName);
        }
    }

    private static void installBuiltInProfile(String profileName) {
        Path targetDirectory = ProfileManager.getProfileDirectory(profileName);

        // The directory existing is enough to count as installed, even if it is empty.
        if (Files.isDirectory(targetDirectory)) {
            DynamoCore.LOGGER.info("El perfil incorporado {} ya existe. No se sobrescribirá.", profileName);
            return;
        }

        String manifestResource = RESOURCE_ROOT + profileName + "/" + MANIFEST_FILE;

        try (InputStream manifestStream = BuiltInProfileManager.class.getResourceAsStream(manifestResource)) {
            if (manifestStream == null) {
                DynamoCore.LOGGER.warn(
                        "No se encontró el manifiesto del perfil incorporado {}: {}",
                        profileName,
                        manifestResource
                );
                return;
            }

            // Created only once the manifest is found, so a missing manifest leaves nothing to
            // clean up.
            Files.createDirectories(targetDirectory);

            try (BufferedReader reader = new BufferedReader(new InputStreamReader(manifestStream, StandardCharsets.UTF_8))) {
                for (String line : reader.lines().toList()) {
                    String relativeFile = line.trim();

                    // Blank lines and lines starting with '#' are skipped; any other line, such as
                    // "config/settings.toml", names one file to copy.
                    if (relativeFile.isEmpty() || relativeFile.startsWith("#")) {
                        continue;
                    }

                    copyResourceFile(profileName, relativeFile, targetDirectory);
                }
            }

            DynamoCore.LOGGER.info("Perfil incorporado instalado: {}", profileName);
        } catch (IOException exception) {
            DynamoCore.LOGGER.error("No se pudo instalar el perfil incorporado {}.", profileName, exception);
            // Runs for manifest read errors and for copy errors alike, so a profile is either
            // complete or removed, unless the deletion itself fails.
            deleteIncompleteProfile(targetDirectory);
        }
    }

    private static void copyResourceFile(String profileName, String relativeFile, Path targetDirectory) throws IOException {
        // Normalising first turns "a/../../x" into "../x", which is rejected here; the prefix
        // check below also catches anything that still resolves outside the profile.
        Path relativePath = Path.of(relativeFile).normalize();

        if (relativePath.isAbsolute() || relativePath.startsWith("..")) {
            throw new IOException("Ruta no válida en el manifiesto de " + profileName + ": " + relativeFile);
        }

        Path normalizedTargetDirectory = targetDirectory.toAbsolutePath().normalize();
        Path targetFile = normalizedTargetDirectory.resolve(relativePath).normalize();

        if (!targetFile.startsWith(normalizedTargetDirectory)) {
            throw new IOException("La ruta intenta salir del perfil: " + relativeFile);
        }

        // Built from the original text with backslashes turned into '/', since classpath resource
        // names use '/'.
        String resourcePath = RESOURCE_ROOT + profileName + "/" + relativeFile.replace('\\', '/');

        try (InputStream inputStream = BuiltInProfileManager.class.getResourceAsStream(resourcePath)) {
            if (inputStream == null) {
                throw new IOException("No se encontró el recurso: " + resourcePath);
            }

            Path parent = targetFile.getParent();

            if (parent != null) {
                Files.createDirectories(parent);
            }

            // REPLACE_EXISTING lets a file listed twice in the manifest be copied again instead of
            // failing.
            Files.copy(inputStream, targetFile, StandardCopyOption.REPLACE_EXISTING);
        }
    }

    private static void deleteIncompleteProfile(Path profileDirectory) {
        if (Files.notExists(profileDirectory)) {
            return;
        }

        try (Stream<Path> stream = Files.walk(profileDirectory)) {
            // Sorted deepest first by path length, so files and subdirectories are deleted before
            // their parents, because a non-empty directory cannot be deleted.
            for (Path path : stream.sorted((first, second) -> second.getNameCount() - first.getNameCount()).toList()) {
                Files.deleteIfExists(path);
            }
        } catch (IOException exception) {
            DynamoCore.LOGGER.warn("No se pudo limpiar el perfil incompleto: {}", profileDirectory, exception);
        }
    }
}
