// Stand-in of the game for running Dynamo Core here: the GUI font, measured in GUI units with
// Java2D so that drawn and measured text agree.
package net.minecraft.client.gui;

import java.awt.font.FontRenderContext;

import net.minecraft.network.chat.Component;

public class Font {
    /**
     * Java2D sans-serif stands in for the game's glyph font, so widths differ.
     */
    private static final java.awt.Font AWT_FONT = new java.awt.Font(java.awt.Font.SANS_SERIF, java.awt.Font.PLAIN, 1)
            .deriveFont(8.0F);
    private static final FontRenderContext CONTEXT = new FontRenderContext(null, true, true);

    public int width(String text) {
        return (int) Math.ceil(AWT_FONT.getStringBounds(text, CONTEXT).getWidth());
    }

    public int width(Component text) {
        return width(text.getString());
    }

    /** The longest start of the text that fits in maxWidth. */
    public String plainSubstrByWidth(String text, int maxWidth) {
        int end = text.length();
        while (end > 0 && width(text.substring(0, end)) > maxWidth) {
            end--;
        }
        return text.substring(0, end);
    }

    java.awt.Font awtFont(float size) {
        return AWT_FONT.deriveFont(size);
    }
}
