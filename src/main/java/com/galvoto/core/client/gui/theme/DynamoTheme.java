/*
 * Holds the palette and base sizes shared by the GUI. Colors are packed ARGB ints with alpha in
 * the top byte, and the sizes are in the virtual units DynamoMainScreen lays out in.
 */
package com.galvoto.core.client.gui.theme;

public final class DynamoTheme {
    private DynamoTheme() {
    }

    public static final int BACKGROUND = 0xFF101318;
    public static final int WINDOW = 0xFF181C23;
    public static final int SIDEBAR = 0xFF12161C;
    public static final int TOP_BAR = 0xFF1D222B;
    public static final int CONTENT = 0xFF1A1F27;
    public static final int CARD = 0xFF222832;
    public static final int CARD_BORDER = 0xFF303846;

    public static final int ACCENT = 0xFF3B82F6;
    public static final int ACCENT_HOVER = 0xFF60A5FA;

    public static final int TEXT_PRIMARY = 0xFFF4F7FB;
    public static final int TEXT_SECONDARY = 0xFFA9B3C1;
    public static final int TEXT_MUTED = 0xFF6F7A89;

    public static final int SUCCESS = 0xFF36C98F;
    public static final int WARNING = 0xFFF3B84B;
    public static final int ERROR = 0xFFE76565;

    public static final int DIVIDER = 0xFF2A303B;
    /**
     * Its alpha is below full, so the overlay darkens what lies behind the window without hiding
     * it.
     */
    public static final int OVERLAY = 0xB0000000;

    /**
     * Upper bounds for the main window; calculateLayout shrinks them to fit smaller screens.
     */
    public static final int WINDOW_WIDTH = 700;
    public static final int WINDOW_HEIGHT = 420;
    public static final int SIDEBAR_WIDTH = 150;
    public static final int TOP_BAR_HEIGHT = 52;
}
