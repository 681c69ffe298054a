/*
 * Presents the entries of a key/value configuration as a scrollable, filterable list, guesses each
 * value's type from its text to pick a control (toggle, key capture, +/- stepper, enum cycler,
 * colour swatch, list summary or free text), and writes every change straight back to the
 * configuration with an immediate save. The open method snapshots keys and original values, and
 * rebuildVisibleKeys derives the shown rows from category, search text and favourites. The render
 * method and the mouse, key and character handlers share layout constants and mutually exclusive
 * modes: key capture, search focus and text editing. Edits go through setValue, which feeds
 * undo/redo stacks, and the host learns about the back button through consumeCloseRequested.
 */
package com.galvoto.core.client.gui.editor;

import com.galvoto.core.client.gui.DynamoScissor;
import com.galvoto.core.client.gui.theme.DynamoTheme;
import com.galvoto.core.config.Configuration;
import com.galvoto.core.config.TomlConfiguration;
import com.galvoto.core.integration.ConfigProfileService;
import com.mojang.blaze3d.platform.InputConstants;

import java.nio.file.Path;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import org.lwjgl.glfw.GLFW;

public final class UniversalConfigEditor {
    /**
     * Each row slot is 27 px tall, but only the top 22 px are drawn and clickable, so the 5 px gap
     * between rows ignores clicks; render, mouseClicked and clampScroll all divide by this value.
     */
    private static final int ROW_HEIGHT = 27;
    /**
     * Height reserved for the file box, action buttons and counter line; the search bar sits at
     * this offset and the list starts 28 px below it.
     */
    private static final int TOOLBAR_HEIGHT = 70;

    /**
     * A value matching any word in a group, ignoring case, makes the row an enum whose arrows
     * cycle through that group; groups are searched in order and the first match wins, so "auto"
     * and "off" always resolve to the first group.
     */
    private static final List<List<String>> KNOWN_ENUM_GROUPS = List.of(
        List.of("auto", "hybrid", "off"),
        List.of("auto", "on", "off"),
        List.of("enabled", "disabled", "auto"),
        List.of("default", "fast", "fancy"),
        List.of("fast", "fancy", "fabulous"),
        List.of("low", "medium", "high", "ultra"),
        List.of("none", "minimal", "all"),
        List.of("client", "server", "both")
    );

    /**
     * Every key reported by the configuration at open time, in the configuration's own order;
     * category buttons are derived from this order.
     */
    private final List<String> allKeys = new ArrayList<>();
    /**
     * The rows actually drawn, which are the subset of allKeys that pass the category and search
     * filters, sorted with favourites first; scroll and click indices refer to this list.
     */
    private final List<String> visibleKeys = new ArrayList<>();
    /**
     * Snapshot of each value as it was when the editor opened, with null stored as an empty
     * string; the insertion-ordered map lets Restore write keys back in their original order.
     */
    private final Map<String, String> originalValues = new LinkedHashMap<>();
    /**
     * Favourites live only in memory for the current session and are cleared by open.
     */
    private final Set<String> favoriteKeys = new HashSet<>();
    /**
     * Newest change on top; entries are pushed only by setValue and redo, and popped by undo.
     */
    private final Deque<Change> undoStack = new ArrayDeque<>();
    private final Deque<Change> redoStack = new ArrayDeque<>();

    private Configuration configuration;
    private Path file;
    private int x;
    private int y;
    private int width;
    private int height;
    private int scrollOffset;
    private boolean searchFocused;
    private String searchText = "";
    /**
     * Category names double as filter sentinels: "Todas" shows everything and "Favoritos" shows
     * only favourite keys; any other value is compared against getCategory.
     */
    private String selectedCategory = "Todas";
    /**
     * Non-null while a row's value is being typed; editingValue holds the uncommitted text until
     * ENTER commits it through setValue.
     */
    private String editingKey;
    private String editingValue = "";
    /**
     * Non-null while waiting for the next key or mouse button to bind to this entry; this mode
     * takes precedence over every other input mode in the handlers.
     */
    private String capturingKey;
    private String selectedInfoKey;
    private String statusMessage = "";
    /**
     * Set by the back button and read once by the host through consumeCloseRequested.
     */
    private boolean closeRequested;

    /**
     * Resets every piece of view and session state before loading, so reopening never leaks search
     * text, favourites, history or scroll from a previous file; a null configuration leaves all
     * lists empty and render shows only the top bar and an error line.
     */
    public void open(final Path file, final Configuration configuration, final int x, final int y, final int width, final int height) {
        this.file = file;
        this.configuration = configuration;
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;

        this.allKeys.clear();
        this.visibleKeys.clear();
        this.originalValues.clear();
        this.favoriteKeys.clear();
        this.undoStack.clear();
        this.redoStack.clear();

        this.scrollOffset = 0;
        this.searchFocused = false;
        this.searchText = "";
        this.selectedCategory = "Todas";
        this.editingKey = null;
        this.editingValue = "";
        this.capturingKey = null;
        this.selectedInfoKey = null;
        this.statusMessage = "";
        this.closeRequested = false;

        if (configuration != null) {
            this.allKeys.addAll(configuration.keys());
            for (String key : this.allKeys) {
                // Missing values are stored as empty strings so later comparisons and Restore
                // never deal with null.
                final String value = configuration.get(key);
                this.originalValues.put(key, value == null ? "" : value);
            }
        }

        // Must run after allKeys is filled, otherwise the visible list and scroll clamp would be
        // computed from an empty set.
        rebuildVisibleKeys();
    }

    /**
     * Drops the configuration and history but leaves search text, category, favourites and scroll
     * as they were; open resets those the next time the editor is used.
     */
    public void close() {
        this.configuration = null;
        this.file = null;
        this.allKeys.clear();
        this.visibleKeys.clear();
        this.originalValues.clear();
        this.undoStack.clear();
        this.redoStack.clear();

        this.editingKey = null;
        this.editingValue = "";
        this.capturingKey = null;
        this.selectedInfoKey = null;
        this.statusMessage = "";
        this.closeRequested = false;
    }

    /**
     * Read-and-clear, so one click on the back button yields exactly one true to the host.
     */
    public boolean consumeCloseRequested() {
        final boolean requested = this.closeRequested;
        this.closeRequested = false;
        return requested;
    }

    /**
     * Draws in fixed order: top bar, search and category strip, clipped option rows, scroll bar,
     * then the details panel at the bottom.
     */
    public void render(final GuiGraphics graphics, final int mouseX, final int mouseY) {
        final Font font = Minecraft.getInstance().font;

        // The top bar is drawn before the null check so the back button stays usable when the
        // configuration failed to load.
        renderTopBar(graphics, font, mouseX, mouseY);

        if (this.configuration == null) {
            graphics.drawString(font, Component.literal("No se pudo abrir esta configuración."), this.x, this.y + 36, DynamoTheme.WARNING, false);
            return;
        }

        renderSearchAndCategories(graphics, font, mouseX, mouseY);

        // With the list spanning from 98 px below the top to 82 px above the bottom, a 300 px high
        // editor gets a 120 px list area.
        final int listTop = this.y + TOOLBAR_HEIGHT + 28;
        final int listBottom = this.y + this.height - 82;

        DynamoScissor.enable(graphics, this.x, listTop, this.x + this.width, listBottom);

        // Integer division keeps only whole rows; for the 120 px example this gives 4, and at
        // least 1 is kept even on tiny panels.
        final int visibleRows = Math.max(1, (listBottom - listTop) / ROW_HEIGHT);
        // One extra row is drawn so a partially visible row at the bottom appears, cut off by the
        // scissor instead of leaving a blank strip.
        final int endIndex = Math.min(this.visibleKeys.size(), this.scrollOffset + visibleRows + 1);

        for (int index = this.scrollOffset; index < endIndex; index++) {
            final int rowY = listTop + ((index - this.scrollOffset) * ROW_HEIGHT);
            renderOptionRow(graphics, font, this.visibleKeys.get(index), rowY, mouseX, mouseY);
        }

        // The scissor must be released before the scroll bar and details panel, which lie partly
        // outside the list clip area.
        graphics.disableScissor();

        renderScrollBar(graphics, listTop, listBottom, visibleRows);
        renderInformationPanel(graphics, font);
    }

    private void renderTopBar(final GuiGraphics graphics, final Font font, final int mouseX, final int mouseY) {
        // The 74 px back button at the top-left corner; mouseClicked tests the same rectangle.
        renderButton(graphics, font, this.x, this.y, 74, "< Volver", mouseX, mouseY);

        final String fileName = this.file == null ? "" : this.file.getFileName().toString();
        final int fileBoxX = this.x + 82;
        // The file-name box takes the rest of the width but never less than 120 px.
        final int fileBoxWidth = Math.max(120, this.width - 82);
        graphics.fill(fileBoxX, this.y, fileBoxX + fileBoxWidth, this.y + 22, DynamoTheme.CARD_BORDER);
        graphics.fill(fileBoxX + 1, this.y + 1, fileBoxX + fileBoxWidth - 1, this.y + 21, DynamoTheme.CARD);
        graphics.drawString(font, Component.literal(font.plainSubstrByWidth(fileName, Math.max(40, fileBoxWidth - 16))), fileBoxX + 8, this.y + 7, DynamoTheme.TEXT_PRIMARY, false);

        final int actionsY = this.y + 28;
        final int saveWidth = 150;
        final int smallButtonWidth = 84;
        final int gap = 8;

        // Action buttons are laid out from the right edge leftwards; with x = 0 and width 500,
        // Save starts at 350, Redo at 258, Undo at 166 and Restore at 74. mouseClicked repeats
        // these exact numbers, so any change here must be mirrored there.
        final int saveX = this.x + this.width - saveWidth;
        final int redoX = saveX - gap - smallButtonWidth;
        final int undoX = redoX - gap - smallButtonWidth;
        final int restoreX = undoX - gap - smallButtonWidth;

        renderButton(graphics, font, restoreX, actionsY, smallButtonWidth, "Restaurar", mouseX, mouseY);
        renderButton(graphics, font, undoX, actionsY, smallButtonWidth, "Deshacer", mouseX, mouseY);
        renderButton(graphics, font, redoX, actionsY, smallButtonWidth, "Rehacer", mouseX, mouseY);
        renderButton(graphics, font, saveX, actionsY, saveWidth, "Guardar en perfil", mouseX, mouseY);

        // The counter reads shown/total; for example, 12/80 after filtering.
        final String info = "Opciones: " + this.visibleKeys.size() + "/" + this.allKeys.size();
        final int infoY = this.y + 57;
        graphics.drawString(font, Component.literal(info), this.x, infoY, DynamoTheme.TEXT_SECONDARY, false);

        final String message;
        // Mode hints override the last status message, with key capture ranked above text editing.
        if (this.capturingKey != null) {
            message = "Presiona una tecla o botón del mouse | ESC cancela";
        } else if (this.editingKey != null) {
            message = "Editando: ENTER guarda | ESC cancela";
        } else {
            message = this.statusMessage;
        }

        if (!message.isBlank()) {
            // Only messages starting with "Guardado" or "Correcto" get the success colour; all
            // others, including "Sin cambios." and the undo/redo notices, use the warning colour.
            graphics.drawString(font, Component.literal(font.plainSubstrByWidth(message, Math.max(120, this.width - 150))), this.x + 145, infoY, message.startsWith("Guardado") || message.startsWith("Correcto") ? DynamoTheme.SUCCESS : DynamoTheme.WARNING, false);
        }
    }

    private void renderSearchAndCategories(final GuiGraphics graphics, final Font font, final int mouseX, final int mouseY) {
        final int searchY = this.y + TOOLBAR_HEIGHT;
        // The 230 px search box width is also hard-coded in mouseClicked, and the category strip
        // starts 10 px after it at x + 240, the same offset handleCategoryClick uses.
        final int searchWidth = 230;

        final boolean hover = isInside(mouseX, mouseY, this.x, searchY, searchWidth, 22);
        graphics.fill(this.x, searchY, this.x + searchWidth, searchY + 22, DynamoTheme.CARD_BORDER);
        graphics.fill(this.x + 1, searchY + 1, this.x + searchWidth - 1, searchY + 21, this.searchFocused ? DynamoTheme.TOP_BAR : hover ? DynamoTheme.CARD_BORDER : DynamoTheme.CARD);

        final String shownSearch;
        if (this.searchText.isEmpty()) {
            shownSearch = this.searchFocused ? "Escribe para buscar..." : "Buscar opciones...";
        } else {
            // A trailing underscore acts as the text cursor while the box has focus.
            shownSearch = this.searchText + (this.searchFocused ? "_" : "");
        }

        graphics.drawString(font, Component.literal(font.plainSubstrByWidth(shownSearch, searchWidth - 16)), this.x + 8, searchY + 7, this.searchFocused ? DynamoTheme.ACCENT_HOVER : DynamoTheme.TEXT_MUTED, false);

        final List<String> categories = getCategories();
        int categoryX = this.x + searchWidth + 10;
        final int maxX = this.x + this.width;

        // Buttons are placed left to right and the loop stops at the first one that would overflow
        // the right edge, so later categories are simply not shown; handleCategoryClick uses the
        // same stopping rule so hit areas match what is drawn.
        for (final String category : categories) {
            final int categoryWidth = Math.max(54, font.width(category) + 16);
            if (categoryX + categoryWidth > maxX) {
                break;
            }

            final boolean selected = category.equals(this.selectedCategory);
            renderSmallButton(graphics, font, categoryX, searchY, categoryWidth, category, selected, mouseX, mouseY);
            categoryX += categoryWidth + 6;
        }
    }

    /**
     * Draws one option row: favourite star, translated title, type badge and a control chosen from
     * the value's inferred type. The row being edited always falls through to the plain text box
     * so the typed text is visible.
     */
    private void renderOptionRow(final GuiGraphics graphics, final Font font, final String key, final int rowY, final int mouseX, final int mouseY) {
        final String raw = this.configuration.get(key);
        final String value = raw == null ? "" : raw;

        // Hover covers only the 22 px drawn height, matching the clickable area in mouseClicked.
        final boolean hover = mouseX >= this.x && mouseX <= this.x + this.width && mouseY >= rowY && mouseY <= rowY + 22;

        graphics.fill(this.x, rowY, this.x + this.width, rowY + 22, DynamoTheme.CARD_BORDER);
        graphics.fill(this.x + 1, rowY + 1, this.x + this.width - 1, rowY + 21, hover ? DynamoTheme.CARD_BORDER : DynamoTheme.CARD);

        final boolean favorite = this.favoriteKeys.contains(key);
        graphics.drawString(font, Component.literal(favorite ? "★" : "☆"), this.x + 7, rowY + 7, favorite ? DynamoTheme.WARNING : DynamoTheme.TEXT_MUTED, false);

        final String title = createPrettyName(key);
        // Value box width follows the text width plus 22 px padding, clamped to 96..190 px;
        // mouseClicked recomputes the same formula to find the arrow zones, so the two must stay
        // identical.
        final int valueWidth = Math.min(190, Math.max(96, font.width(value) + 22));
        final int valueLeft = this.x + this.width - valueWidth - 8;
        // The title is truncated to leave 40 px before the value box, which also clears room for
        // the type badge drawn 52 px to its left.
        graphics.drawString(font, Component.literal(font.plainSubstrByWidth(title, Math.max(40, valueLeft - this.x - 40))), this.x + 26, rowY + 7, DynamoTheme.TEXT_PRIMARY, false);

        final List<String> inferredEnumValues = findKnownEnumValues(value);
        // Enum membership is tested before detectType, so words like "off" or "high" become ENUM
        // rather than TEXT; the same two-step detection is repeated in mouseClicked and the
        // details panel.
        final ValueType type = inferredEnumValues.isEmpty() ? detectType(value) : ValueType.ENUM;
        renderTypeBadge(graphics, font, type, valueLeft - 52, rowY + 4);

        if (type == ValueType.BOOLEAN && !key.equals(this.editingKey)) {
            renderBooleanControl(graphics, font, value, valueLeft, rowY);
            return;
        }

        if (type == ValueType.KEY && !key.equals(this.editingKey)) {
            renderKeyControl(graphics, font, key, value, valueLeft, rowY);
            return;
        }


        if ((type == ValueType.INTEGER || type == ValueType.DECIMAL) && !key.equals(this.editingKey)) {
            renderNumericControl(graphics, font, value, valueLeft, rowY);
            return;
        }

        if (type == ValueType.COLOR && !key.equals(this.editingKey)) {
            renderColorControl(graphics, font, value, valueLeft, rowY);
            return;
        }

        if (type == ValueType.LIST && !key.equals(this.editingKey)) {
            renderListControl(graphics, font, value, valueLeft, rowY);
            return;
        }

        if (type == ValueType.ENUM && !key.equals(this.editingKey)) {
            renderEnumControl(graphics, font, value, valueLeft, rowY);
            return;
        }

        graphics.fill(valueLeft, rowY + 4, this.x + this.width - 8, rowY + 18, DynamoTheme.TOP_BAR);
        // When editing, the uncommitted text plus a cursor underscore is shown instead of the
        // stored value.
        final String shown = key.equals(this.editingKey) ? this.editingValue + "_" : value;
        graphics.drawString(font, Component.literal(font.plainSubstrByWidth(shown, Math.max(30, valueWidth - 16))), valueLeft + 7, rowY + 7, DynamoTheme.ACCENT_HOVER, false);
    }

    /**
     * Draws a stepper whose 24 px "-" and "+" zones at each end match the hit areas mouseClicked
     * uses for adjustNumericValue; the value is centred between them.
     */
    private void renderNumericControl(final GuiGraphics graphics, final Font font, final String value, final int valueLeft, final int rowY) {
        final int buttonWidth = 24;
        final int rightEdge = this.x + this.width - 8;

        graphics.fill(valueLeft, rowY + 4, rightEdge, rowY + 18, DynamoTheme.TOP_BAR);
        graphics.fill(valueLeft, rowY + 4, valueLeft + buttonWidth, rowY + 18, DynamoTheme.CARD_BORDER);
        graphics.fill(rightEdge - buttonWidth, rowY + 4, rightEdge, rowY + 18, DynamoTheme.CARD_BORDER);

        graphics.drawString(font, Component.literal("-"), valueLeft + 9, rowY + 7, DynamoTheme.TEXT_PRIMARY, false);
        graphics.drawString(font, Component.literal("+"), rightEdge - buttonWidth + 8, rowY + 7, DynamoTheme.TEXT_PRIMARY, false);

        final int textLeft = valueLeft + buttonWidth;
        final int textRight = rightEdge - buttonWidth;
        final String shownValue = font.plainSubstrByWidth(value, Math.max(30, textRight - textLeft - 10));
        final int textWidth = font.width(shownValue);

        graphics.drawString(font, Component.literal(shownValue), textLeft + ((textRight - textLeft - textWidth) / 2), rowY + 7, DynamoTheme.ACCENT_HOVER, false);
    }

    /**
     * Same layout as the numeric stepper, with "<" and ">" zones that mouseClicked maps to
     * cycleEnumValue with directions -1 and +1.
     */
    private void renderEnumControl(final GuiGraphics graphics, final Font font, final String value, final int valueLeft, final int rowY) {
        final int buttonWidth = 24;
        final int rightEdge = this.x + this.width - 8;

        graphics.fill(valueLeft, rowY + 4, rightEdge, rowY + 18, DynamoTheme.TOP_BAR);
        graphics.fill(valueLeft, rowY + 4, valueLeft + buttonWidth, rowY + 18, DynamoTheme.CARD_BORDER);
        graphics.fill(rightEdge - buttonWidth, rowY + 4, rightEdge, rowY + 18, DynamoTheme.CARD_BORDER);

        graphics.drawString(font, Component.literal("<"), valueLeft + 9, rowY + 7, DynamoTheme.TEXT_PRIMARY, false);
        graphics.drawString(font, Component.literal(">"), rightEdge - buttonWidth + 8, rowY + 7, DynamoTheme.TEXT_PRIMARY, false);

        final int textLeft = valueLeft + buttonWidth;
        final int textRight = rightEdge - buttonWidth;
        final String shownValue = font.plainSubstrByWidth(value, Math.max(30, textRight - textLeft - 10));
        final int textWidth = font.width(shownValue);

        graphics.drawString(font, Component.literal(shownValue), textLeft + ((textRight - textLeft - textWidth) / 2), rowY + 7, DynamoTheme.ACCENT_HOVER, false);
    }

    private void renderColorControl(final GuiGraphics graphics, final Font font, final String value, final int valueLeft, final int rowY) {
        final int rightEdge = this.x + this.width - 8;
        graphics.fill(valueLeft, rowY + 4, rightEdge, rowY + 18, DynamoTheme.TOP_BAR);

        // The swatch uses the parsed ARGB value; unparsable text shows a neutral grey.
        final int colorValue = parseColor(value);
        graphics.fill(valueLeft + 4, rowY + 6, valueLeft + 26, rowY + 16, colorValue);

        final String shownValue = font.plainSubstrByWidth(value, Math.max(30, rightEdge - valueLeft - 40));
        graphics.drawString(font, Component.literal(shownValue), valueLeft + 32, rowY + 7, DynamoTheme.TEXT_PRIMARY, false);
    }

    private void renderListControl(final GuiGraphics graphics, final Font font, final String value, final int valueLeft, final int rowY) {
        final int rightEdge = this.x + this.width - 8;
        graphics.fill(valueLeft, rowY + 4, rightEdge, rowY + 18, DynamoTheme.TOP_BAR);

        // Only the item count is shown; editing the raw list text happens through the text-edit
        // mode.
        final int itemCount = countListItems(value);
        final String summary = itemCount + (itemCount == 1 ? " elemento" : " elementos");
        final int textWidth = font.width(summary);

        graphics.drawString(font, Component.literal(summary), valueLeft + ((rightEdge - valueLeft - textWidth) / 2), rowY + 7, DynamoTheme.ACCENT_HOVER, false);
    }

    /**
     * Details panel pinned 70 px above the bottom edge; it describes the last row clicked, which
     * mouseClicked records in selectedInfoKey.
     */
    private void renderInformationPanel(final GuiGraphics graphics, final Font font) {
        final int panelY = this.y + this.height - 70;

        graphics.fill(this.x, panelY, this.x + this.width, this.y + this.height - 10, DynamoTheme.CARD_BORDER);
        graphics.fill(this.x + 1, panelY + 1, this.x + this.width - 1, this.y + this.height - 11, DynamoTheme.CARD);

        if (this.selectedInfoKey == null || this.configuration == null) {
            graphics.drawString(font, Component.literal("Selecciona una opción para ver sus detalles."), this.x + 10, panelY + 10, DynamoTheme.TEXT_MUTED, false);
            return;
        }

        final String currentValue = this.configuration.get(this.selectedInfoKey);
        final String shownCurrentValue = currentValue == null ? "" : currentValue;
        final List<String> panelEnumValues = findKnownEnumValues(shownCurrentValue);
        // Type detection is repeated here so the panel agrees with the badge on the row.
        final ValueType type = panelEnumValues.isEmpty() ? detectType(shownCurrentValue) : ValueType.ENUM;

        graphics.drawString(font, Component.literal(createPrettyName(this.selectedInfoKey)), this.x + 10, panelY + 8, DynamoTheme.TEXT_PRIMARY, false);
        graphics.drawString(font, Component.literal("Clave: " + this.selectedInfoKey), this.x + 10, panelY + 24, DynamoTheme.TEXT_MUTED, false);
        // The value shown is made friendlier for key bindings and booleans, and is otherwise the
        // raw text truncated to the remaining width.
        graphics.drawString(font, Component.literal("Tipo: " + getTypeDisplayName(type) + "   |   Valor: " + font.plainSubstrByWidth(getFriendlyDisplayedValue(type, shownCurrentValue), Math.max(80, this.width - 250))), this.x + 10, panelY + 40, DynamoTheme.TEXT_SECONDARY, false);
    }

    private String getTypeDisplayName(final ValueType type) {
        return switch (type) {
            case BOOLEAN -> "Booleano";
            case KEY -> "Tecla";
            case INTEGER -> "Entero";
            case DECIMAL -> "Decimal";
            case COLOR -> "Color";
            case LIST -> "Lista";
            case ENUM -> "Selección";
            case TEXT -> "Texto";
        };
    }

    private String getFriendlyDisplayedValue(final ValueType type, final String value) {
        if (type == ValueType.KEY) {
            return getFriendlyKeyName(value);
        }

        if (type == ValueType.BOOLEAN) {
            // Boolean.parseBoolean ignores case, so "TRUE" also reads as enabled.
            return Boolean.parseBoolean(value) ? "Activado" : "Desactivado";
        }

        return value;
    }

    /**
     * Turns hex colour text into an ARGB int: an optional leading '#' is stripped and the rest is
     * parsed as base-16. Values of at most six digits get full alpha added, so "#FF0000" becomes
     * 0xFFFF0000, while eight digits keep their own alpha byte.
     */
    private int parseColor(final String value) {
        String normalized = value == null ? "" : value.trim();
        if (normalized.startsWith("#")) {
            normalized = normalized.substring(1);
        }

        try {
            long parsed = Long.parseLong(normalized, 16);
            if (normalized.length() <= 6) {
                parsed |= 0xFF000000L;
            }

            return (int) parsed;
        } catch (final NumberFormatException exception) {
            return 0xFF777777;
        }
    }

    /**
     * Counts comma-separated items after stripping one pair of enclosing brackets: "[a, b]" gives
     * 2, while "[]" and blank text give 0. String.split drops trailing empty pieces, so "a,b,"
     * also counts 2.
     */
    private int countListItems(final String value) {
        if (value == null || value.isBlank()) {
            return 0;
        }

        String normalized = value.trim();
        if (normalized.startsWith("[") && normalized.endsWith("]")) {
            normalized = normalized.substring(1, normalized.length() - 1);
        }

        if (normalized.isBlank()) {
            return 0;
        }

        return normalized.split(",").length;
    }


    /**
     * While this row is the capture target, the box turns to the warning colour and prompts for
     * input instead of showing the current binding.
     */
    private void renderKeyControl(final GuiGraphics graphics, final Font font, final String key, final String value, final int valueLeft, final int rowY) {
        final boolean capturing = key.equals(this.capturingKey);
        graphics.fill(valueLeft, rowY + 4, this.x + this.width - 8, rowY + 18, capturing ? DynamoTheme.WARNING : DynamoTheme.TOP_BAR);

        final String text = capturing ? "PRESIONA UNA TECLA..." : getFriendlyKeyName(value);
        final int maxWidth = Math.max(30, this.x + this.width - 16 - valueLeft);
        final String shown = font.plainSubstrByWidth(text, maxWidth);
        final int textWidth = font.width(shown);

        graphics.drawString(font, Component.literal(shown), valueLeft + ((this.x + this.width - 8 - valueLeft - textWidth) / 2), rowY + 7, capturing ? DynamoTheme.BACKGROUND : DynamoTheme.ACCENT_HOVER, false);
    }

    /**
     * Converts a key-binding identifier into display text. A translation is used when the lookup
     * returns something different from the input; otherwise known prefixes are stripped and
     * separators become spaces.
     */
    private String getFriendlyKeyName(final String value) {
        if (value == null || value.isBlank()) {
            return "SIN ASIGNAR";
        }

        final String translated = Component.translatable(value).getString();
        if (!translated.equals(value)) {
            return translated.toUpperCase(Locale.ROOT);
        }

        // The keyboard prefix must be removed before the generic "key." one. For example,
        // "key.keyboard.left.shift" becomes "LEFT SHIFT" and "key.mouse.left" becomes "MOUSE
        // LEFT".
        return value.replace("key.keyboard.", "")
            .replace("key.mouse.", "MOUSE ")
            .replace("key.", "")
            .replace("_", " ")
            .replace(".", " ")
            .toUpperCase(Locale.ROOT);
    }

    /**
     * The whole value box turns to the success colour when the value parses as true; clicking
     * anywhere on the row flips it in mouseClicked.
     */
    private void renderBooleanControl(final GuiGraphics graphics, final Font font, final String value, final int valueLeft, final int rowY) {
        final boolean enabled = Boolean.parseBoolean(value);
        graphics.fill(valueLeft, rowY + 4, this.x + this.width - 8, rowY + 18, enabled ? DynamoTheme.SUCCESS : DynamoTheme.TOP_BAR);

        final String text = enabled ? "ACTIVADO" : "DESACTIVADO";
        final int textWidth = font.width(text);
        graphics.drawString(font, Component.literal(text), valueLeft + ((this.x + this.width - 8 - valueLeft - textWidth) / 2), rowY + 7, enabled ? DynamoTheme.BACKGROUND : DynamoTheme.TEXT_MUTED, false);
    }

    private void renderTypeBadge(final GuiGraphics graphics, final Font font, final ValueType type, final int badgeX, final int badgeY) {
        final String text = switch (type) {
            case BOOLEAN -> "BOOL";
            case KEY -> "TECLA";
            case INTEGER -> "INT";
            case DECIMAL -> "NUM";
            case COLOR -> "COLOR";
            case LIST -> "LISTA";
            case ENUM -> "OPCIÓN";
            case TEXT -> "TEXTO";
        };

        final int color = switch (type) {
            case BOOLEAN -> DynamoTheme.SUCCESS;
            case KEY -> DynamoTheme.ACCENT_HOVER;
            case INTEGER, DECIMAL -> DynamoTheme.ACCENT;
            case COLOR -> DynamoTheme.WARNING;
            case LIST -> DynamoTheme.ACCENT_HOVER;
            case ENUM -> DynamoTheme.ACCENT_HOVER;
            case TEXT -> DynamoTheme.TEXT_MUTED;
        };

        graphics.drawString(font, Component.literal(text), badgeX, badgeY + 3, color, false);
    }

    /**
     * Hover detection and height (22 px) match isInside calls in mouseClicked for the same
     * buttons.
     */
    private void renderButton(final GuiGraphics graphics, final Font font, final int buttonX, final int buttonY, final int buttonWidth, final String text, final int mouseX, final int mouseY) {
        final boolean hover = isInside(mouseX, mouseY, buttonX, buttonY, buttonWidth, 22);
        graphics.fill(buttonX, buttonY, buttonX + buttonWidth, buttonY + 22, hover ? DynamoTheme.CARD_BORDER : DynamoTheme.CARD);

        final int textWidth = font.width(text);
        graphics.drawString(font, Component.literal(text), buttonX + ((buttonWidth - textWidth) / 2), buttonY + 7, DynamoTheme.TEXT_PRIMARY, false);
    }

    /**
     * The selected state wins over hover, so the active category keeps its accent fill under the
     * mouse.
     */
    private void renderSmallButton(final GuiGraphics graphics, final Font font, final int buttonX, final int buttonY, final int buttonWidth, final String text, final boolean selected, final int mouseX, final int mouseY) {
        final boolean hover = isInside(mouseX, mouseY, buttonX, buttonY, buttonWidth, 22);
        graphics.fill(buttonX, buttonY, buttonX + buttonWidth, buttonY + 22, selected ? DynamoTheme.ACCENT : hover ? DynamoTheme.CARD_BORDER : DynamoTheme.CARD);

        final int textWidth = font.width(text);
        graphics.drawString(font, Component.literal(text), buttonX + ((buttonWidth - textWidth) / 2), buttonY + 7, selected ? DynamoTheme.BACKGROUND : DynamoTheme.TEXT_PRIMARY, false);
    }

    /**
     * Routes a click by priority: a pending key capture consumes any button, then only the left
     * button is considered, testing back, save, undo, redo, restore, search box, category strip
     * and finally the option list. Returns true when the click was handled.
     */
    public boolean mouseClicked(final double mouseX, final double mouseY, final int button) {
        if (this.capturingKey != null) {
            // Right and middle clicks are accepted here on purpose, so mouse buttons can be bound;
            // the binding is stored by the name of the InputConstants mouse key.
            final InputConstants.Key mouseKey = InputConstants.Type.MOUSE.getOrCreate(button);
            setValue(this.capturingKey, mouseKey.getName());
            this.capturingKey = null;
            this.statusMessage = "Guardado: botón del mouse actualizado.";
            return true;
        }

        if (button != 0) {
            return false;
        }

        if (isInside(mouseX, mouseY, this.x, this.y, 74, 22)) {
            this.closeRequested = true;
            return true;
        }

        // These coordinates must stay identical to renderTopBar, or buttons would react outside
        // their drawn rectangles.
        final int actionsY = this.y + 28;
        final int saveWidth = 150;
        final int smallButtonWidth = 84;
        final int gap = 8;

        final int saveX = this.x + this.width - saveWidth;
        final int redoX = saveX - gap - smallButtonWidth;
        final int undoX = redoX - gap - smallButtonWidth;
        final int restoreX = undoX - gap - smallButtonWidth;

        if (isInside(mouseX, mouseY, saveX, actionsY, saveWidth, 22)) {
            // The entry is already saved on every edit; this button only hands the file path to
            // ConfigProfileService and reports its boolean result.
            final boolean saved = ConfigProfileService.saveToActiveProfile(this.file);
            this.statusMessage = saved ? "Correcto: guardado en perfil." : "No se pudo guardar en perfil.";
            return true;
        }

        if (isInside(mouseX, mouseY, undoX, actionsY, smallButtonWidth, 22)) {
            undo();
            return true;
        }

        if (isInside(mouseX, mouseY, redoX, actionsY, smallButtonWidth, 22)) {
            redo();
            return true;
        }

        if (isInside(mouseX, mouseY, restoreX, actionsY, smallButtonWidth, 22)) {
            restoreOriginalValues();
            return true;
        }

        final int searchY = this.y + TOOLBAR_HEIGHT;
        // Focusing search ends any text edit or key capture, since only one input mode may be
        // active.
        if (isInside(mouseX, mouseY, this.x, searchY, 230, 22)) {
            this.searchFocused = true;
            this.editingKey = null;
            this.editingValue = "";
            this.capturingKey = null;
            return true;
        }

        if (handleCategoryClick(mouseX, mouseY, searchY)) {
            return true;
        }

        final int listTop = this.y + TOOLBAR_HEIGHT + 28;
        final int listBottom = this.y + this.height - 82;

        // A click outside the list area drops search focus and is left unhandled for the host.
        if (mouseX < this.x || mouseX > this.x + this.width || mouseY < listTop || mouseY > listBottom) {
            this.searchFocused = false;
            return false;
        }

        // Maps the pointer to a row: with listTop 98 and mouseY 160, (160 - 98) / 27 = 2, so the
        // row is scrollOffset + 2, drawn from y 152 to 174. A click at y 178 still maps to slot 2
        // but falls in the 5 px gap and is rejected below.
        final int visibleIndex = ((int) mouseY - listTop) / ROW_HEIGHT;
        final int clickedIndex = this.scrollOffset + visibleIndex;
        if (clickedIndex < 0 || clickedIndex >= this.visibleKeys.size()) {
            return false;
        }

        final int rowY = listTop + (visibleIndex * ROW_HEIGHT);
        if (mouseY > rowY + 22) {
            return false;
        }

        final String key = this.visibleKeys.get(clickedIndex);
        // Any accepted row click, even a favourite toggle, selects the row for the details panel.
        this.selectedInfoKey = key;

        // The leftmost 24 px hold the star, so clicks there only toggle the favourite and never
        // edit the value.
        if (mouseX <= this.x + 24) {
            toggleFavorite(key);
            return true;
        }

        final String currentValue = this.configuration.get(key);
        final String shownValue = currentValue == null ? "" : currentValue;
        final List<String> enumValues = findKnownEnumValues(shownValue);
        final ValueType type = enumValues.isEmpty() ? detectType(shownValue) : ValueType.ENUM;

        // Booleans flip on any click on the row, with no text editing.
        if (type == ValueType.BOOLEAN) {
            setValue(key, String.valueOf(!Boolean.parseBoolean(shownValue)));
            return true;
        }

        // Starts capture mode; the next key press or mouse click is bound through keyPressed or
        // this method, and ESC in keyPressed cancels it.
        if (type == ValueType.KEY) {
            this.capturingKey = key;
            this.editingKey = null;
            this.editingValue = "";
            this.searchFocused = false;
            this.statusMessage = "";
            return true;
        }

        if (type == ValueType.ENUM) {
            final Font font = Minecraft.getInstance().font;
            // Recomputes the value box exactly as renderOptionRow does so the 24 px arrow zones
            // line up with what is drawn.
            final int valueWidth = Math.min(190, Math.max(96, font.width(shownValue) + 22));
            final int valueLeft = this.x + this.width - valueWidth - 8;
            final int rightEdge = this.x + this.width - 8;

            if (valueLeft <= mouseX && mouseX <= valueLeft + 24) {
                cycleEnumValue(key, shownValue, enumValues, -1);
                return true;
            }

            if (mouseX >= rightEdge - 24) {
                cycleEnumValue(key, shownValue, enumValues, 1);
                return true;
            }

            // Clicking the middle of an enum box also steps forward, so enums never open the text
            // editor.
            cycleEnumValue(key, shownValue, enumValues, 1);
            return true;
        }


        // For numbers, only the end zones step the value; a click in the middle falls through to
        // plain text editing.
        if (type == ValueType.INTEGER || type == ValueType.DECIMAL) {
            final Font font = Minecraft.getInstance().font;
            final int valueWidth = Math.min(190, Math.max(96, font.width(shownValue) + 22));
            final int valueLeft = this.x + this.width - valueWidth - 8;
            final int rightEdge = this.x + this.width - 8;

            if (valueLeft <= mouseX && mouseX <= valueLeft + 24) {
                adjustNumericValue(key, shownValue, -1);
                return true;
            }

            if (mouseX >= rightEdge - 24) {
                adjustNumericValue(key, shownValue, 1);
                return true;
            }
        }

        // Colours, lists, text and the middle of numeric boxes all end here, starting text editing
        // with the current value as the initial text.
        this.editingKey = key;
        this.editingValue = shownValue;
        this.searchFocused = false;
        this.statusMessage = "";
        return true;
    }

    private boolean handleCategoryClick(final double mouseX, final double mouseY, final int categoryY) {
        final Font font = Minecraft.getInstance().font;
        // Must equal the x + searchWidth + 10 start used when drawing, and the same width and
        // overflow rule follow, so hit boxes match visible buttons.
        int categoryX = this.x + 240;

        for (final String category : getCategories()) {
            final int categoryWidth = Math.max(54, font.width(category) + 16);
            if (categoryX + categoryWidth > this.x + this.width) {
                break;
            }

            if (isInside(mouseX, mouseY, categoryX, categoryY, categoryWidth, 22)) {
                this.selectedCategory = category;
                // Scroll is reset because the new filter can produce a much shorter list.
                this.scrollOffset = 0;
                rebuildVisibleKeys();
                return true;
            }

            categoryX += categoryWidth + 6;
        }

        return false;
    }

    /**
     * Moves exactly one row per event in the wheel's direction whatever the scroll amount, and
     * only while the pointer is over the list.
     */
    public boolean mouseScrolled(final double mouseX, final double mouseY, final double scrollY) {
        final int listTop = this.y + TOOLBAR_HEIGHT + 28;
        final int listBottom = this.y + this.height - 82;

        if (mouseX < this.x || mouseX > this.x + this.width || mouseY < listTop || mouseY > listBottom) {
            return false;
        }

        if (scrollY > 0.0) {
            this.scrollOffset--;
        } else if (scrollY < 0.0) {
            this.scrollOffset++;
        }

        this.scrollOffset = clampScroll(this.scrollOffset);
        return true;
    }

    /**
     * Handles keys by mode priority: capture, then search, then outside editing (undo/redo
     * shortcuts), then the active text edit. Printable characters arrive through charTyped
     * instead.
     */
    public boolean keyPressed(final int keyCode, final int scanCode, final int modifiers) {
        if (this.capturingKey != null) {
            if (keyCode == GLFW.GLFW_KEY_ESCAPE) {
                this.capturingKey = null;
                this.statusMessage = "Selección de tecla cancelada.";
                return true;
            }

            // Any other key, including modifiers, becomes the binding, stored under its
            // InputConstants key name.
            final InputConstants.Key keyboardKey = InputConstants.Type.KEYSYM.getOrCreate(keyCode);
            setValue(this.capturingKey, keyboardKey.getName());
            this.capturingKey = null;
            this.statusMessage = "Guardado: tecla actualizada.";
            return true;
        }

        if (this.searchFocused) {
            if (keyCode == GLFW.GLFW_KEY_ESCAPE) {
                this.searchFocused = false;
                return true;
            }

            if (keyCode == GLFW.GLFW_KEY_BACKSPACE) {
                if (!this.searchText.isEmpty()) {
                    this.searchText = this.searchText.substring(0, this.searchText.length() - 1);
                    rebuildVisibleKeys();
                }
                return true;
            }

            // Delete clears the whole search rather than removing one character forward.
            if (keyCode == GLFW.GLFW_KEY_DELETE) {
                this.searchText = "";
                rebuildVisibleKeys();
                return true;
            }

            // Every other key is consumed while searching so host shortcuts do not fire while the
            // user types.
            return true;
        }

        if (this.editingKey == null) {
            if (keyCode == GLFW.GLFW_KEY_Z && (modifiers & GLFW.GLFW_MOD_CONTROL) != 0) {
                undo();
                return true;
            }

            if (keyCode == GLFW.GLFW_KEY_Y && (modifiers & GLFW.GLFW_MOD_CONTROL) != 0) {
                redo();
                return true;
            }

            // Unhandled keys, ESC included, return false so the host can react, for example by
            // closing the screen.
            return false;
        }

        if (keyCode == GLFW.GLFW_KEY_ESCAPE) {
            this.editingKey = null;
            this.editingValue = "";
            this.statusMessage = "Edición cancelada.";
            return true;
        }

        if (keyCode == GLFW.GLFW_KEY_ENTER || keyCode == GLFW.GLFW_KEY_KP_ENTER) {
            saveEditingValue();
            return true;
        }

        if (keyCode == GLFW.GLFW_KEY_BACKSPACE) {
            if (!this.editingValue.isEmpty()) {
                this.editingValue = this.editingValue.substring(0, this.editingValue.length() - 1);
            }
            return true;
        }

        if (keyCode == GLFW.GLFW_KEY_DELETE) {
            this.editingValue = "";
            return true;
        }

        // Returning true for every remaining key keeps an in-progress edit from triggering host
        // actions.
        return true;
    }

    /**
     * Appends printable characters to whichever text target is active; control characters are
     * refused, and the search and edit buffers are capped at 80 and 240 characters.
     */
    public boolean charTyped(final char codePoint, final int modifiers) {
        if (this.capturingKey != null) {
            return true;
        }

        if (this.searchFocused) {
            if (Character.isISOControl(codePoint)) {
                return false;
            }

            if (this.searchText.length() >= 80) {
                return true;
            }

            this.searchText += codePoint;
            // The list is filtered again on each keystroke, so results update live.
            rebuildVisibleKeys();
            return true;
        }

        if (this.editingKey == null) {
            return false;
        }

        if (Character.isISOControl(codePoint)) {
            return false;
        }

        if (this.editingValue.length() >= 240) {
            return true;
        }

        this.editingValue += codePoint;
        return true;
    }

    /**
     * Returns the first group containing the trimmed value, ignoring case, or an empty list when
     * the value matches no known word; an empty list means "not an enum" to every caller.
     */
    private List<String> findKnownEnumValues(final String value) {
        if (value == null || value.isBlank()) {
            return List.of();
        }

        final String current = value.trim().toLowerCase(Locale.ROOT);
        for (final List<String> group : KNOWN_ENUM_GROUPS) {
            for (final String option : group) {
                if (option.equalsIgnoreCase(current)) {
                    return group;
                }
            }
        }

        return List.of();
    }

    /**
     * Steps through the group with wrap-around. For low/medium/high/ultra with current "ULTRA" and
     * direction +1, the index becomes floorMod(3 + 1, 4) = 0, giving "low", which preserveTextCase
     * turns into "LOW". If the current value is not found, the step starts from index 0.
     */
    private void cycleEnumValue(final String key, final String currentValue, final List<String> enumValues, final int direction) {
        if (enumValues == null || enumValues.isEmpty()) {
            return;
        }

        int currentIndex = 0;
        for (int index = 0; index < enumValues.size(); index++) {
            if (enumValues.get(index).equalsIgnoreCase(currentValue.trim())) {
                currentIndex = index;
                break;
            }
        }

        final int nextIndex = Math.floorMod(currentIndex + direction, enumValues.size());
        final String nextValue = preserveTextCase(currentValue, enumValues.get(nextIndex));
        setValue(key, nextValue);
    }

    /**
     * Copies the casing style of the current value onto the new option: all-caps stays all-caps, a
     * capitalised first letter is kept ("Fancy" gives "Fabulous"), and anything else uses the
     * lowercase option text.
     */
    private String preserveTextCase(final String currentValue, final String newValue) {
        if (currentValue == null || currentValue.isBlank()) {
            return newValue;
        }

        if (currentValue.equals(currentValue.toUpperCase(Locale.ROOT))) {
            return newValue.toUpperCase(Locale.ROOT);
        }

        if (Character.isUpperCase(currentValue.charAt(0))) {
            return Character.toUpperCase(newValue.charAt(0)) + newValue.substring(1);
        }

        return newValue;
    }

    /**
     * Steps a number by one unit in the given direction. Integers are parsed as long; text that
     * matches the integer pattern but overflows long throws and sets an error message instead of
     * changing the value.
     */
    private void adjustNumericValue(final String key, final String currentValue, final int direction) {
        final ValueType type = detectType(currentValue);

        try {
            if (type == ValueType.INTEGER) {
                final long parsed = Long.parseLong(currentValue);
                setValue(key, String.valueOf(parsed + direction));
                return;
            }

            if (type == ValueType.DECIMAL) {
                final double parsed = Double.parseDouble(currentValue);
                // Magnitudes below 1 move in tenths and larger ones in whole units: "0.5" +1 gives
                // 0.6, and "1.5" -1 gives 0.5.
                final double step = Math.abs(parsed) < 1.0 ? 0.1 : 1.0;
                final double next = parsed + (direction * step);
                String formatted = String.format(Locale.ROOT, "%.4f", next);
                // Rounds to four decimals, then strips trailing zeros and a dangling dot: 0.6
                // becomes "0.6000" and then "0.6". From "2.0" +1, the result "3.0000" becomes "3",
                // so the value is detected as an integer from then on.
                formatted = formatted.replaceAll("0+$", "").replaceAll("\\.$", "");
                setValue(key, formatted);
            }
        } catch (final NumberFormatException exception) {
            this.statusMessage = "No se pudo modificar el número.";
        }
    }

    /**
     * Commits the typed text trimmed of surrounding spaces, then leaves edit mode; setValue
     * decides whether anything actually changed.
     */
    private void saveEditingValue() {
        if (this.editingKey == null) {
            return;
        }

        setValue(this.editingKey, this.editingValue.trim());
        this.editingKey = null;
        this.editingValue = "";
    }

    /**
     * The single entry point for user edits: it skips unchanged values, writes the new one, saves
     * immediately, records history and reports the result in the status line.
     */
    private void setValue(final String key, final String newValue) {
        if (this.configuration == null) {
            return;
        }

        final String oldValue = this.configuration.get(key);
        final String safeOldValue = oldValue == null ? "" : oldValue;

        // A missing old value counts as an empty string, so committing an empty edit to a missing
        // entry records no change and no history entry.
        if (safeOldValue.equals(newValue)) {
            this.statusMessage = "Sin cambios.";
            return;
        }

        applyTypedValue(key, newValue);
        // Saving on every edit means the file on disk always reflects the latest change, and undo
        // and redo save again the same way.
        this.configuration.save();

        this.undoStack.push(new Change(key, safeOldValue, newValue));
        // A fresh edit discards the redo branch, following the usual linear undo model.
        this.redoStack.clear();
        this.statusMessage = "Guardado: " + createPrettyName(key) + " = " + newValue;
    }

    /**
     * TOML configurations receive typed values chosen by the new text's detected type, so "true"
     * is stored as a boolean and "42" as a number rather than as quoted strings; numbers that fail
     * to parse fall back to a string. Other configuration types always get the raw string.
     */
    private void applyTypedValue(final String key, final String newValue) {
        if (this.configuration instanceof TomlConfiguration toml) {
            final ValueType type = detectType(newValue);

            switch (type) {
                case BOOLEAN -> toml.setBoolean(key, Boolean.parseBoolean(newValue));
                case INTEGER -> {
                    try {
                        toml.setNumber(key, Long.parseLong(newValue));
                    } catch (final NumberFormatException exception) {
                        toml.set(key, newValue);
                    }
                }
                case DECIMAL -> {
                    try {
                        toml.setNumber(key, Double.parseDouble(newValue));
                    } catch (final NumberFormatException exception) {
                        toml.set(key, newValue);
                    }
                }
                case ENUM -> toml.set(key, newValue);
                default -> toml.set(key, newValue);
            }

            return;
        }

        this.configuration.set(key, newValue);
    }

    /**
     * Reapplies the recorded old value through applyTypedValue rather than setValue, so undoing
     * neither pushes a new history entry nor clears the redo stack; the change moves to redo
     * intact.
     */
    private void undo() {
        if (this.undoStack.isEmpty()) {
            this.statusMessage = "No hay cambios para deshacer.";
            return;
        }

        final Change change = this.undoStack.pop();
        applyTypedValue(change.key(), change.oldValue());
        this.configuration.save();
        this.redoStack.push(change);
        this.statusMessage = "Deshecho: " + createPrettyName(change.key());
    }

    /**
     * Mirror of undo: reapplies the recorded new value and moves the change back onto the undo
     * stack without touching redo further.
     */
    private void redo() {
        if (this.redoStack.isEmpty()) {
            this.statusMessage = "No hay cambios para rehacer.";
            return;
        }

        final Change change = this.redoStack.pop();
        applyTypedValue(change.key(), change.newValue());
        this.configuration.save();
        this.undoStack.push(change);
        this.statusMessage = "Rehecho: " + createPrettyName(change.key());
    }

    /**
     * Writes back every snapshot value from open, changed or not, then saves once. Both stacks are
     * cleared, so a restore itself cannot be undone.
     */
    private void restoreOriginalValues() {
        if (this.configuration == null) {
            return;
        }

        for (final Map.Entry<String, String> entry : this.originalValues.entrySet()) {
            applyTypedValue(entry.getKey(), entry.getValue());
        }

        this.configuration.save();
        this.undoStack.clear();
        this.redoStack.clear();
        this.statusMessage = "Correcto: valores originales restaurados.";
    }

    /**
     * Set.add returns false when the key is already present, which is how the same call toggles it
     * off.
     */
    private void toggleFavorite(final String key) {
        if (!this.favoriteKeys.add(key)) {
            this.favoriteKeys.remove(key);
        }

        // Rebuilding is needed because favourites sort to the top and the "Favoritos" category
        // filters on them.
        rebuildVisibleKeys();
        this.statusMessage = this.favoriteKeys.contains(key) ? "Añadido a favoritos." : "Eliminado de favoritos.";
    }

    /**
     * Recomputes visibleKeys from allKeys. A key passes when it matches the selected category and,
     * for non-empty searches, when the normalized key, translated name and current value together
     * contain the normalized query.
     */
    private void rebuildVisibleKeys() {
        this.visibleKeys.clear();

        final String filter = normalize(this.searchText);
        for (final String key : this.allKeys) {
            if (!matchesCategory(key)) {
                continue;
            }

            final String value = this.configuration == null ? "" : this.configuration.get(key);
            final String safeValue = value == null ? "" : value;
            // Both sides are normalized, so a search for "max fps" ("maxfps") matches a key like
            // "video.max_fps" ("videomaxfps").
            final String haystack = normalize(key + " " + createPrettyName(key) + " " + safeValue);

            if (!filter.isBlank() && !haystack.contains(filter)) {
                continue;
            }

            this.visibleKeys.add(key);
        }

        // Favourites come first, then keys in case-insensitive alphabetical order.
        this.visibleKeys.sort((first, second) -> {
            final boolean firstFavorite = this.favoriteKeys.contains(first);
            final boolean secondFavorite = this.favoriteKeys.contains(second);
            if (firstFavorite != secondFavorite) {
                return firstFavorite ? -1 : 1;
            }

            return first.compareToIgnoreCase(second);
        });

        // Clamping keeps the scroll offset valid when filtering shrinks the list.
        this.scrollOffset = clampScroll(this.scrollOffset);
    }

    private boolean matchesCategory(final String key) {
        if ("Todas".equals(this.selectedCategory)) {
            return true;
        }

        if ("Favoritos".equals(this.selectedCategory)) {
            return this.favoriteKeys.contains(key);
        }

        // Compares translated category names, because getCategory returns the translated prefix.
        return getCategory(key).equals(this.selectedCategory);
    }

    /**
     * Builds the category button labels: the two fixed filters first, then distinct key prefixes
     * in allKeys order. The list is capped at 7 entries in total, so at most five derived
     * categories ever appear.
     */
    private List<String> getCategories() {
        final List<String> categories = new ArrayList<>();
        categories.add("Todas");
        categories.add("Favoritos");

        for (final String key : this.allKeys) {
            final String category = getCategory(key);
            if (!categories.contains(category)) {
                categories.add(category);
            }

            if (categories.size() >= 7) {
                break;
            }
        }

        return categories;
    }

    /**
     * The category is the text before the first dot, translated; "render.distance" falls under the
     * translated form of "render". Keys without a dot, or starting with one, fall under "General".
     */
    private String getCategory(final String key) {
        final int dot = key.indexOf('.');
        if (dot <= 0) {
            return "General";
        }

        return createPrettyName(key.substring(0, dot));
    }

    private String createPrettyName(final String key) {
        return TranslationRegistry.translate(key);
    }

    /**
     * Classifies trimmed text by testing in fixed order: key binding, boolean, integer, decimal,
     * hex colour, list, text. Order matters: "123456" is an INTEGER, never a COLOR, because the
     * integer test runs first; "ff00aa" and "#ff00aa" are colours, and "a,b" is a list.
     */
    private ValueType detectType(final String value) {
        if (value == null) {
            return ValueType.TEXT;
        }

        final String clean = value.trim();

        if (clean.startsWith("key.keyboard.") || clean.startsWith("key.mouse.") || clean.equalsIgnoreCase("key.keyboard.unknown")) {
            return ValueType.KEY;
        }

        if (clean.equalsIgnoreCase("true") || clean.equalsIgnoreCase("false")) {
            return ValueType.BOOLEAN;
        }

        if (clean.matches("[-+]?\\d+")) {
            return ValueType.INTEGER;
        }

        // Accepts decimals with digits on at least one side of the dot and an optional exponent,
        // such as "1.", ".5" and "1.5e-3"; a plain "1e3" has no dot and is not matched.
        if (clean.matches("[-+]?(?:\\d+\\.\\d*|\\d*\\.\\d+)(?:[eE][-+]?\\d+)?")) {
            return ValueType.DECIMAL;
        }

        if (clean.matches("#?[0-9a-fA-F]{6,8}")) {
            return ValueType.COLOR;
        }

        if ((clean.startsWith("[") && clean.endsWith("]")) || clean.contains(",")) {
            return ValueType.LIST;
        }

        return ValueType.TEXT;
    }

    /**
     * Lowercases and drops underscores, hyphens, dots and spaces so that search ignores separators
     * and case.
     */
    private String normalize(final String value) {
        return value == null ? "" : value.toLowerCase(Locale.ROOT).replace("_", "").replace("-", "").replace(".", "").replace(" ", "");
    }

    /**
     * Mirrors the list area computed in render: height - TOOLBAR_HEIGHT - 110 equals height - 180,
     * the same span as listBottom - listTop. With height 300 that gives 4 rows, and with 10
     * visible keys the offset is clamped to 0..6.
     */
    private int clampScroll(final int requested) {
        final int visibleRows = Math.max(1, (this.height - TOOLBAR_HEIGHT - 110) / ROW_HEIGHT);
        final int maxScroll = Math.max(0, this.visibleKeys.size() - visibleRows);
        return Math.max(0, Math.min(requested, maxScroll));
    }

    /**
     * The bar appears only when rows overflow. The thumb is proportional with an 18 px minimum: a
     * 120 px track showing 4 of 10 rows gives a 48 px thumb, and offset 3 of a maximum of 6 places
     * it 36 px down the remaining 72 px.
     */
    private void renderScrollBar(final GuiGraphics graphics, final int top, final int bottom, final int visibleRows) {
        if (this.visibleKeys.size() <= visibleRows) {
            return;
        }

        final int barX = this.x + this.width - 3;
        final int height = bottom - top;
        graphics.fill(barX, top, barX + 3, bottom, DynamoTheme.DIVIDER);

        final int thumbHeight = Math.max(18, height * visibleRows / this.visibleKeys.size());
        final int maxScroll = Math.max(1, this.visibleKeys.size() - visibleRows);
        final int freeTrack = height - thumbHeight;
        final int thumbY = top + (freeTrack * this.scrollOffset / maxScroll);
        graphics.fill(barX, thumbY, barX + 3, thumbY + thumbHeight, DynamoTheme.ACCENT);
    }

    /**
     * Edges are inclusive on all four sides, so a pointer exactly on a border counts as inside.
     */
    private boolean isInside(final double mouseX, final double mouseY, final int areaX, final int areaY, final int areaWidth, final int areaHeight) {
        return mouseX >= areaX && mouseX <= areaX + areaWidth && mouseY >= areaY && mouseY <= areaY + areaHeight;
    }

    /**
     * ENUM comes only from the known-word groups, never from detectType; TEXT is the fallback when
     * no other pattern matches.
     */
    private enum ValueType {
        BOOLEAN,
        KEY,
        INTEGER,
        DECIMAL,
        COLOR,
        LIST,
        ENUM,
        TEXT
    }

    /**
     * One history step for one key; undo reapplies oldValue and redo reapplies newValue.
     */
    private record Change(String key, String oldValue, String newValue) {
    }
}
