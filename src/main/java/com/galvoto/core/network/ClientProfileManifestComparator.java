/*
 * Compares a profile manifest received from the server against the files in the matching local
 * profile directory. compare parses the manifest JSON and checks the profile name. For each valid
 * entry it sorts the local file into missing, modified or matching, comparing size first and then
 * a SHA-256 hash. It then walks the directory to list extra files that have no entry. The result
 * is an immutable ComparisonResult that also carries the expected hash of every accepted path for
 * the later incremental download.
 */
package com.galvoto.core.network;

import com.galvoto.core.DynamoCore;
import com.galvoto.core.config.profile.ProfileManager;
import com.galvoto.core.network.manifest.ProfileManifest;
import com.galvoto.core.network.payload.ProfileManifestPayload;
import com.google.gson.Gson;
import com.google.gson.JsonParseException;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Stream;

/**
 * Compara el manifiesto del servidor contra el directorio del perfil local.
 * La comparación se hace por tamaño seguido de verificación SHA-256.
 */
public final class ClientProfileManifestComparator {
    /**
     * A single Gson instance is shared by every compare call.
     */
    private static final Gson GSON = new Gson();

    private ClientProfileManifestComparator() {
    }

    /**
     * Returns a failure result instead of throwing when the payload reports failure, the JSON does
     * not parse, or the profile name is absent or has characters outside letters, digits,
     * underscore and hyphen.
     */
    public static ComparisonResult compare(ProfileManifestPayload payload) {
        if (!payload.successful()) {
            return ComparisonResult.failure(payload.message());
        }
        ProfileManifest manifest;
        try {
            manifest = GSON.fromJson(payload.manifestJson(), ProfileManifest.class);
        } catch (JsonParseException exception) {
            return ComparisonResult.failure("El manifiesto recibido no es válido.");
        }
        // The name check runs before the name is used to build a directory path, so a name such as
        // "../x" never reaches ProfileManager.
        if (manifest == null || manifest.profileName() == null || !manifest.profileName().matches("[A-Za-z0-9_-]+")) {
            return ComparisonResult.failure("El manifiesto no contiene un perfil válido.");
        }
        // Making the directory absolute and normalized gives the later startsWith containment
        // checks and relativize calls a single canonical base.
        Path profileDirectory = ProfileManager.getProfileDirectory(manifest.profileName()).toAbsolutePath().normalize();
        List<String> missing = new ArrayList<>();
        List<String> modified = new ArrayList<>();
        List<String> matching = new ArrayList<>();
        List<String> extra = new ArrayList<>();
        // serverPaths lets the directory walk spot extra files. expectedHashes is ordered by
        // manifest order, and a duplicate path keeps the last hash seen.
        Set<String> serverPaths = new HashSet<>();
        Map<String, String> expectedHashes = new LinkedHashMap<>();

        for (ProfileManifest.Entry entry : manifest.files()) {
            // An entry is skipped silently when it is null, its path fails the string checks, or
            // its hash is not exactly 64 hex characters.
            if (entry == null || !isSafeRelativePath(entry.relativePath()) || entry.sha256() == null || !entry.sha256().matches("[a-fA-F0-9]{64}")) {
                continue;
            }
            // Paths are recorded before the containment check. An entry rejected just below still
            // counts as a known server path, but it is never classified.
            serverPaths.add(entry.relativePath());
            expectedHashes.put(entry.relativePath(), entry.sha256());
            Path localProfileTarget = profileDirectory.resolve(entry.relativePath()).normalize();
            // After normalize, this catches paths the string checks let through. For example,
            // "a/.." resolves to the root itself, which passes here and is then reported missing
            // because it is not a regular file.
            if (!localProfileTarget.startsWith(profileDirectory)) {
                continue;
            }
            // A directory at the expected path counts as missing, not modified.
            if (Files.notExists(localProfileTarget) || !Files.isRegularFile(localProfileTarget)) {
                missing.add(entry.relativePath());
                continue;
            }
            try {
                // A size mismatch marks the file modified without reading it, so hashing only
                // happens when the sizes are equal.
                if (Files.size(localProfileTarget) != entry.size()) {
                    modified.add(entry.relativePath());
                    continue;
                }
                // The local hash is lowercase hex, so the case-insensitive compare also accepts
                // uppercase hashes in the manifest.
                if (sha256(localProfileTarget).equalsIgnoreCase(entry.sha256())) {
                    matching.add(entry.relativePath());
                } else {
                    modified.add(entry.relativePath());
                }
            } catch (IOException exception) {
                DynamoCore.LOGGER.warn("No se pudo comparar {}.", localProfileTarget, exception);
                // An unreadable file is reported as modified so that the later sync replaces it.
                modified.add(entry.relativePath());
            }
        }

        // If the profile directory does not exist, no extras are listed and every entry has
        // already been marked missing.
        if (Files.exists(profileDirectory)) {
            try (Stream<Path> stream = Files.walk(profileDirectory)) {
                for (Path path : stream.filter(Files::isRegularFile).toList()) {
                    // Backslashes are turned into slashes so that Windows-style relative paths
                    // match the forward-slash paths used as manifest keys.
                    String relative = profileDirectory.relativize(path).toString().replace('\\', '/');
                    if (!serverPaths.contains(relative)) {
                        extra.add(relative);
                    }
                }
            } catch (IOException exception) {
                // A walk failure only drops the extra list. The result is still returned as a
                // success.
                DynamoCore.LOGGER.warn("No se pudieron detectar archivos adicionales.", exception);
            }
        }

        return ComparisonResult.success(
                manifest.profileName(),
                manifest.files().size(),
                matching,
                missing,
                modified,
                extra,
                expectedHashes
        );
    }

    /**
     * This is a string-level filter. It rejects null, blank, leading "/", any "../" or "..\\"
     * segment, and anything longer than 512 characters.
     */
    private static boolean isSafeRelativePath(String relativePath) {
        return relativePath != null
                && !relativePath.isBlank()
                && !relativePath.startsWith("/")
                && !relativePath.contains("../")
                && !relativePath.contains("..\\")
                && relativePath.length() <= 512;
    }

    /**
     * Streams the file through the digest in 8 KiB blocks, so large files are never loaded whole.
     * It returns lowercase hex. A missing SHA-256 provider becomes an unchecked exception.
     */
    private static String sha256(Path path) throws IOException {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            try (InputStream inputStream = Files.newInputStream(path)) {
                byte[] buffer = new byte[8192];
                int read;
                while ((read = inputStream.read(buffer)) != -1) {
                    digest.update(buffer, 0, read);
                }
            }
            return HexFormat.of().formatHex(digest.digest());
        } catch (NoSuchAlgorithmException exception) {
            throw new IllegalStateException("SHA-256 no está disponible.", exception);
        }
    }

    public record ComparisonResult(boolean successful, String message, String profileName, int serverFileCount,
                                   List<String> matchingFiles, List<String> missingFiles,
                                   List<String> modifiedFiles, List<String> extraFiles,
                                   Map<String, String> expectedHashes) {
        /**
         * Null collections become empty, and non-null ones are copied into immutable collections.
         * Null elements or keys would make copyOf throw.
         */
        public ComparisonResult {
            matchingFiles = matchingFiles == null ? List.of() : List.copyOf(matchingFiles);
            missingFiles = missingFiles == null ? List.of() : List.copyOf(missingFiles);
            modifiedFiles = modifiedFiles == null ? List.of() : List.copyOf(modifiedFiles);
            extraFiles = extraFiles == null ? List.of() : List.copyOf(extraFiles);
            expectedHashes = expectedHashes == null ? Map.of() : Map.copyOf(expectedHashes);
        }

        public static ComparisonResult success(String profileName, int fileCount, List<String> matching,
                                                List<String> missing, List<String> modified,
                                                List<String> extra, Map<String, String> hashes) {
            return new ComparisonResult(true, "Comparación completada.", profileName, fileCount,
                    matching, missing, modified, extra, hashes);
        }

        /**
         * A failure carries an empty profile name, zero counts and empty collections, so callers
         * can read any field without null checks.
         */
        public static ComparisonResult failure(String message) {
            return new ComparisonResult(false, message, "", 0, List.of(), List.of(), List.of(), List.of(), Map.of());
        }

        /**
         * Extra files are not counted. With 0 missing, 0 modified and 3 extra files, the count is
         * 0 and isUpToDate is true.
         */
        public int differentFileCount() {
            return this.missingFiles.size() + this.modifiedFiles.size();
        }

        public boolean isUpToDate() {
            return this.successful && this.differentFileCount() == 0;
        }
    }
}
