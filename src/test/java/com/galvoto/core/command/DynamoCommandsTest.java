/*
 * Registers the mod's commands in a fresh Brigadier dispatcher by posting a RegisterCommandsEvent.
 * It then runs dynamo profile current and dynamo reload through that dispatcher, checking their
 * reply texts and that reload reapplies the profile's keybinds.
 */
package com.galvoto.core.command;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.galvoto.core.TestGame;
import com.galvoto.core.client.keybind.KeybindManager;
import com.galvoto.core.config.profile.ProfileManager;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.commands.CommandSourceStack;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.RegisterCommandsEvent;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class DynamoCommandsTest {
    @TempDir
    static Path gameDir;

    @Test
    void reloadAndCurrentProfileRunThroughTheDispatcher() throws Exception {
        TestGame.world(gameDir);
        CommandDispatcher<CommandSourceStack> dispatcher = new CommandDispatcher<>();
        NeoForge.EVENT_BUS.post(new RegisterCommandsEvent(dispatcher));
        List<String> replies = new ArrayList<>();
        // Replies are collected in the order they are sent, which the list assertion below relies
        // on.
        CommandSourceStack source = new CommandSourceStack(replies::add);

        assertEquals(1, dispatcher.execute("dynamo profile current", source));
        // Written between the two commands so that only reload can account for back moving to
        // key.keyboard.z.
        Files.writeString(ProfileManager.resolveActiveProfileFile("keybinds.properties"), "key.back=key.keyboard.z\n");
        assertEquals(1, dispatcher.execute("dynamo reload", source));

        assertEquals(List.of("Perfil activo de Dynamo Core: default",
                "Dynamo Core: configuración recargada. Perfil activo: default"), replies);
        assertEquals("key.keyboard.z", KeybindManager.getKeyMapping("key.back").getKey().getName());
        // dynamo profile alone is not an executable command, so the dispatcher throws a syntax
        // exception.
        assertThrows(CommandSyntaxException.class, () -> dispatcher.execute("dynamo profile", source));
    }
}
