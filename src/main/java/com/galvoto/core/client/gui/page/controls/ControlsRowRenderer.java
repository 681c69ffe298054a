/*
 * Draws one 22-pixel-tall key binding row: a bordered background, the translated control name on
 * the left and a box with the bound key on the right. Selection takes priority over hover for the
 * row color, and over conflict for the key box color. While the row is selected, the box shows a
 * key-press prompt instead of the current key.
 */
package com.galvoto.core.client.gui.page.controls;

import com.galvoto.core.client.gui.theme.DynamoTheme;
import com.galvoto.core.client.keybind.KeybindManager;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;

public final class ControlsRowRenderer {
    public void render(
            GuiGraphics graphics,
            Font font,
            KeyMapping keyMapping,
            boolean selected,
            int x,
            int y,
            int width,
            int mouseX,
            int mouseY
    ) {
        int rowRight = x + width;

        // The hit test uses inclusive edges on the full row rectangle.
        boolean hovered = mouseX >= x && mouseX <= rowRight && mouseY >= y && mouseY <= y + 22;
        boolean conflict = KeybindManager.hasConflict(keyMapping);

        int rowColor;

        if (selected) {
            rowColor = DynamoTheme.ACCENT;
        } else if (hovered) {
            rowColor = DynamoTheme.CARD_BORDER;
        } else {
            rowColor = DynamoTheme.CARD;
        }

        // The border color first fills the whole row, then the body is filled 1 pixel inside it,
        // leaving a 1-pixel outline.
        graphics.fill(x, y, rowRight, y + 22, DynamoTheme.CARD_BORDER);
        graphics.fill(x + 1, y + 1, rowRight - 1, y + 21, rowColor);

        Component controlName = ControlTranslator.getTranslatedName(keyMapping);
        Component keyName = selected ? Component.literal("Pulsa una tecla...") : keyMapping.getTranslatedKeyMessage();

        int keyWidth = font.width(keyName);
        // The key box is at least 86 pixels wide, otherwise the key text plus 18 pixels of
        // padding, and it keeps 7 pixels from the row's right edge. Example: width 200 with key
        // text 40 wide gives a box 86 wide, a left edge at x + 107, a name limit of 87 and key
        // text starting 23 pixels into the box.
        int keyBoxWidth = Math.max(86, keyWidth + 18);
        int keyBoxLeft = rowRight - keyBoxWidth - 7;

        int maximumNameWidth = keyBoxLeft - x - 20;

        // The name is cut to fit the space left of the key box, but never to less than 20 pixels.
        String visibleControlName = font.plainSubstrByWidth(
                controlName.getString(),
                Math.max(20, maximumNameWidth)
        );

        graphics.drawString(
                font,
                visibleControlName,
                x + 9,
                y + 7,
                conflict ? DynamoTheme.WARNING : DynamoTheme.TEXT_PRIMARY,
                false
        );

        graphics.fill(
                keyBoxLeft,
                y + 4,
                rowRight - 7,
                y + 18,
                selected ? DynamoTheme.WARNING : conflict ? 0xFFB71C1C : DynamoTheme.TOP_BAR
        );

        graphics.drawString(
                font,
                keyName,
                keyBoxLeft + (keyBoxWidth - keyWidth) / 2,
                y + 7,
                selected ? DynamoTheme.BACKGROUND : DynamoTheme.ACCENT_HOVER,
                false
        );
    }
}
