package com.galvoto.core.client.gui;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;

/**
 * Helper de recortes compensado por el escalado interno de Dynamo.
 *
 * <p>Convierte las coordenadas de la escala de Dynamo a la escala actual de
 * Minecraft antes de llamar a {@code enableScissor}.</p>
 */
public final class DynamoScissor {
    private static final double DYNAMO_GUI_SCALE = 2.0D;

    private DynamoScissor() {
    }

    public static void enable(GuiGraphics graphics, int left, int top, int right, int bottom) {
        double minecraftScale = Minecraft.getInstance().getWindow().getGuiScale();
        // A non-positive scale falls back to 1 so the division can never be by zero or flip sign.
        if (minecraftScale <= 0.0D) {
            minecraftScale = 1.0D;
        }

        // Example: at Minecraft scale 4 the factor is 0.5, so a box from 10 to 21 becomes 5 to 11,
        // since floor and ceil round outward.
        double factor = DYNAMO_GUI_SCALE / minecraftScale;
        int scaledLeft = (int) Math.floor(left * factor);
        int scaledTop = (int) Math.floor(top * factor);
        int scaledRight = (int) Math.ceil(right * factor);
        int scaledBottom = (int) Math.ceil(bottom * factor);

        graphics.enableScissor(scaledLeft, scaledTop, scaledRight, scaledBottom);
    }
}
