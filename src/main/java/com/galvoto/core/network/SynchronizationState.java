/*
 * Keeps the client's view of synchronization with the server as static fields: server hello data
 * with the derived version and profile matches, the automatic apply outcome, full-bundle download
 * progress, manifest comparison counts and file lists, and incremental per-file progress. Setters
 * replace null or blank text with fallback messages, null statuses with IDLE and negative numbers
 * with zero, so the stored fields are never null. receiveServerHello and setAutomaticApplyResult
 * recompute the derived flags, and reset restores every field except clientVersion.
 */
package com.galvoto.core.network;

import com.galvoto.core.config.profile.ProfileManager;

import java.util.List;

/**
 * Estado en memoria del cliente sobre la sincronización con el servidor.
 *
 * Mantiene versión/perfil requeridos por el servidor, el perfil local activo,
 * si hubo aplicación automática, el estado de descarga por bundle completo,
 * el manifiesto con sus diferencias clasificadas del último diff realizado y
 * el progreso de la sincronización incremental por archivo.
 */
public final class SynchronizationState {
    /**
     * Progress of a whole-profile bundle download; setDownloadState stores IDLE when given null.
     */
    public enum DownloadStatus {
        IDLE,
        REQUESTING,
        INSTALLING,
        COMPLETED,
        FAILED
    }

    /**
     * Outcome of comparing the server manifest with local files; UP_TO_DATE is the value
     * isManifestUpToDate tests.
     */
    public enum ManifestStatus {
        IDLE,
        REQUESTING,
        COMPARING,
        UP_TO_DATE,
        DIFFERENCES_FOUND,
        FAILED
    }

    /**
     * Per-file transfer stage; setIncrementalState maps null to IDLE.
     */
    public enum IncrementalStatus {
        IDLE,
        REQUESTING_FILE,
        RECEIVING,
        APPLYING,
        COMPLETED,
        FAILED
    }

    private static boolean serverDetected;
    private static boolean synchronizationEnabled;
    private static boolean versionMatches;
    private static boolean profileMatches;
    private static boolean automaticApplyAttempted;
    private static boolean automaticApplySuccessful;

    /**
     * Compared with the server version by exact string equality; no method here assigns it, and
     * reset leaves it untouched.
     */
    private static String clientVersion = "1.0.0";
    private static String serverVersion = "No detectado";
    /**
     * "Ninguno" marks that no profile is required: refreshProfileMatch treats it as matching any
     * active profile.
     */
    private static String requiredProfile = "Ninguno";
    private static String statusMessage = "Sin conexión con un servidor Dynamo Core.";
    private static String automaticApplyMessage = "Esperando respuesta del servidor.";
    private static DownloadStatus downloadStatus = DownloadStatus.IDLE;
    private static String downloadMessage = "Sin descargas.";
    private static int downloadedFileCount;
    private static ManifestStatus manifestStatus = ManifestStatus.IDLE;
    private static String manifestMessage = "Manifiesto no solicitado.";
    private static int manifestServerFileCount;
    private static int manifestMatchingFileCount;
    private static int manifestMissingFileCount;
    private static int manifestModifiedFileCount;
    /**
     * These start as empty immutable lists and are only replaced with unmodifiable copies, so
     * callers cannot change them through the getters.
     */
    private static List<String> manifestMissingFiles = List.of();
    private static List<String> manifestModifiedFiles = List.of();
    private static List<String> manifestExtraFiles = List.of();

    private static IncrementalStatus incrementalStatus = IncrementalStatus.IDLE;
    private static String incrementalMessage = "Sin sincronización incremental.";
    private static String incrementalCurrentFile = "";
    private static int incrementalCompletedFiles;
    private static int incrementalTotalFiles;
    private static long incrementalReceivedBytes;

    private SynchronizationState() {
    }

    public static void reset() {
        serverDetected = false;
        synchronizationEnabled = false;
        versionMatches = false;
        profileMatches = false;
        automaticApplyAttempted = false;
        automaticApplySuccessful = false;
        serverVersion = "No detectado";
        requiredProfile = "Ninguno";
        statusMessage = "Sin conexión con un servidor Dynamo Core.";
        automaticApplyMessage = "Esperando respuesta del servidor.";
        downloadStatus = DownloadStatus.IDLE;
        downloadMessage = "Sin descargas.";
        downloadedFileCount = 0;
        manifestStatus = ManifestStatus.IDLE;
        manifestMessage = "Manifiesto no solicitado.";
        manifestServerFileCount = 0;
        manifestMatchingFileCount = 0;
        manifestMissingFileCount = 0;
        manifestModifiedFileCount = 0;
        manifestMissingFiles = List.of();
        manifestModifiedFiles = List.of();
        manifestExtraFiles = List.of();
        incrementalStatus = IncrementalStatus.IDLE;
        incrementalMessage = "Sin sincronización incremental.";
        incrementalCurrentFile = "";
        incrementalCompletedFiles = 0;
        incrementalTotalFiles = 0;
        incrementalReceivedBytes = 0L;
    }

    public static void receiveServerHello(
            String version,
            String profile,
            boolean enabled,
            String message
    ) {
        serverDetected = true;
        synchronizationEnabled = enabled;
        serverVersion = version == null || version.isBlank()
                ? "Desconocida"
                : version;
        requiredProfile = profile == null || profile.isBlank()
                ? "Ninguno"
                : profile;
        // serverVersion and requiredProfile are assigned first because both matches read them; a
        // missing version becomes Desconocida, which matches only if the client version is that
        // same string, so against 1.0.0 the match is false.
        versionMatches = clientVersion.equals(serverVersion);
        refreshProfileMatch();

        statusMessage = message == null || message.isBlank()
                ? "Servidor Dynamo Core detectado."
                : message;
    }

    /**
     * Reads the active profile from ProfileManager on each call, so the stored flag reflects the
     * moment of the last call: required default with active default gives true, required default
     * with active survival gives false.
     */
    public static void refreshProfileMatch() {
        profileMatches = "Ninguno".equals(requiredProfile)
                || requiredProfile.equals(ProfileManager.getActiveProfileName());
    }

    public static void setAutomaticApplyResult(boolean successful, String message) {
        automaticApplyAttempted = true;
        automaticApplySuccessful = successful;
        automaticApplyMessage = message == null || message.isBlank()
                ? "Sin información."
                : message;
        // Recomputed before the status check so the decision below uses the active profile as it
        // is now.
        refreshProfileMatch();

        // Success with both matches sets the synced message, and any failure copies the apply
        // message; success with a mismatch leaves the previous statusMessage in place.
        if (successful && profileMatches && versionMatches) {
            statusMessage = "Cliente sincronizado con el servidor.";
        } else if (!successful) {
            statusMessage = automaticApplyMessage;
        }
    }

    public static void setDownloadState(DownloadStatus status, String message, int fileCount) {
        downloadStatus = status == null ? DownloadStatus.IDLE : status;
        downloadMessage = message == null || message.isBlank()
                ? "Sin información."
                : message;
        // Negative counts are stored as zero, e.g. -3 becomes 0.
        downloadedFileCount = Math.max(0, fileCount);
    }

    public static boolean isServerDetected() {
        return serverDetected;
    }

    public static boolean isSynchronizationEnabled() {
        return synchronizationEnabled;
    }

    public static boolean isVersionMatching() {
        return versionMatches;
    }

    public static boolean isProfileMatching() {
        return profileMatches;
    }

    public static boolean wasAutomaticApplyAttempted() {
        return automaticApplyAttempted;
    }

    public static boolean wasAutomaticApplySuccessful() {
        return automaticApplySuccessful;
    }

    /**
     * True only when a hello was received with synchronization on and both the version and profile
     * matches hold.
     */
    public static boolean isFullySynchronized() {
        return serverDetected
                && synchronizationEnabled
                && versionMatches
                && profileMatches;
    }

    public static String getClientVersion() {
        return clientVersion;
    }

    public static String getServerVersion() {
        return serverVersion;
    }

    public static String getRequiredProfile() {
        return requiredProfile;
    }

    /**
     * Not cached: asks ProfileManager each time, so it can differ from the profile used for the
     * last stored match.
     */
    public static String getActiveProfile() {
        return ProfileManager.getActiveProfileName();
    }

    public static String getStatusMessage() {
        // The synced text overrides any stored statusMessage, including one set by
        // setStatusMessage, while isFullySynchronized is true.
        if (isFullySynchronized()) {
            return "Cliente sincronizado con el servidor.";
        }

        return statusMessage;
    }

    public static String getAutomaticApplyMessage() {
        return automaticApplyMessage;
    }

    public static DownloadStatus getDownloadStatus() {
        return downloadStatus;
    }

    public static String getDownloadMessage() {
        return downloadMessage;
    }

    public static int getDownloadedFileCount() {
        return downloadedFileCount;
    }

    public static void setManifestState(
            ManifestStatus status,
            String message,
            int serverFileCount,
            int matchingFileCount,
            int missingFileCount,
            int modifiedFileCount
    ) {
        // The counts are stored as given after clamping to zero; nothing here checks that they add
        // up to serverFileCount or agree with the lists from setManifestDifferences.
        manifestStatus = status == null ? ManifestStatus.IDLE : status;
        manifestMessage = message == null || message.isBlank()
                ? "Sin información."
                : message;
        manifestServerFileCount = Math.max(0, serverFileCount);
        manifestMatchingFileCount = Math.max(0, matchingFileCount);
        manifestMissingFileCount = Math.max(0, missingFileCount);
        manifestModifiedFileCount = Math.max(0, modifiedFileCount);
    }

    public static void setManifestDifferences(
            List<String> missingFiles,
            List<String> modifiedFiles,
            List<String> extraFiles
    ) {
        // List.copyOf gives unmodifiable snapshots, so later changes to the caller's lists are not
        // seen; it throws NullPointerException if any element is null.
        manifestMissingFiles = missingFiles == null ? List.of() : List.copyOf(missingFiles);
        manifestModifiedFiles = modifiedFiles == null ? List.of() : List.copyOf(modifiedFiles);
        manifestExtraFiles = extraFiles == null ? List.of() : List.copyOf(extraFiles);
    }

    public static ManifestStatus getManifestStatus() {
        return manifestStatus;
    }

    public static String getManifestMessage() {
        return manifestMessage;
    }

    public static int getManifestServerFileCount() {
        return manifestServerFileCount;
    }

    public static int getManifestMatchingFileCount() {
        return manifestMatchingFileCount;
    }

    public static int getManifestMissingFileCount() {
        return manifestMissingFileCount;
    }

    public static int getManifestModifiedFileCount() {
        return manifestModifiedFileCount;
    }

    public static List<String> getManifestMissingFiles() {
        return manifestMissingFiles;
    }

    public static List<String> getManifestModifiedFiles() {
        return manifestModifiedFiles;
    }

    public static List<String> getManifestExtraFiles() {
        return manifestExtraFiles;
    }

    public static boolean isManifestUpToDate() {
        return manifestStatus == ManifestStatus.UP_TO_DATE;
    }

    public static void setIncrementalState(
            IncrementalStatus status,
            String message,
            String currentFile,
            int completedFiles,
            int totalFiles,
            long receivedBytes
    ) {
        incrementalStatus = status == null ? IncrementalStatus.IDLE : status;
        incrementalMessage = message == null || message.isBlank()
                ? "Sin información."
                : message;
        // currentFile only has null mapped to an empty string; it is not checked for blank, so an
        // empty name is stored as is.
        incrementalCurrentFile = currentFile == null ? "" : currentFile;
        incrementalCompletedFiles = Math.max(0, completedFiles);
        incrementalTotalFiles = Math.max(0, totalFiles);
        // The byte count is a long, so totals beyond 2 GiB do not overflow; negatives still clamp
        // to zero.
        incrementalReceivedBytes = Math.max(0L, receivedBytes);
    }

    public static IncrementalStatus getIncrementalStatus() {
        return incrementalStatus;
    }

    public static String getIncrementalMessage() {
        return incrementalMessage;
    }

    public static String getIncrementalCurrentFile() {
        return incrementalCurrentFile;
    }

    public static int getIncrementalCompletedFiles() {
        return incrementalCompletedFiles;
    }

    public static int getIncrementalTotalFiles() {
        return incrementalTotalFiles;
    }

    public static long getIncrementalReceivedBytes() {
        return incrementalReceivedBytes;
    }

    public static void setStatusMessage(String message) {
        // Unlike the other setters, blank text is kept and only null becomes empty, so an empty
        // status can be shown unless the client is fully synchronized.
        statusMessage = message == null ? "" : message;
    }
}
