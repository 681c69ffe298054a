/*
 * Registers the /dynamo command tree with Brigadier when the command registration event fires.
 * /dynamo reload calls the keybind manager's reload and then reports the active profile name.
 * /dynamo profile current only reports that name. Both handlers answer the command source with a
 * chat message and return Brigadier's result count: 1 on success, and 0 when the reload throws.
 */
package com.galvoto.core.command;

import com.galvoto.core.DynamoCore;
import com.galvoto.core.client.keybind.KeybindManager;
import com.galvoto.core.config.profile.ProfileManager;
import com.mojang.brigadier.CommandDispatcher;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.event.RegisterCommandsEvent;

/**
 * Comandos propios de Dynamo Core.
 */
public final class DynamoCommands {

    /**
     * Holds only static handlers and is never instantiated.
     */
    private DynamoCommands() {
    }

    @SubscribeEvent
    public static void onRegisterCommands(RegisterCommandsEvent event) {
        register(event.getDispatcher());
    }

    private static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
        // The literals are nested, so reload and profile current are subcommands of dynamo.
        // Neither dynamo nor profile has its own executes, so typing either one alone is rejected
        // by Brigadier as an incomplete command.
        dispatcher.register(
                Commands.literal("dynamo")
                        .then(Commands.literal("reload")
                                .executes(context -> reloadConfiguration(context.getSource()))
                        )
                        .then(Commands.literal("profile")
                                .then(Commands.literal("current")
                                        .executes(context -> showCurrentProfile(context.getSource()))
                                )
                        )
        );

        DynamoCore.LOGGER.info("Comandos de Dynamo Core registrados.");
    }

    private static int reloadConfiguration(CommandSourceStack source) {
        // Any exception from the reload is caught here, not just checked ones. A failed reload
        // therefore reports to the user and returns 0 instead of escaping the command.
        try {
            KeybindManager.reload();

            // The profile name is read after reload() has returned, so it reflects whatever the
            // reload left active. Passing false keeps the feedback from being broadcast to other
            // operators.
            source.sendSuccess(
                    () -> Component.literal(
                            "Dynamo Core: configuración recargada. Perfil activo: "
                                    + ProfileManager.getActiveProfileName()
                    ),
                    false
            );

            DynamoCore.LOGGER.info("Configuración recargada mediante comando.");
            // Brigadier takes the returned int as the command's result, and 1 marks one successful
            // execution.
            return 1;

        } catch (Exception exception) {
            source.sendFailure(
                    Component.literal("Dynamo Core: no se pudo recargar la configuración.")
            );

            DynamoCore.LOGGER.error("Error al recargar la configuración mediante comando.", exception);
            // The exception reaches only the log; the player sees just the generic failure text.
            return 0;
        }
    }

    /**
     * Reports the active profile name as ProfileManager currently holds it, without reloading
     * anything, and always returns 1.
     */
    private static int showCurrentProfile(CommandSourceStack source) {
        source.sendSuccess(
                () -> Component.literal(
                        "Perfil activo de Dynamo Core: "
                                + ProfileManager.getActiveProfileName()
                ),
                false
        );

        return 1;
    }
}
