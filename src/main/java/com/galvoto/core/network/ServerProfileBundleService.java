/*
 * Packs one server profile directory into an in-memory ZIP and returns it with its SHA-256 in a
 * ProfileBundlePayload. createBundle validates the name, confirms the profile exists, collects
 * regular files by walking the directory, caps their count, zips each one under its root-relative
 * path, enforces the compressed size limit and hashes the result. Rejections and I/O errors become
 * payloads from failure instead of exceptions.
 */
package com.galvoto.core.network;

import com.galvoto.core.DynamoCore;
import com.galvoto.core.config.profile.ProfileManager;
import com.galvoto.core.network.payload.ProfileBundlePayload;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HexFormat;
import java.util.List;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Empaqueta un perfil del servidor en un ZIP, junto con su SHA-256, para
 * enviarlo al cliente.
 */
public final class ServerProfileBundleService {
    /**
     * Cap on the regular files found by the walk; a profile with 513 files is rejected before any
     * file is read.
     */
    private static final int MAX_FILES = 512;

    private ServerProfileBundleService() {
    }

    public static ProfileBundlePayload createBundle(String profileName) {
        if (!isValidProfileName(profileName)) {
            return failure(profileName, "Nombre de perfil no válido.");
        }

        if (!ProfileManager.profileExists(profileName)) {
            return failure(profileName, "El perfil solicitado no existe en el servidor.");
        }

        Path profileDirectory = ProfileManager.getProfileDirectory(profileName)
                .toAbsolutePath()
                .normalize();

        try {
            List<Path> files;

            // Files.walk holds directory handles until the stream closes, so the walk is collected
            // inside try-with-resources; errors met during the walk surface as
            // UncheckedIOException, which is why the catch lists both types.
            try (Stream<Path> stream = Files.walk(profileDirectory)) {
                files = stream
                        .filter(Files::isRegularFile)
                        .toList();
            }

            // The walk yields the root directory too, but the regular-file filter drops it, so a
            // profile holding only directories fails here.
            if (files.isEmpty()) {
                return failure(profileName, "El perfil del servidor está vacío.");
            }

            if (files.size() > MAX_FILES) {
                return failure(profileName, "El perfil contiene demasiados archivos.");
            }

            ByteArrayOutputStream byteOutput = new ByteArrayOutputStream();

            try (ZipOutputStream zipOutput = new ZipOutputStream(byteOutput)) {
                for (Path file : files) {
                    Path normalizedFile = file.toAbsolutePath().normalize();

                    if (!normalizedFile.startsWith(profileDirectory)) {
                        continue;
                    }

                    // ZIP entry names use '/', so a Windows relative path config\a.json becomes
                    // config/a.json.
                    String entryName = profileDirectory.relativize(normalizedFile)
                            .toString()
                            .replace('\\', '/');

                    // Blank, absolute or climbing names are skipped silently rather than failing
                    // the whole bundle.
                    if (entryName.isBlank()
                            || entryName.startsWith("/")
                            || entryName.contains("../")) {
                        continue;
                    }

                    ZipEntry entry = new ZipEntry(entryName);

                    // Each entry must be opened, filled and closed before the next putNextEntry;
                    // Files.copy streams the file into the current entry without closing
                    // zipOutput.
                    zipOutput.putNextEntry(entry);
                    Files.copy(normalizedFile, zipOutput);
                    zipOutput.closeEntry();

                    // Checked after each entry so packing stops early once the compressed output
                    // passes MAX_COMPRESSED_BYTES (900 KiB). The limit is tested only after
                    // an entry is written, so the last entry can go over it before being caught.
                    if (byteOutput.size() > ProfileBundlePayload.MAX_COMPRESSED_BYTES) {
                        return failure(
                                profileName,
                                "El perfil supera el límite de esta fase "
                                        + "(900 KiB comprimidos)."
                        );
                    }
                }
            }

            byte[] data = byteOutput.toByteArray();

            // Closing the ZipOutputStream at the end of its try block writes the central
            // directory, so the finished array can exceed the limit even when the last in-loop
            // check passed.
            if (data.length > ProfileBundlePayload.MAX_COMPRESSED_BYTES) {
                return failure(
                        profileName,
                        "El perfil supera el límite de esta fase "
                                + "(900 KiB comprimidos)."
                );
            }

            // The hash covers the compressed bytes, so the receiver can verify the archive as a
            // whole.
            String hash = sha256(data);

            DynamoCore.LOGGER.info(
                    "Perfil empaquetado para transferencia: {} ({} archivos, {} bytes)",
                    profileName,
                    files.size(),
                    data.length
            );

            return new ProfileBundlePayload(
                    profileName,
                    true,
                    "Perfil recibido desde el servidor.",
                    data,
                    hash,
                    files.size()
            );

        } catch (IOException | UncheckedIOException exception) {
            DynamoCore.LOGGER.error(
                    "No se pudo empaquetar el perfil {}.",
                    profileName,
                    exception
            );

            return failure(
                    profileName,
                    "No se pudo preparar el perfil en el servidor."
            );
        }
    }

    /**
     * Failure payloads report success false, no data, an empty hash and a count of zero; a null
     * name becomes an empty string.
     */
    private static ProfileBundlePayload failure(String profileName, String message) {
        return new ProfileBundlePayload(
                profileName == null ? "" : profileName,
                false,
                message,
                new byte[0],
                "",
                0
        );
    }

    /**
     * Accepts one or more ASCII letters, digits, underscores or hyphens: my-profile_2 passes,
     * while empty names, spaces, dots and slashes are refused before any path is built.
     */
    private static boolean isValidProfileName(String profileName) {
        return profileName != null && profileName.matches("[A-Za-z0-9_-]+");
    }

    private static String sha256(byte[] data) {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            return HexFormat.of().formatHex(digest.digest(data));
        } catch (NoSuchAlgorithmException exception) {
            throw new IllegalStateException("SHA-256 no está disponible.", exception);
        }
    }
}
