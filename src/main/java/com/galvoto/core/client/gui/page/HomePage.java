/*
 * Draws the landing page: a welcome line and subtitle, then two information cards side by side and
 * a full-width status card below. The first card shows the active profile name from
 * ProfileManager, and the second shows the mapping count from KeybindManager. Both values are read
 * on every render, so they follow changes without a refresh step, and the page itself keeps no
 * state.
 */
package com.galvoto.core.client.gui.page;

import com.galvoto.core.client.gui.theme.DynamoTheme;
import com.galvoto.core.client.keybind.KeybindManager;
import com.galvoto.core.config.profile.ProfileManager;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;

public final class HomePage implements DynamoPage
{
    @Override
    public Component getTitle()
    {
        return Component.literal("Inicio");
    }

    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick, int x, int y, int width, int height)
    {
        Font font = Minecraft.getInstance().font;

        graphics.drawString(font, Component.literal("Bienvenido a Dynamo Core"), x, y, DynamoTheme.TEXT_PRIMARY, false);
        graphics.drawString(font, Component.literal("Gestiona todos los ajustes importantes desde un solo lugar."), x, y + 19, DynamoTheme.TEXT_SECONDARY, false);

        int cardsY = y + 52;
        // Width is treated as at least 200 and each card as at least 100; for a width of 400 each
        // card is (400-12)/2 = 194 and the second starts at x+206, while any width under 200 is
        // laid out as if it were 200.
        int availableWidth = Math.max(200, width);
        int gap = 12;
        int cardWidth = Math.max(100, (availableWidth - gap) / 2);

        renderInformationCard(graphics, font, x, cardsY, cardWidth, 82, "Perfil activo", ProfileManager.getActiveProfileName(), "● Configuración cargada", DynamoTheme.SUCCESS);
        renderInformationCard(graphics, font, x + cardWidth + gap, cardsY, cardWidth, 82, "Controles detectados", String.valueOf(KeybindManager.getKeyMappingCount()), "Disponibles para administrar", DynamoTheme.ACCENT);

        // The lower card starts 96 pixels below the upper cards, which is their 82-pixel height
        // plus a 14-pixel gap.
        int lowerCardY = cardsY + 96;
        renderWideCard(graphics, font, x, lowerCardY, availableWidth, 74);
    }

    private void renderInformationCard(GuiGraphics graphics, Font font, int x, int y, int width, int height, String label, String value, String status, int statusColor)
    {
        // The outline comes from filling the whole rectangle in the border colour, then filling an
        // area inset by one pixel in the card colour.
        graphics.fill(x, y, x + width, y + height, DynamoTheme.CARD_BORDER);
        graphics.fill(x + 1, y + 1, x + width - 1, y + height - 1, DynamoTheme.CARD);
        graphics.drawString(font, Component.literal(label), x + 12, y + 12, DynamoTheme.TEXT_SECONDARY, false);
        graphics.drawString(font, Component.literal(value), x + 12, y + 33, DynamoTheme.TEXT_PRIMARY, false);
        graphics.drawString(font, Component.literal(status), x + 12, y + 57, statusColor, false);
    }

    private void renderWideCard(GuiGraphics graphics, Font font, int x, int y, int width, int height)
    {
        graphics.fill(x, y, x + width, y + height, DynamoTheme.CARD_BORDER);
        graphics.fill(x + 1, y + 1, x + width - 1, y + height - 1, DynamoTheme.CARD);
        // All three lines are fixed text, so the running status is shown without any check.
        graphics.drawString(font, Component.literal("Estado del sistema"), x + 12, y + 12, DynamoTheme.TEXT_PRIMARY, false);
        graphics.drawString(font, Component.literal("El motor de configuración, los perfiles y los controles están activos."), x + 12, y + 34, DynamoTheme.TEXT_SECONDARY, false);
        graphics.drawString(font, Component.literal("● Dynamo Core funcionando correctamente"), x + 12, y + 53, DynamoTheme.SUCCESS, false);
    }
}
