/*
 * Makes the server's required profile the active local profile. It then applies that profile's
 * stored configuration and keybinds, and reports the outcome as a Result.
 */
package com.galvoto.core.network;

import com.galvoto.core.DynamoCore;
import com.galvoto.core.client.keybind.KeybindManager;
import com.galvoto.core.config.profile.ProfileManager;
import com.galvoto.core.integration.ConfigProfileService;

/**
 * Activa y carga el perfil requerido por el servidor.
 */
public final class RequiredProfileSynchronizer {
    private RequiredProfileSynchronizer() {
    }

    /**
     * Checks run in order: no requirement, not found locally, activation. Only after activation
     * are the config files applied, the keybinds applied and the profile match state refreshed.
     */
    public static Result applyRequiredProfile(String requiredProfile) {
        if (requiredProfile == null || requiredProfile.isBlank() || "Ninguno".equalsIgnoreCase(requiredProfile)) {
            return Result.NO_PROFILE_REQUIRED;
        }

        if (!ProfileManager.profileExists(requiredProfile)) {
            DynamoCore.LOGGER.warn("El perfil requerido por el servidor no existe localmente: {}", requiredProfile);
            return Result.PROFILE_NOT_FOUND;
        }

        // If the profile is already active, setActiveProfile is not called at all.
        boolean activatedNow = requiredProfile.equals(ProfileManager.getActiveProfileName())
                || ProfileManager.setActiveProfile(requiredProfile);
        if (!activatedNow) {
            DynamoCore.LOGGER.warn("No se pudo activar el perfil requerido: {}", requiredProfile);
            return Result.ACTIVATION_FAILED;
        }

        // A false here still leaves the profile active. It only selects ACTIVATED_WITHOUT_FILES
        // instead of APPLIED.
        boolean appliedFiles = ConfigProfileService.applyActiveProfile();
        KeybindManager.applyConfiguredKeybinds();
        SynchronizationState.refreshProfileMatch();
        if (appliedFiles) {
            DynamoCore.LOGGER.info("Perfil requerido aplicado automáticamente: {}", requiredProfile);
            return Result.APPLIED;
        }
        DynamoCore.LOGGER.info("Perfil requerido activado, pero no tenía configuraciones guardadas: {}", requiredProfile);
        return Result.ACTIVATED_WITHOUT_FILES;
    }

    public enum Result {
        APPLIED,
        ACTIVATED_WITHOUT_FILES,
        NO_PROFILE_REQUIRED,
        PROFILE_NOT_FOUND,
        ACTIVATION_FAILED
    }
}
