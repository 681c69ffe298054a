/*
 * Declares one client-side key mapping that opens the mod's menu, bound to F8 by default and
 * active only while in game. The mapping is built lazily and handed to the game when the mod event
 * bus fires RegisterKeyMappingsEvent.
 */
package com.galvoto.core.client.keybind;

import com.galvoto.core.DynamoCore;
import com.mojang.blaze3d.platform.InputConstants;

import net.minecraft.client.KeyMapping;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.RegisterKeyMappingsEvent;
import net.neoforged.neoforge.client.settings.KeyConflictContext;
import net.neoforged.neoforge.common.util.Lazy;
import org.lwjgl.glfw.GLFW;

@EventBusSubscriber(
        modid = "dynamocore",
        bus = EventBusSubscriber.Bus.MOD,
        value = Dist.CLIENT
)
public final class DynamoKeyMappings {

    public static final String CATEGORY =
            "key.categories.dynamocore";

    /**
     * Lazy delays building the mapping until the first get(), and later calls return that same
     * instance, so the object registered below is the one other code reads.
     */
    public static final Lazy<KeyMapping> OPEN_DYNAMO_MENU =
            Lazy.of(() -> new KeyMapping(
                    "key.dynamocore.open_menu",
                    KeyConflictContext.IN_GAME,
                    InputConstants.Type.KEYSYM,
                    GLFW.GLFW_KEY_F8,
                    CATEGORY
            ));

    /**
     * Guards initialize() so that repeated calls only log once.
     */
    private static boolean initialized = false;

    private DynamoKeyMappings() {
    }

    public static void initialize() {
        if (initialized) {
            return;
        }

        initialized = true;

        DynamoCore.LOGGER.info(
                "Preparando teclas propias de Dynamo Core..."
        );
    }

    @SubscribeEvent
    public static void registerKeyMappings(
            RegisterKeyMappingsEvent event
    ) {
        // Registering here places the mapping among the game's key mappings, which is where
        // KeybindManager later looks mappings up by name.
        event.register(OPEN_DYNAMO_MENU.get());

        DynamoCore.LOGGER.info(
                "Tecla para abrir Dynamo Core registrada correctamente."
        );
    }
}
