/*
 * Builds a JSON manifest of one server profile, listing for each regular file under the profile
 * root its '/'-separated relative path, byte size and SHA-256. createManifest validates the name,
 * confirms the profile exists, walks and sorts the files, caps their count, hashes each file,
 * serializes with Gson and checks the UTF-8 size of the JSON. Rejections and I/O errors return
 * payloads from failure rather than throwing.
 */
package com.galvoto.core.network;

import com.galvoto.core.DynamoCore;
import com.galvoto.core.config.profile.ProfileManager;
import com.galvoto.core.network.manifest.ProfileManifest;
import com.galvoto.core.network.payload.ProfileManifestPayload;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HexFormat;
import java.util.List;
import java.util.stream.Stream;

/**
 * Genera el manifiesto de un perfil del servidor.
 *
 * Enumera solo los archivos regulares bajo la raíz de ese perfil usando una
 * ruta relativa normalizada (siempre con '/'), junto con su tamaño y SHA-256.
 */
public final class ServerProfileManifestService {
    /**
     * Cap on the regular files listed; 4097 files fail before any file is hashed.
     */
    private static final int MAX_FILES = 4096;
    private static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();

    private ServerProfileManifestService() {
    }

    public static ProfileManifestPayload createManifest(String profileName) {
        if (!isValidProfileName(profileName)) {
            return failure(profileName, "Nombre de perfil no válido.");
        }

        if (!ProfileManager.profileExists(profileName)) {
            return failure(profileName, "El perfil no existe en el servidor.");
        }

        Path profileDirectory = ProfileManager.getProfileDirectory(profileName)
                .toAbsolutePath()
                .normalize();

        List<ProfileManifest.Entry> entries = new ArrayList<>();

        try (Stream<Path> stream = Files.walk(profileDirectory)) {
            // Sorting by path string fixes the order that Files.walk leaves unspecified, so the
            // same tree always yields entries in the same order.
            List<Path> files = stream
                    .filter(Files::isRegularFile)
                    .sorted(Comparator.comparing(Path::toString))
                    .toList();

            // There is no emptiness check here: a profile with no regular files yields a manifest
            // with zero entries.
            if (files.size() > MAX_FILES) {
                return failure(profileName, "El perfil contiene demasiados archivos.");
            }

            for (Path file : files) {
                Path normalizedFile = file.toAbsolutePath().normalize();

                if (!normalizedFile.startsWith(profileDirectory)) {
                    continue;
                }

                String relativePath = profileDirectory.relativize(normalizedFile)
                        .toString()
                        .replace('\\', '/');

                if (!isSafeRelativePath(relativePath)) {
                    continue;
                }

                // The size comes from file attributes, while sha256 reads the whole file.
                entries.add(new ProfileManifest.Entry(
                        relativePath,
                        Files.size(normalizedFile),
                        sha256(normalizedFile)
                ));
            }

            ProfileManifest manifest = new ProfileManifest(profileName, entries);
            String json = GSON.toJson(manifest);

            // The limit is measured in UTF-8 bytes, not characters, because non-ASCII path
            // characters take several bytes.
            if (json.getBytes(StandardCharsets.UTF_8).length > ProfileManifestPayload.MAX_MANIFEST_BYTES) {
                return failure(profileName, "El manifiesto supera el límite permitido.");
            }

            DynamoCore.LOGGER.info(
                    "Manifiesto creado: {} ({} archivos)",
                    profileName,
                    entries.size()
            );

            return new ProfileManifestPayload(
                    profileName,
                    true,
                    "Manifiesto generado correctamente.",
                    json
            );
        } catch (IOException | UncheckedIOException exception) {
            DynamoCore.LOGGER.error(
                    "No se pudo crear el manifiesto del perfil {}.",
                    profileName,
                    exception
            );

            return failure(profileName, "No se pudo generar el manifiesto.");
        }
    }

    /**
     * Failure payloads carry success false and an empty JSON string; a null name becomes an empty
     * string.
     */
    private static ProfileManifestPayload failure(String profileName, String message) {
        return new ProfileManifestPayload(profileName == null ? "" : profileName, false, message, "");
    }

    private static boolean isValidProfileName(String profileName) {
        return profileName != null && profileName.matches("[A-Za-z0-9_-]+");
    }

    /**
     * Defensa en profundidad: aunque la ruta relativa nace de walk, se rechaza
     * cualquier cosa absoluta o con componentes que puedan escaparse de la raíz
     * del perfil.
     */
    private static boolean isSafeRelativePath(String relativePath) {
        // For example a/b.json passes, while an empty string, /etc/x and ../x are rejected.
        return relativePath != null
                && !relativePath.isBlank()
                && !relativePath.startsWith("/")
                && !relativePath.contains("../")
                && !relativePath.contains("..\\");
    }

    /**
     * Streams the file through an 8 KiB buffer so large files are never held in memory whole; only
     * the read count is passed to update because the last read is usually short, e.g. a 10000-byte
     * file gives reads of 8192 and 1808.
     */
    private static String sha256(Path file) throws IOException {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");

            try (InputStream input = Files.newInputStream(file)) {
                byte[] buffer = new byte[8192];
                int read;

                while ((read = input.read(buffer)) != -1) {
                    digest.update(buffer, 0, read);
                }
            }

            return HexFormat.of().formatHex(digest.digest());
        } catch (NoSuchAlgorithmException exception) {
            throw new IllegalStateException("SHA-256 no está disponible.", exception);
        }
    }
}
