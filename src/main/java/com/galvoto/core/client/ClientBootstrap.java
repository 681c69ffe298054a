/*
 * Sets up the client side once: initialize registers keybinds and subscribes the nested event
 * handlers and the command class on the NeoForge event bus. On login, the handler applies the
 * environment's automatic profile and reapplies configured keybinds. It then resets
 * synchronization state and, outside a local singleplayer world, sends the server a hello carrying
 * the mod version and active profile name. Each client tick drains presses of the open-menu key
 * and opens the main screen only when no screen is showing.
 */
package com.galvoto.core.client;

import com.galvoto.core.DynamoCore;
import com.galvoto.core.client.gui.screen.DynamoMainScreen;
import com.galvoto.core.client.keybind.DynamoKeyMappings;
import com.galvoto.core.client.keybind.KeybindManager;
import com.galvoto.core.command.DynamoCommands;
import com.galvoto.core.config.profile.AutomaticProfileManager;
import com.galvoto.core.config.profile.ProfileManager;
import com.galvoto.core.network.NetworkBootstrap;
import com.galvoto.core.network.SynchronizationState;
import com.galvoto.core.network.payload.ClientHelloPayload;

import net.minecraft.client.Minecraft;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * Inicializador exclusivo para el lado cliente.
 */
public final class ClientBootstrap {

    /**
     * Set to true before any registration runs, so repeat calls to initialize return at once.
     */
    private static boolean initialized = false;

    private ClientBootstrap() {
    }

    /**
     * Inicializa keybinds y eventos cliente.
     * Idempotente: ejecutarlo más de una vez no duplica registros.
     */
    public static void initialize() {
        if (initialized) {
            return;
        }
        initialized = true;

        DynamoCore.LOGGER.info("Inicializando el módulo cliente...");

        KeybindManager.initialize();
        DynamoKeyMappings.initialize();

        // Passing the class rather than an instance subscribes its static @SubscribeEvent methods,
        // which is why the ClientEvents handlers are static.
        NeoForge.EVENT_BUS.register(ClientEvents.class);
        NeoForge.EVENT_BUS.register(DynamoCommands.class);

        DynamoCore.LOGGER.info("Módulo cliente inicializado correctamente.");
    }

    public static final class ClientEvents {

        private ClientEvents() {
        }

        @SubscribeEvent
        public static void onClientLogin(ClientPlayerNetworkEvent.LoggingIn event) {
            DynamoCore.LOGGER.info("Jugador entrando. Buscando perfil automático...");
            AutomaticProfileManager.ApplyResult result = AutomaticProfileManager.applyForCurrentEnvironment();
            switch (result.status()) {
                case APPLIED -> DynamoCore.LOGGER.info("Perfil automático aplicado: {}", result.profileName());
                case NOT_BOUND -> DynamoCore.LOGGER.info("El entorno actual no tiene un perfil automático.");
                case MISSING_PROFILE -> DynamoCore.LOGGER.warn("El perfil automático vinculado ya no existe: {}", result.profileName());
                case FAILED -> DynamoCore.LOGGER.warn("No se pudo aplicar el perfil automático: {}", result.profileName());
                case NO_ENVIRONMENT -> DynamoCore.LOGGER.info("No se pudo identificar el servidor o mundo actual.");
                // Any status not listed above falls here and produces no log line.
                default -> {
                }
            }

            // Runs whatever the profile status was, and after the profile step, so a profile
            // applied just above is in place first.
            KeybindManager.applyConfiguredKeybinds();

            // A new connection starts clean. Only a server other than the client's own
            // singleplayer world gets the hello; it answers with its required profile, which
            // starts the synchronization.
            SynchronizationState.reset();
            if (Minecraft.getInstance().getSingleplayerServer() == null) {
                PacketDistributor.sendToServer(
                        new ClientHelloPayload(NetworkBootstrap.MOD_VERSION, ProfileManager.getActiveProfileName())
                );
            }
        }

        @SubscribeEvent
        public static void onClientTick(ClientTickEvent.Post event) {
            Minecraft minecraft = Minecraft.getInstance();

            // consumeClick returns true once per queued press, so the loop drains every press of
            // this tick. If several are queued, only the first opens the screen, because later
            // passes find minecraft.screen already set.
            while (DynamoKeyMappings.OPEN_DYNAMO_MENU.get().consumeClick()) {
                if (minecraft.screen == null) {
                    minecraft.setScreen(new DynamoMainScreen());
                }
            }
        }
    }
}
