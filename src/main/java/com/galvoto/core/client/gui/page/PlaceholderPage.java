/*
 * Renders a generic page with a navigation title and one card holding a heading, a description
 * line and a fixed in-development label. The three texts are wrapped as literal components once in
 * the constructor and reused on every render.
 */
package com.galvoto.core.client.gui.page;

import com.galvoto.core.client.gui.theme.DynamoTheme;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;

public final class PlaceholderPage implements DynamoPage
{
    private final Component title;
    private final Component cardTitle;
    private final Component description;

    public PlaceholderPage(String title, String cardTitle, String description)
    {
        this.title = Component.literal(title);
        this.cardTitle = Component.literal(cardTitle);
        this.description = Component.literal(description);
    }

    @Override
    public Component getTitle()
    {
        return this.title;
    }

    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick, int x, int y, int width, int height)
    {
        Font font = Minecraft.getInstance().font;

        // The outline is a border-coloured fill overdrawn by a card-coloured fill inset by one
        // pixel. The card's 94-pixel height is fixed, and the height argument is not used.
        graphics.fill(x, y, x + width, y + 94, DynamoTheme.CARD_BORDER);
        graphics.fill(x + 1, y + 1, x + width - 1, y + 93, DynamoTheme.CARD);

        graphics.drawString(font, this.cardTitle, x + 14, y + 15, DynamoTheme.TEXT_PRIMARY, false);
        graphics.drawString(font, this.description, x + 14, y + 38, DynamoTheme.TEXT_SECONDARY, false);
        graphics.drawString(font, Component.literal("En desarrollo"), x + 14, y + 67, DynamoTheme.WARNING, false);
    }
}
