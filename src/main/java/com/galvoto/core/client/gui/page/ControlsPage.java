/*
 * Lists the key mappings supplied by KeybindManager as a scrollable list grouped by category, and
 * lets the user rebind one. init fixes the page bounds and list area. refreshKeyMappings then
 * fetches the mappings, and rebuildDisplayRows flattens them into header rows and mapping rows.
 * render draws rows starting at scrollOffset inside a scissor, then draws a scroll bar. A left
 * click on a mapping row stores it in selectedKeyMapping; while that field is set, the next mouse
 * button or key is written back through KeybindManager and the list is refreshed. The wheel, track
 * clicks and handle drags all change scrollOffset, which clampScroll keeps between 0 and
 * getMaximumScroll.
 */
package com.galvoto.core.client.gui.page;

import com.galvoto.core.client.gui.DynamoScissor;
import com.galvoto.core.client.gui.page.controls.ControlsRowRenderer;
import com.galvoto.core.client.gui.theme.DynamoTheme;
import com.galvoto.core.client.keybind.KeybindManager;
import com.mojang.blaze3d.platform.InputConstants;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import org.lwjgl.glfw.GLFW;

public final class ControlsPage implements DynamoPage
{
    /**
     * Vertical step per list row: a 22-pixel card plus a 5-pixel gap, which mouseClicked relies on
     * to ignore clicks between rows.
     */
    private static final int ROW_HEIGHT = 27;

    /**
     * Replaced on every refresh; starts as an empty array so render can show a count of 0 before
     * init runs.
     */
    private KeyMapping[] keyMappings = new KeyMapping[0];
    /**
     * Header rows and mapping rows in draw order; scrollOffset and click indices index into this
     * list.
     */
    private final List<DisplayRow> displayRows = new ArrayList<>();
    private final ControlsRowRenderer rowRenderer = new ControlsRowRenderer();
    /**
     * Mapping waiting for a new key; while non-null, clicks and key presses are captured for
     * rebinding instead of handled normally.
     */
    private KeyMapping selectedKeyMapping;

    private int pageX;
    private int pageY;
    private int pageWidth;
    private int pageHeight;
    /**
     * Vertical bounds of the scrolling list, set in init below the two text lines and 20 pixels
     * above the page bottom.
     */
    private int listTop;
    private int listBottom;
    /**
     * Index of the first display row drawn, counted in rows rather than pixels.
     */
    private int scrollOffset;
    private boolean draggingScrollBar = false;
    /**
     * Distance from the handle top to the cursor when grabbed, so a drag keeps the handle under
     * the same point.
     */
    private int scrollDragOffsetY = 0;

    @Override
    public Component getTitle()
    {
        return Component.literal("Controles");
    }

    @Override
    public void init(Screen screen, int x, int y, int width, int height)
    {
        this.pageX = x;
        this.pageY = y;
        this.pageWidth = width;
        this.pageHeight = height;
        this.listTop = this.pageY + 39;
        this.listBottom = this.pageY + this.pageHeight - 20;

        // Also re-clamps a scroll offset left over from an earlier, possibly larger, layout.
        refreshKeyMappings();

        // The page always opens outside capture mode and not dragging.
        this.selectedKeyMapping = null;
        this.draggingScrollBar = false;
    }

    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick, int x, int y, int width, int height)
    {
        Font font = Minecraft.getInstance().font;

        graphics.drawString(font, Component.literal("Controles detectados: " + this.keyMappings.length), x, y, DynamoTheme.TEXT_SECONDARY, false);

        String helpText = this.selectedKeyMapping == null
                ? "Haz clic en un control para cambiarlo. Usa la rueda o arrastra la barra."
                : "Pulsa una tecla o botón del mouse. ESC cancela y SUPR o RETROCESO desactiva.";
        graphics.drawString(font, Component.literal(helpText), x, y + 17,
                this.selectedKeyMapping == null ? DynamoTheme.TEXT_MUTED : DynamoTheme.WARNING, false);

        enableScissor(graphics, this.pageX, this.listTop, this.pageX + this.pageWidth, this.listBottom);

        // One row beyond the visible count is drawn so a partly visible last row appears, and the
        // scissor clips its overflow; a 200-pixel list fits 7 rows and draws up to 8.
        int firstRowIndex = this.scrollOffset;
        int maximumVisibleRows = getVisibleRowCount();
        int endRowIndex = Math.min(this.displayRows.size(), firstRowIndex + maximumVisibleRows + 1);

        for (int rowIndex = firstRowIndex; rowIndex < endRowIndex; rowIndex++)
        {
            int rowY = this.listTop + ((rowIndex - firstRowIndex) * ROW_HEIGHT);
            DisplayRow displayRow = this.displayRows.get(rowIndex);

            if (displayRow.isHeader())
            {
                renderCategoryHeader(graphics, font, displayRow.category, this.pageX, rowY, this.pageWidth);
            }
            else
            {
                KeyMapping keyMapping = displayRow.keyMapping;
                // Width is reduced by 8 pixels to leave a column for the scroll bar at the right
                // edge.
                this.rowRenderer.render(graphics, font, keyMapping, this.selectedKeyMapping == keyMapping,
                    this.pageX, rowY, this.pageWidth - 8, mouseX, mouseY);
            }
        }

        // The scissor is closed before anything else is drawn, so later drawing is not clipped to
        // the list.
        graphics.disableScissor();

        renderScrollBar(graphics);
    }

    private void renderCategoryHeader(GuiGraphics graphics, Font font, String category, int x, int y, int width)
    {
        int visualWidth = width - 8;
        int cardRight = x + visualWidth;

        graphics.fill(x, y, cardRight, y + 22, DynamoTheme.TOP_BAR);
        graphics.fill(x, y, x + 3, y + 22, DynamoTheme.ACCENT);

        String categoryName = getCategoryDisplayName(category);
        graphics.drawString(font, categoryName, x + 10, y + 7, DynamoTheme.ACCENT_HOVER, false);

        // The divider starts 8 pixels after the name and is drawn only if it ends to the right of
        // where it starts, so a long name gets no line.
        int textWidth = font.width(categoryName);
        int lineStartX = x + 18 + textWidth;
        if (lineStartX < cardRight - 8)
        {
            graphics.fill(lineStartX, y + 11, cardRight - 8, y + 12, DynamoTheme.DIVIDER);
        }
    }

    private String getCategoryDisplayName(String category)
    {
        if (category == null || category.isBlank())
        {
            return "OTROS";
        }

        // Minecraft returns the key itself when no translation exists; in that case a name is
        // built from the key, e.g. key.categories.my_mod becomes my mod and then MY MOD.
        Component translated = Component.translatable(category);
        String result = translated.getString();

        if (result.equals(category))
        {
            result = category
                .replace("key.categories.", "")
                .replace("key.category.", "")
                .replace("category.", "")
                .replace('_', ' ')
                .replace('.', ' ');
        }

        // Stripping can leave nothing, e.g. a category of exactly key.categories., so that case
        // also falls back.
        if (result.isBlank())
        {
            return "OTROS";
        }

        return result.toUpperCase();
    }

    private void rebuildDisplayRows()
    {
        this.displayRows.clear();

        // LinkedHashMap keeps categories in the order their first mapping appears, and mappings
        // keep their array order within each category.
        Map<String, List<KeyMapping>> groups = new LinkedHashMap<>();

        for (KeyMapping mapping : this.keyMappings)
        {
            String category = mapping.getCategory();

            // A mapping without a category joins the misc group instead of forming a null-keyed
            // group.
            if (category == null || category.isBlank())
            {
                category = "key.categories.misc";
            }

            groups.computeIfAbsent(category, ignored -> new ArrayList<>()).add(mapping);
        }

        for (Map.Entry<String, List<KeyMapping>> entry : groups.entrySet())
        {
            // Each group gets one header row followed by its mappings.
            this.displayRows.add(DisplayRow.header(entry.getKey()));

            for (KeyMapping mapping : entry.getValue())
            {
                this.displayRows.add(DisplayRow.keyMapping(mapping));
            }
        }
    }

    private void renderScrollBar(GuiGraphics graphics)
    {
        int maximumVisibleRows = getVisibleRowCount();

        // No bar is drawn when every row fits.
        if (this.displayRows.size() <= maximumVisibleRows)
        {
            return;
        }

        int scrollBarX = getScrollBarX();
        graphics.fill(scrollBarX, this.listTop, scrollBarX + 3, this.listBottom, DynamoTheme.DIVIDER);

        int scrollHandleHeight = getScrollHandleHeight();
        int scrollHandleY = getScrollHandleY();
        graphics.fill(scrollBarX, scrollHandleY, scrollBarX + 3, scrollHandleY + scrollHandleHeight, DynamoTheme.ACCENT);
    }

    private int getScrollBarX()
    {
        return this.pageX + this.pageWidth - 3;
    }

    private int getScrollHandleHeight()
    {
        // Handle length matches the visible share of rows but is at least 18 pixels; a 200-pixel
        // bar with 7 of 28 rows visible gives 200*7/28 = 50.
        int visibleRows = getVisibleRowCount();
        int scrollBarHeight = this.listBottom - this.listTop;

        if (this.displayRows.isEmpty())
        {
            return scrollBarHeight;
        }

        return Math.max(18, (scrollBarHeight * visibleRows) / this.displayRows.size());
    }

    private int getScrollHandleY()
    {
        // Maps scrollOffset linearly onto the track left over after the handle; with 150 pixels of
        // travel and a maximum scroll of 21, offset 7 puts the handle 50 pixels below listTop.
        int scrollBarHeight = this.listBottom - this.listTop;
        int scrollHandleHeight = getScrollHandleHeight();
        int scrollHandleTravel = scrollBarHeight - scrollHandleHeight;
        int maximumScroll = getMaximumScroll();

        // Also guards against division by zero when everything fits.
        if (maximumScroll <= 0)
        {
            return this.listTop;
        }

        return this.listTop + (scrollHandleTravel * this.scrollOffset) / maximumScroll;
    }

    private boolean isMouseOverScrollBar(double mouseX, double mouseY)
    {
        if (this.displayRows.size() <= getVisibleRowCount())
        {
            return false;
        }

        int scrollBarX = getScrollBarX();
        // The hit zone runs from 4 pixels left of the 3-pixel bar to 7 pixels right of its start,
        // so it is wider than the drawn bar.
        return mouseX >= scrollBarX - 4 && mouseX <= scrollBarX + 7 && mouseY >= this.listTop && mouseY <= this.listBottom;
    }

    /**
     * Inverse of getScrollHandleY: the handle top is the cursor minus the grab offset, clamped to
     * the track and turned back into a row offset. A handle top 75 pixels below listTop, with 150
     * travel and a maximum of 21, gives 0.5*21 = 10.5, rounded to 11.
     */
    private void updateScrollFromMouse(double mouseY)
    {
        int scrollBarHeight = this.listBottom - this.listTop;
        int scrollHandleHeight = getScrollHandleHeight();
        int scrollHandleTravel = scrollBarHeight - scrollHandleHeight;

        // A handle that fills the track leaves nothing to scroll, and the division by zero travel
        // below is avoided.
        if (scrollHandleTravel <= 0)
        {
            this.scrollOffset = 0;
            return;
        }

        int desiredHandleY = (int)mouseY - this.scrollDragOffsetY;
        desiredHandleY = Math.max(this.listTop, Math.min(desiredHandleY, this.listBottom - scrollHandleHeight));

        double percentage = (double)(desiredHandleY - this.listTop) / scrollHandleTravel;
        this.scrollOffset = (int)Math.round(percentage * getMaximumScroll());
        this.scrollOffset = clampScroll(this.scrollOffset);
    }

    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button)
    {
        // In capture mode any mouse button, clicked anywhere, becomes the new binding, so the
        // click is consumed instead of selecting another row.
        if (this.selectedKeyMapping != null)
        {
            InputConstants.Key mouseKey = InputConstants.Type.MOUSE.getOrCreate(button);
            applySelectedKey(mouseKey);
            return true;
        }

        if (button == 0 && isMouseOverScrollBar(mouseX, mouseY))
        {
            int scrollHandleY = getScrollHandleY();
            int scrollHandleHeight = getScrollHandleHeight();

            // Grabbing the handle keeps the cursor's offset within it. A click elsewhere on the
            // track centres the handle on the cursor, jumps there at once and then continues as a
            // drag.
            if (mouseY >= scrollHandleY && mouseY <= scrollHandleY + scrollHandleHeight)
            {
                this.draggingScrollBar = true;
                this.scrollDragOffsetY = (int)mouseY - scrollHandleY;
            }
            else
            {
                this.draggingScrollBar = true;
                this.scrollDragOffsetY = scrollHandleHeight / 2;
                updateScrollFromMouse(mouseY);
            }

            return true;
        }

        if (!isInsideList(mouseX, mouseY))
        {
            return false;
        }

        // Row index is the pixel offset divided by row height, plus scrollOffset; a click 60
        // pixels into the list with scrollOffset 4 hits visible row 2, display row 6.
        int relativeY = (int)mouseY - this.listTop;
        int clickedVisibleIndex = relativeY / ROW_HEIGHT;
        int clickedIndex = this.scrollOffset + clickedVisibleIndex;

        // Needed because the empty area below the last row still counts as inside the list.
        if (clickedIndex >= 0 && clickedIndex < this.displayRows.size())
        {
            int rowY = this.listTop + (clickedVisibleIndex * ROW_HEIGHT);

            // Clicks in the 5-pixel gap under a row's 22-pixel card are not handled.
            if (mouseY > rowY + 22)
            {
                return false;
            }

            DisplayRow displayRow = this.displayRows.get(clickedIndex);
            // Header clicks are consumed but change nothing.
            if (displayRow.isHeader())
            {
                return true;
            }

            // Only the left button starts capture; other buttons on a mapping row fall through as
            // unhandled.
            if (button == 0)
            {
                this.selectedKeyMapping = displayRow.keyMapping;
                return true;
            }
        }

        return false;
    }

    @Override
    public boolean mouseDragged(double mouseX, double mouseY, int button, double dragX, double dragY)
    {
        // Moves the scroll only while a drag started in mouseClicked is active.
        if (button == 0 && this.draggingScrollBar)
        {
            updateScrollFromMouse(mouseY);
            return true;
        }

        return false;
    }

    @Override
    public boolean mouseReleased(double mouseX, double mouseY, int button)
    {
        // Ends the drag begun in mouseClicked; other releases are left to the caller.
        if (button == 0 && this.draggingScrollBar)
        {
            this.draggingScrollBar = false;
            return true;
        }

        return false;
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY)
    {
        if (!isInsideList(mouseX, mouseY))
        {
            return false;
        }

        // Each wheel event moves exactly one row whatever its size, and the event is consumed
        // anywhere in the list even at a limit.
        if (scrollY > 0.0)
        {
            this.scrollOffset--;
        }
        else if (scrollY < 0.0)
        {
            this.scrollOffset++;
        }

        this.scrollOffset = clampScroll(this.scrollOffset);
        return true;
    }

    @Override
    public boolean keyPressed(int keyCode, int scanCode, int modifiers)
    {
        // Outside capture mode key presses are not consumed and go on to the caller.
        if (this.selectedKeyMapping == null)
        {
            return false;
        }

        // Escape leaves capture mode without changing the binding, so Escape itself cannot be
        // bound here.
        if (keyCode == GLFW.GLFW_KEY_ESCAPE)
        {
            this.selectedKeyMapping = null;
            return true;
        }

        // Delete and Backspace clear the binding through KeybindManager instead of becoming the
        // binding.
        if (keyCode == GLFW.GLFW_KEY_DELETE || keyCode == GLFW.GLFW_KEY_BACKSPACE)
        {
            KeybindManager.disableKeyMapping(this.selectedKeyMapping);
            this.selectedKeyMapping = null;
            refreshKeyMappings();
            return true;
        }

        // Any other key becomes a keyboard binding built from its key code; the scan code and
        // modifiers are not used.
        InputConstants.Key keyboardKey = InputConstants.Type.KEYSYM.getOrCreate(keyCode);
        applySelectedKey(keyboardKey);
        return true;
    }

    /**
     * Used by both mouse and keyboard capture: it writes the key, leaves capture mode and reloads
     * the list. The null guard makes a call outside capture mode do nothing.
     */
    private void applySelectedKey(InputConstants.Key key)
    {
        if (this.selectedKeyMapping == null)
        {
            return;
        }

        KeybindManager.setKeyMapping(this.selectedKeyMapping, key);
        this.selectedKeyMapping = null;
        refreshKeyMappings();
    }

    private void refreshKeyMappings()
    {
        // Rows are rebuilt from the new array, and scrollOffset is clamped again because the row
        // count may have changed.
        this.keyMappings = KeybindManager.getKeyMappings();
        rebuildDisplayRows();
        this.scrollOffset = clampScroll(this.scrollOffset);
    }

    private boolean isInsideList(double mouseX, double mouseY)
    {
        // Bounds are inclusive on every side and include the scroll bar column.
        return mouseX >= this.pageX
            && mouseX <= this.pageX + this.pageWidth
            && mouseY >= this.listTop
            && mouseY <= this.listBottom;
    }

    private int getVisibleRowCount()
    {
        // Reports at least one row even when the list area is shorter than a row, so handle size
        // and maximum scroll are never based on zero rows.
        return Math.max(1, (this.listBottom - this.listTop) / ROW_HEIGHT);
    }

    private int getMaximumScroll()
    {
        // Largest first-row index that still fills the view; 28 rows with 7 visible gives 21, and
        // it is never negative.
        return Math.max(0, this.displayRows.size() - getVisibleRowCount());
    }

    private int clampScroll(int requestedOffset)
    {
        return Math.max(0, Math.min(requestedOffset, getMaximumScroll()));
    }

    private void enableScissor(GuiGraphics graphics, int left, int top, int right, int bottom)
    {
        DynamoScissor.enable(graphics, left, top, right, bottom);
    }

    @Override
    public void removed()
    {
        // Leaving the page drops any pending rebind and drag, so neither carries over to the next
        // visit.
        this.selectedKeyMapping = null;
        this.draggingScrollBar = false;
    }

    /**
     * One entry of the flattened list: a header holds only a category and a mapping row holds only
     * its KeyMapping. isHeader tests the mapping, so a row built with neither counts as a header.
     */
    private static final class DisplayRow
    {
        private final String category;
        private final KeyMapping keyMapping;

        private DisplayRow(String category, KeyMapping keyMapping)
        {
            this.category = category;
            this.keyMapping = keyMapping;
        }

        private static DisplayRow header(String category)
        {
            return new DisplayRow(category, null);
        }

        private static DisplayRow keyMapping(KeyMapping keyMapping)
        {
            return new DisplayRow(null, keyMapping);
        }

        private boolean isHeader()
        {
            return this.keyMapping == null;
        }
    }
}
