/*
 * Builds the profile management page: a header with the active profile and the saved-configuration
 * count, two four-button grids, a one-line name input, a status line and a clipped, scrollable
 * list of profile names. init computes the layout once and stores it in fields. The render code
 * and the click code both read those fields, so what is drawn and where clicks land stay in step.
 * Create, duplicate and rename switch the page into a text-entry operation, and ENTER sends the
 * typed name to ProfileService. After a successful change the list is reloaded from
 * ProfileManager. A non-null preview opens a modal over the page that takes every click, wheel
 * scroll and ESC until it is confirmed or cancelled.
 */
package com.galvoto.core.client.gui.page;

import com.galvoto.core.client.gui.DynamoScissor;
import com.galvoto.core.client.gui.theme.DynamoTheme;
import com.galvoto.core.config.profile.ProfileManager;
import com.galvoto.core.config.profile.ProfilePreview;
import com.galvoto.core.config.profile.ProfileService;
import com.galvoto.core.integration.ConfigProfileService;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import org.lwjgl.glfw.GLFW;

/**
 * Every layout field is zero until init runs, so hit tests and drawing depend on init having been
 * called with the page bounds.
 */
public final class ProfilesPage implements DynamoPage {
    /**
     * Vertical pitch of a list row; each row draws only BUTTON_HEIGHT (22) pixels, leaving a
     * 5-pixel gap that mouseClicked ignores.
     */
    private static final int ROW_HEIGHT = 27;
    private static final int BUTTON_HEIGHT = 22;
    /**
     * Used both between columns and between rows of the button grids.
     */
    private static final int BUTTON_GAP = 8;
    private static final int SECTION_GAP = 7;

    /**
     * NONE means no text entry; the other values send typed characters into inputValue and choose
     * what ENTER runs.
     */
    private enum Operation { NONE, CREATE, DUPLICATE, RENAME }

    private final List<String> profiles = new ArrayList<>();
    /**
     * Row highlighted in the list and the target of activate, preview, duplicate, rename and
     * delete; init replaces it with the active profile when it is null or no longer listed.
     */
    private String selectedProfile;
    /**
     * A blank value hides the line; text starting with "Correcto" is drawn in the success color
     * and anything else in the warning color, so success messages must keep that prefix.
     */
    private String statusMessage = "";
    /**
     * Name being typed, capped at 32 characters by charTyped and prefilled by beginDuplicate and
     * beginRename.
     */
    private String inputValue = "";
    /**
     * Profile armed by the first Eliminar click; a second click while it still equals
     * selectedProfile performs the deletion.
     */
    private String pendingDeleteProfile;
    private Operation operation = Operation.NONE;
    /**
     * While non-null the preview modal is open and intercepts clicks, scrolling and keys.
     */
    private ProfilePreview preview;
    /**
     * Pixel offset into the modal's change list, clamped by mouseScrolled to the overflow height.
     */
    private int previewScrollOffset;

    private int pageX;
    private int pageY;
    private int pageWidth;
    private int pageHeight;
    private int listTop;
    private int listBottom;
    /**
     * Index of the first visible profile row, counted in rows and kept within 0..getMaximumScroll
     * by clampScroll.
     */
    private int scrollOffset;

    private int topButtonsY;
    private int managementButtonsY;
    private int inputFieldY;
    private int statusTextY;
    /**
     * Shared by both button grids, so they always have the same shape.
     */
    private int actionColumns;
    private int actionButtonWidth;

    @Override
    public Component getTitle() {
        return Component.literal("Perfiles");
    }

    @Override
    public void init(final Screen screen, final int x, final int y, final int width, final int height) {
        this.pageX = x;
        this.pageY = y;
        this.pageWidth = width;
        this.pageHeight = height;

        // The layout runs first because listTop comes from it, and profiles are reloaded before
        // clampScroll because the maximum offset depends on the list size.
        this.updateResponsiveLayout();
        // The list takes the rest of the page, ending 10 pixels above its bottom edge.
        this.listBottom = this.pageY + this.pageHeight - 10;

        this.refreshProfiles();
        // Keeps a selection from an earlier visit if that profile still exists.
        if (this.selectedProfile == null || !this.profiles.contains(this.selectedProfile)) {
            this.selectedProfile = ProfileManager.getActiveProfileName();
        }
        this.scrollOffset = this.clampScroll(this.scrollOffset);
    }

    /**
     * Replaces the cached names with the current listing; it is called only from init, Actualizar,
     * deleteSelectedProfile and finishSuccessfulOperation.
     */
    private void refreshProfiles() {
        this.profiles.clear();
        this.profiles.addAll(ProfileManager.listProfiles());
    }

    private void updateResponsiveLayout() {
        // A width of 700 or more gives one row of four buttons, 340 to 699 two rows of two, and
        // anything narrower a single column of four.
        this.actionColumns = this.pageWidth >= 700 ? 4 : this.pageWidth >= 340 ? 2 : 1;
        this.actionButtonWidth = this.calculateGridItemWidth(this.pageWidth, this.actionColumns);

        // With pageY 0 and width 500 (two columns) each grid is 2*22+8 = 52 tall, so the top
        // buttons start at 34, management at 93, the input field at 152, the status text at 179
        // and the list at 195.
        this.topButtonsY = this.pageY + 34;
        this.managementButtonsY = this.topButtonsY + this.calculateGridHeight(4, this.actionColumns) + SECTION_GAP;
        this.inputFieldY = this.managementButtonsY + this.calculateGridHeight(4, this.actionColumns) + SECTION_GAP;
        this.statusTextY = this.inputFieldY + ROW_HEIGHT;
        this.listTop = this.statusTextY + 16;
    }

    /**
     * Splits the width into equal columns after subtracting the gaps, never below 56 pixels; 500
     * pixels in 2 columns gives (500-8)/2 = 246.
     */
    private int calculateGridItemWidth(final int availableWidth, final int columns) {
        // Guards the division against a zero or negative column count.
        final int safeColumns = Math.max(1, columns);
        return Math.max(56, (availableWidth - BUTTON_GAP * (safeColumns - 1)) / safeColumns);
    }

    private int calculateGridHeight(final int itemCount, final int columns) {
        final int safeColumns = Math.max(1, columns);
        // Ceiling division for the row count; 4 items in 1 column give 4 rows, so 4*22 + 3*8 = 112
        // pixels.
        final int rows = (itemCount + safeColumns - 1) / safeColumns;
        return rows * BUTTON_HEIGHT + Math.max(0, rows - 1) * BUTTON_GAP;
    }

    private int getGridX(final int index, final int columns, final int itemWidth) {
        // The column comes from the remainder and the row from the quotient; index 3 in 2 columns
        // lands at column 1, row 1.
        final int column = index % Math.max(1, columns);
        return this.pageX + column * (itemWidth + BUTTON_GAP);
    }

    private int getGridY(final int startY, final int index, final int columns) {
        final int row = index / Math.max(1, columns);
        return startY + row * (BUTTON_HEIGHT + BUTTON_GAP);
    }

    /**
     * Returns the first index whose rectangle, edges included, contains the point, or -1; the
     * 8-pixel gaps keep neighbouring rectangles apart, so at most one can match.
     */
    private int getClickedGridIndex(
            final double mouseX,
            final double mouseY,
            final int startY,
            final int itemCount,
            final int columns,
            final int itemWidth) {
        for (int index = 0; index < itemCount; index++) {
            final int buttonX = this.getGridX(index, columns, itemWidth);
            final int buttonY = this.getGridY(startY, index, columns);
            if (mouseX >= buttonX
                    && mouseX <= buttonX + itemWidth
                    && mouseY >= buttonY
                    && mouseY <= buttonY + BUTTON_HEIGHT) {
                return index;
            }
        }
        return -1;
    }

    @Override
    public void render(final GuiGraphics graphics, final int mouseX, final int mouseY, final float partialTick,
            final int x, final int y, final int width, final int height) {
        final Font font = Minecraft.getInstance().font;

        // The header uses the x and y passed to render, while everything below uses the origin
        // stored by init.
        graphics.drawString(font, Component.literal("Perfil activo: " + ProfileManager.getActiveProfileName()), x, y, DynamoTheme.TEXT_SECONDARY, false);
        graphics.drawString(font, Component.literal("Configuraciones guardadas: " + ConfigProfileService.countSavedConfigurationFiles()), x, y + 17, DynamoTheme.TEXT_MUTED, false);

        this.renderTopButtons(graphics, font, mouseX, mouseY);
        this.renderManagementButtons(graphics, font, mouseX, mouseY);
        this.renderInputField(graphics, font, mouseX, mouseY);
        this.renderStatusMessage(graphics, font);

        // Clips rows to the list area so rows scrolled past, and the partly visible bottom row,
        // are cut at its edges.
        DynamoScissor.enable(graphics, this.pageX, this.listTop, this.pageX + this.pageWidth, this.listBottom);

        final int visibleRows = this.getVisibleRowCount();
        // One row beyond the fully visible count is drawn so a partly visible bottom row still
        // shows; a 95-pixel list holds 3 full rows and draws up to 4.
        final int endIndex = Math.min(this.profiles.size(), this.scrollOffset + visibleRows + 1);

        for (int index = this.scrollOffset; index < endIndex; index++) {
            final int rowY = this.listTop + (index - this.scrollOffset) * ROW_HEIGHT;
            this.renderProfileRow(graphics, font, this.profiles.get(index), rowY, mouseX, mouseY);
        }

        // Clipping is switched off before the modal, which covers the whole page rather than just
        // the list.
        graphics.disableScissor();

        this.renderScrollBar(graphics);

        // Drawn last so it lies over every page control.
        if (this.preview != null) {
            this.renderPreview(graphics, font, mouseX, mouseY);
        }
    }

    private void renderTopButtons(final GuiGraphics graphics, final Font font, final int mouseX, final int mouseY) {
        // The order must match the case indices in handleTopButtons.
        final String[] labels = new String[] {"Activar", "Vista previa", "Aplicar", "Actualizar"};
        for (int index = 0; index < labels.length; index++) {
            this.renderButton(
                    graphics,
                    font,
                    this.getGridX(index, this.actionColumns, this.actionButtonWidth),
                    this.getGridY(this.topButtonsY, index, this.actionColumns),
                    this.actionButtonWidth,
                    labels[index],
                    mouseX,
                    mouseY);
        }
    }

    private void renderManagementButtons(final GuiGraphics graphics, final Font font, final int mouseX, final int mouseY) {
        // A button reads Cancelar while its own operation is active, and Eliminar becomes
        // Confirmar once a profile is armed; the order matches handleManagementButtons.
        final String[] labels = new String[] {
                this.operation == Operation.CREATE ? "Cancelar" : "Crear",
                this.operation == Operation.DUPLICATE ? "Cancelar" : "Duplicar",
                this.operation == Operation.RENAME ? "Cancelar" : "Renombrar",
                this.pendingDeleteProfile != null ? "Confirmar" : "Eliminar"
        };
        for (int index = 0; index < labels.length; index++) {
            this.renderButton(
                    graphics,
                    font,
                    this.getGridX(index, this.actionColumns, this.actionButtonWidth),
                    this.getGridY(this.managementButtonsY, index, this.actionColumns),
                    this.actionButtonWidth,
                    labels[index],
                    mouseX,
                    mouseY);
        }
    }

    private void renderInputField(final GuiGraphics graphics, final Font font, final int mouseX, final int mouseY) {
        final int fieldY = this.inputFieldY;
        final boolean hovered = mouseX >= this.pageX
                && mouseX <= this.pageX + this.pageWidth
                && mouseY >= fieldY
                && mouseY <= fieldY + BUTTON_HEIGHT;

        // A border-colored rectangle with a fill inset by one pixel, the same pattern used for
        // rows and the modal.
        graphics.fill(this.pageX, fieldY, this.pageX + this.pageWidth, fieldY + BUTTON_HEIGHT, DynamoTheme.CARD_BORDER);
        graphics.fill(
                this.pageX + 1,
                fieldY + 1,
                this.pageX + this.pageWidth - 1,
                fieldY + BUTTON_HEIGHT - 1,
                this.operation != Operation.NONE ? DynamoTheme.TOP_BAR : hovered ? DynamoTheme.CARD_BORDER : DynamoTheme.CARD);

        final String visibleText;
        // Shows a hint when idle, the operation instruction while the input is empty, and
        // otherwise the input followed by an underscore used as a caret.
        if (this.operation == Operation.NONE) {
            visibleText = "Selecciona una acción. Los nombres aceptan letras, números, _ y -";
        } else if (this.inputValue.isEmpty()) {
            visibleText = this.getOperationInstruction();
        } else {
            visibleText = this.inputValue + "_";
        }

        graphics.drawString(
                font,
                font.plainSubstrByWidth(visibleText, Math.max(40, this.pageWidth - 16)),
                this.pageX + 8,
                fieldY + 7,
                this.operation != Operation.NONE ? DynamoTheme.ACCENT_HOVER : DynamoTheme.TEXT_MUTED,
                false);
    }

    private String getOperationInstruction() {
        return switch (this.operation) {
            case CREATE -> "Escribe el nombre nuevo y pulsa ENTER";
            case DUPLICATE -> "Escribe el nombre de la copia y pulsa ENTER";
            case RENAME -> "Escribe el nuevo nombre y pulsa ENTER";
            // renderInputField never asks for NONE, but the switch expression must cover every
            // constant.
            case NONE -> "";
        };
    }

    private void renderStatusMessage(final GuiGraphics graphics, final Font font) {
        if (this.statusMessage.isBlank()) {
            return;
        }

        graphics.drawString(
                font,
                Component.literal(font.plainSubstrByWidth(this.statusMessage, Math.max(80, this.pageWidth))),
                this.pageX,
                this.statusTextY,
                this.statusMessage.startsWith("Correcto") ? DynamoTheme.SUCCESS : DynamoTheme.WARNING,
                false);
    }

    private void renderProfileRow(final GuiGraphics graphics, final Font font, final String profileName,
            final int y, final int mouseX, final int mouseY) {
        // Hover covers only the 22-pixel body, not the gap below it.
        final boolean hovered = mouseX >= this.pageX && mouseX <= this.pageX + this.pageWidth && mouseY >= y && mouseY <= y + BUTTON_HEIGHT;
        final boolean selected = profileName.equals(this.selectedProfile);
        final boolean active = profileName.equals(ProfileManager.getActiveProfileName());

        graphics.fill(this.pageX, y, this.pageX + this.pageWidth, y + BUTTON_HEIGHT, DynamoTheme.CARD_BORDER);
        // Selection takes priority over hover when choosing the fill.
        graphics.fill(this.pageX + 1, y + 1, this.pageX + this.pageWidth - 1, y + BUTTON_HEIGHT - 1,
                selected ? DynamoTheme.ACCENT : hovered ? DynamoTheme.CARD_BORDER : DynamoTheme.CARD);
        graphics.drawString(font, Component.literal(profileName), this.pageX + 8, y + 7, selected ? DynamoTheme.BACKGROUND : DynamoTheme.TEXT_PRIMARY, false);
        // The ACTIVO badge is right-aligned, 8 pixels from the row's right edge.
        if (active) {
            final String text = "ACTIVO";
            final int textWidth = font.width(text);
            graphics.drawString(font, Component.literal(text), this.pageX + this.pageWidth - textWidth - 8, y + 7,
                    selected ? DynamoTheme.BACKGROUND : DynamoTheme.SUCCESS, false);
        }
    }

    private void renderPreview(final GuiGraphics graphics, final Font font, final int mouseX, final int mouseY) {
        // Translucent black dims the whole page behind the modal.
        graphics.fill(this.pageX, this.pageY, this.pageX + this.pageWidth, this.pageY + this.pageHeight, 0xAA000000);

        // The margin is a twelfth of the page width, kept within 6..18; at width 500 it is 18,
        // giving a modal 464 wide. mouseClicked and mouseScrolled repeat these formulas, so a
        // change must be made in all three.
        final int modalMargin = Math.max(6, Math.min(18, this.pageWidth / 12));
        final int modalX = this.pageX + modalMargin;
        final int modalY = this.pageY + 14;
        final int modalWidth = Math.max(160, this.pageWidth - modalMargin * 2);
        final int modalHeight = Math.max(150, this.pageHeight - 28);
        final int modalRight = modalX + modalWidth;
        final int modalBottom = modalY + modalHeight;

        graphics.fill(modalX, modalY, modalRight, modalBottom, DynamoTheme.CARD_BORDER);
        graphics.fill(modalX + 1, modalY + 1, modalRight - 1, modalBottom - 1, DynamoTheme.BACKGROUND);

        graphics.drawString(font, Component.literal("Vista previa del perfil: " + this.preview.getProfileName()), modalX + 14, modalY + 13, DynamoTheme.TEXT_PRIMARY, false);
        graphics.drawString(
                font,
                Component.literal("Archivos: " + this.preview.getFileCount() + "  |  Cambios: " + this.preview.getChangeCount()),
                modalX + 14,
                modalY + 31,
                DynamoTheme.TEXT_SECONDARY,
                false);

        // Cancel gets a third of the inner width clamped to 72..98, and confirm gets the rest; at
        // modal width 464 that is 98 and 464-98-36 = 330, each 12 pixels in from the sides.
        final int cancelWidth = Math.max(72, Math.min(98, (modalWidth - 36) / 3));
        final int confirmWidth = Math.max(110, modalWidth - cancelWidth - 36);
        final int buttonY = modalBottom - 34;
        this.renderButton(graphics, font, modalX + 12, buttonY, cancelWidth, "Cancelar", mouseX, mouseY);
        this.renderButton(graphics, font, modalRight - confirmWidth - 12, buttonY, confirmWidth, "Confirmar aplicación", mouseX, mouseY);

        final int listX = modalX + 12;
        final int listTop = modalY + 54;
        final int listRight = modalRight - 12;
        final int listBottom = buttonY - 10;
        DynamoScissor.enable(graphics, listX, listTop, listRight, listBottom);

        // Starting above listTop by the scroll offset moves the content up as the offset grows.
        int currentY = listTop - this.previewScrollOffset;
        for (final ProfilePreview.FileGroup group : this.preview.getFileGroups()) {
            // A group is a 26-pixel header in a 30-pixel slot, plus 38 pixels per change and an
            // 8-pixel trailing gap; getPreviewContentHeight adds up the same numbers, so both must
            // change together.
            final int groupHeight = 30 + group.getChangeCount() * 38;
            // Groups wholly above the viewport are not drawn but still advance currentY, keeping
            // later groups in place.
            if (currentY + groupHeight < listTop) {
                currentY += groupHeight + 8;
                continue;
            }
            // Nothing below the viewport is drawn, so the loop can stop there.
            if (currentY > listBottom) {
                break;
            }

            graphics.fill(listX, currentY, listRight, currentY + 26, DynamoTheme.CARD_BORDER);
            graphics.fill(listX + 1, currentY + 1, listRight - 1, currentY + 25, DynamoTheme.TOP_BAR);

            final String fileTitle = group.getFileName() + "  (" + group.getChangeCount() + ")";
            graphics.drawString(font, Component.literal(font.plainSubstrByWidth(fileTitle, Math.max(80, modalWidth - 44))), listX + 10, currentY + 8, DynamoTheme.ACCENT_HOVER, false);

            currentY += 30;
            for (final ProfilePreview.Change change : group.changes()) {
                // Changes in a partly visible group are drawn only when their 34-pixel card
                // overlaps the viewport; currentY advances either way.
                if (currentY + 34 >= listTop && currentY <= listBottom) {
                    graphics.fill(listX, currentY, listRight, currentY + 34, DynamoTheme.CARD_BORDER);
                    graphics.fill(listX + 1, currentY + 1, listRight - 1, currentY + 33, DynamoTheme.CARD);
                    final String optionName = change.getDisplayName();
                    graphics.drawString(font, Component.literal("• " + font.plainSubstrByWidth(optionName, Math.max(80, modalWidth - 54))), listX + 12, currentY + 6, DynamoTheme.TEXT_PRIMARY, false);
                    final String values = change.currentValue() + "  →  " + change.profileValue();
                    graphics.drawString(font, Component.literal(font.plainSubstrByWidth(values, Math.max(80, modalWidth - 66))), listX + 24, currentY + 21, DynamoTheme.TEXT_SECONDARY, false);
                }
                currentY += 38;
            }
            currentY += 8;
        }

        graphics.disableScissor();

        final int contentHeight = this.getPreviewContentHeight();
        final int viewportHeight = listBottom - listTop;
        // The scroll bar appears only when the content is taller than the viewport.
        if (contentHeight > viewportHeight) {
            final int trackX = modalRight - 6;
            graphics.fill(trackX, listTop, trackX + 3, listBottom, DynamoTheme.DIVIDER);
            // The handle is sized by the visible fraction, at least 18 pixels; a 100-pixel
            // viewport over 228 pixels of content gives a 43-pixel handle with 57 pixels of
            // travel, and offset 64 out of 128 puts it 28 pixels down.
            final int handleHeight = Math.max(18, viewportHeight * viewportHeight / contentHeight);
            // At least 1 so the position division can never divide by zero.
            final int maximum = Math.max(1, contentHeight - viewportHeight);
            final int travel = viewportHeight - handleHeight;
            final int handleY = listTop + travel * this.previewScrollOffset / maximum;
            graphics.fill(trackX, handleY, trackX + 3, handleY + handleHeight, DynamoTheme.ACCENT);
        }
    }

    /**
     * Two groups with 3 and 1 changes give (30+114+8) + (30+38+8) = 228 pixels.
     */
    private int getPreviewContentHeight() {
        if (this.preview == null) {
            return 0;
        }
        int height = 0;
        for (final ProfilePreview.FileGroup group : this.preview.getFileGroups()) {
            height += 30 + group.getChangeCount() * 38 + 8;
        }
        return height;
    }

    private void renderButton(final GuiGraphics graphics, final Font font, final int x, final int y, final int width,
            final String text, final int mouseX, final int mouseY) {
        // Hover edges are inclusive, matching the click tests in getClickedGridIndex and
        // mouseClicked.
        final boolean hovered = mouseX >= x && mouseX <= x + width && mouseY >= y && mouseY <= y + BUTTON_HEIGHT;
        graphics.fill(x, y, x + width, y + BUTTON_HEIGHT, hovered ? DynamoTheme.CARD_BORDER : DynamoTheme.CARD);
        final int textWidth = font.width(text);
        // The label is centered horizontally and sits 7 pixels below the top.
        graphics.drawString(font, Component.literal(text), x + (width - textWidth) / 2, y + 7, DynamoTheme.TEXT_PRIMARY, false);
    }

    @Override
    public boolean mouseClicked(final double mouseX, final double mouseY, final int button) {
        // Only the primary button (index 0) is handled.
        if (button != 0) {
            return false;
        }

        // While the modal is open every left click is consumed, even outside its buttons, so
        // nothing beneath can be used.
        if (this.preview != null) {
            // Same modal geometry as renderPreview so the hit areas match the drawn buttons
            final int modalMargin = Math.max(6, Math.min(18, this.pageWidth / 12));
            final int modalX = this.pageX + modalMargin;
            final int modalY = this.pageY + 14;
            final int modalWidth = Math.max(160, this.pageWidth - modalMargin * 2);
            final int modalHeight = Math.max(150, this.pageHeight - 28);
            final int modalRight = modalX + modalWidth;
            final int modalBottom = modalY + modalHeight;
            final int cancelWidth = Math.max(72, Math.min(98, (modalWidth - 36) / 3));
            final int confirmWidth = Math.max(110, modalWidth - cancelWidth - 36);
            final int buttonY = modalBottom - 34;
            // Hit areas use the same rectangles renderPreview draws for the two buttons.
            if (mouseY >= buttonY && mouseY <= buttonY + BUTTON_HEIGHT) {
                if (mouseX >= modalX + 12 && mouseX <= modalX + 12 + cancelWidth) {
                    this.preview = null;
                    this.previewScrollOffset = 0;
                    this.statusMessage = "Vista previa cancelada.";
                    return true;
                }
                if (mouseX >= modalRight - confirmWidth - 12 && mouseX <= modalRight - 12) {
                    // Confirm applies the active profile; showPreview made the selected profile
                    // active before opening the modal.
                    final boolean applied = ConfigProfileService.applyActiveProfile();
                    this.preview = null;
                    this.previewScrollOffset = 0;
                    this.statusMessage = applied ? "Correcto: perfil aplicado." : "No se pudo aplicar el perfil.";
                    return true;
                }
            }
            return true;
        }

        // Buttons are tested before the list, and the list only when neither grid was hit.
        if (this.handleTopButtons(mouseX, mouseY)) {
            return true;
        }
        if (this.handleManagementButtons(mouseX, mouseY)) {
            return true;
        }

        // Returning false lets the host screen handle clicks outside this page's controls.
        if (!this.isInsideList(mouseX, mouseY)) {
            return false;
        }

        // Row from the distance below listTop; 50 pixels down gives row 1, whose body spans
        // 27..49, so the point is in the gap and the check below rejects it.
        final int visibleIndex = ((int) mouseY - this.listTop) / ROW_HEIGHT;
        final int clickedIndex = this.scrollOffset + visibleIndex;
        // Rejects clicks in empty space after the last profile.
        if (clickedIndex < 0 || clickedIndex >= this.profiles.size()) {
            return false;
        }

        final int rowY = this.listTop + visibleIndex * ROW_HEIGHT;
        if (mouseY > rowY + BUTTON_HEIGHT) {
            return false;
        }

        this.selectedProfile = this.profiles.get(clickedIndex);
        // Choosing a row disarms any pending deletion.
        this.pendingDeleteProfile = null;
        this.statusMessage = "Seleccionado: " + this.selectedProfile;
        return true;
    }

    private boolean handleTopButtons(final double mouseX, final double mouseY) {
        final int clickedIndex = this.getClickedGridIndex(
                mouseX, mouseY, this.topButtonsY, 4, this.actionColumns, this.actionButtonWidth);

        // Indices follow the label order in renderTopButtons.
        switch (clickedIndex) {
            case 0 -> {
                this.activateSelectedProfile();
                return true;
            }
            case 1 -> {
                this.showPreview();
                return true;
            }
            case 2 -> {
                // Here a false result is reported as the profile having no configurations.
                final boolean applied = ConfigProfileService.applyActiveProfile();
                this.statusMessage = applied
                        ? "Correcto: perfil aplicado."
                        : "El perfil no tiene configuraciones.";
                return true;
            }
            case 3 -> {
                this.refreshProfiles();
                // Refreshing always resets the selection to the active profile, unlike init, which
                // keeps a selection that still exists.
                this.selectedProfile = ProfileManager.getActiveProfileName();
                this.scrollOffset = this.clampScroll(this.scrollOffset);
                this.statusMessage = "Correcto: lista actualizada.";
                return true;
            }
            default -> {
                return false;
            }
        }
    }

    private boolean handleManagementButtons(final double mouseX, final double mouseY) {
        final int clickedIndex = this.getClickedGridIndex(
                mouseX, mouseY, this.managementButtonsY, 4, this.actionColumns, this.actionButtonWidth);

        // Indices follow the label order in renderManagementButtons.
        return switch (clickedIndex) {
            case 0 -> {
                // Create needs no selection, unlike duplicate, rename and delete.
                this.toggleOperation(Operation.CREATE);
                yield true;
            }
            case 1 -> {
                this.beginDuplicate();
                yield true;
            }
            case 2 -> {
                this.beginRename();
                yield true;
            }
            case 3 -> {
                this.deleteSelectedProfile();
                yield true;
            }
            default -> false;
        };
    }

    private void showPreview() {
        if (!this.hasSelectedProfile()) {
            this.statusMessage = "Selecciona un perfil.";
            return;
        }
        // The preview is built from the active profile, so the selected one is made active first;
        // cancelling the modal makes no further call to ProfileManager.
        if (!this.selectedProfile.equals(ProfileManager.getActiveProfileName())) {
            ProfileManager.setActiveProfile(this.selectedProfile);
        }
        this.preview = ConfigProfileService.previewActiveProfile();
        this.previewScrollOffset = 0;
        // An empty preview is dropped at once, so the modal never opens and only the message
        // shows.
        if (this.preview.isEmpty()) {
            this.statusMessage = "El perfil ya coincide con la configuración actual.";
            this.preview = null;
        }
    }

    /**
     * Clicking the button of the operation already running cancels it; otherwise the page switches
     * to the requested operation with an empty input and disarms any deletion.
     */
    private void toggleOperation(final Operation requestedOperation) {
        if (this.operation == requestedOperation) {
            this.cancelOperation();
            return;
        }

        this.pendingDeleteProfile = null;
        this.operation = requestedOperation;
        this.inputValue = "";
        this.statusMessage = "Escribe el nombre y pulsa ENTER.";
    }

    private void beginDuplicate() {
        if (!this.hasSelectedProfile()) {
            this.statusMessage = "Selecciona un perfil para duplicar.";
            return;
        }

        if (this.operation == Operation.DUPLICATE) {
            this.cancelOperation();
            return;
        }

        this.pendingDeleteProfile = null;
        this.operation = Operation.DUPLICATE;
        // The input is prefilled with a suggested copy name, so selecting base suggests
        // base_copia.
        this.inputValue = this.selectedProfile + "_copia";
        this.statusMessage = "ENTER para duplicar | ESC para cancelar";
    }

    private void beginRename() {
        if (!this.hasSelectedProfile()) {
            this.statusMessage = "Selecciona un perfil para renombrar.";
            return;
        }

        if (this.operation == Operation.RENAME) {
            this.cancelOperation();
            return;
        }

        this.pendingDeleteProfile = null;
        this.operation = Operation.RENAME;
        // Prefilled with the current name; pressing ENTER without editing produces the same-name
        // message rather than a service call.
        this.inputValue = this.selectedProfile;
        this.statusMessage = "ENTER para renombrar | ESC para cancelar";
    }

    /**
     * Used by the toggle clicks and ESC; the selection and list scroll stay as they are.
     */
    private void cancelOperation() {
        this.operation = Operation.NONE;
        this.inputValue = "";
        this.statusMessage = "Operación cancelada.";
    }

    private boolean hasSelectedProfile() {
        // A blank name counts as no selection.
        return this.selectedProfile != null && !this.selectedProfile.isBlank();
    }

    /**
     * Runs only from ENTER in keyPressed.
     */
    private void executeCurrentOperation() {
        switch (this.operation) {
            case CREATE -> this.createNewProfile();
            case DUPLICATE -> this.duplicateSelectedProfile();
            case RENAME -> this.renameSelectedProfile();
            case NONE -> {
            }
        }
    }

    private void createNewProfile() {
        // The input is trimmed before the empty check and the service call.
        final String profileName = this.inputValue.trim();

        if (profileName.isEmpty()) {
            this.statusMessage = "El nombre no puede estar vacío.";
            return;
        }

        // ProfileService decides whether the name is valid or already taken; on false the
        // operation stays open so the user can edit the name and retry.
        final boolean created = ProfileService.createProfile(profileName);

        if (!created) {
            this.statusMessage = "No se pudo crear. Revisa el nombre o si ya existe.";
            return;
        }

        this.finishSuccessfulOperation(profileName, "Correcto: perfil creado.");
    }

    private void duplicateSelectedProfile() {
        if (!this.hasSelectedProfile()) {
            this.statusMessage = "Selecciona un perfil para duplicar.";
            return;
        }

        final String targetProfile = this.inputValue.trim();

        if (targetProfile.isEmpty()) {
            this.statusMessage = "El nombre no puede estar vacío.";
            return;
        }

        // Copies the selected profile, which need not be the active one.
        final boolean duplicated = ProfileService.duplicateProfile(this.selectedProfile, targetProfile);

        if (!duplicated) {
            this.statusMessage = "No se pudo duplicar. Revisa el nombre o si ya existe.";
            return;
        }

        this.finishSuccessfulOperation(targetProfile, "Correcto: perfil duplicado.");
    }

    private void renameSelectedProfile() {
        if (!this.hasSelectedProfile()) {
            this.statusMessage = "Selecciona un perfil para renombrar.";
            return;
        }

        final String currentProfile = this.selectedProfile;
        final String targetProfile = this.inputValue.trim();

        if (targetProfile.isEmpty()) {
            this.statusMessage = "El nombre no puede estar vacío.";
            return;
        }

        // An unchanged name is caught here before any service call.
        if (currentProfile.equals(targetProfile)) {
            this.statusMessage = "El nuevo nombre es igual al actual.";
            return;
        }

        final boolean renamed = ProfileService.renameProfile(currentProfile, targetProfile);

        if (!renamed) {
            this.statusMessage = "No se pudo renombrar. Revisa el nombre o si ya existe.";
            return;
        }

        this.finishSuccessfulOperation(targetProfile, "Correcto: perfil renombrado.");
    }

    private void deleteSelectedProfile() {
        if (!this.hasSelectedProfile()) {
            this.statusMessage = "Selecciona un perfil para eliminar.";
            return;
        }

        // default is protected in any letter case, and the check runs before arming, so it can
        // never become pending.
        if ("default".equalsIgnoreCase(this.selectedProfile)) {
            this.pendingDeleteProfile = null;
            this.statusMessage = "El perfil default no se puede eliminar.";
            return;
        }

        // The first click arms the selected profile and relabels the button Confirmar; a second
        // click deletes it, and selecting another row in between disarms it.
        if (!this.selectedProfile.equals(this.pendingDeleteProfile)) {
            // Arming cancels any naming operation, so an operation and an armed deletion never
            // coexist.
            this.operation = Operation.NONE;
            this.inputValue = "";
            this.pendingDeleteProfile = this.selectedProfile;
            this.statusMessage = "Pulsa Confirmar para eliminar " + this.selectedProfile;
            return;
        }

        final boolean deleted = ProfileService.deleteProfile(this.selectedProfile);
        // Disarmed whether or not the deletion succeeded, so a retry must arm again.
        this.pendingDeleteProfile = null;

        if (!deleted) {
            this.statusMessage = "No se pudo eliminar el perfil.";
            return;
        }

        this.refreshProfiles();
        // The deleted name is gone, so the selection falls back to the active profile.
        this.selectedProfile = ProfileManager.getActiveProfileName();
        this.scrollOffset = this.clampScroll(this.scrollOffset);
        this.statusMessage = "Correcto: perfil eliminado.";
    }

    /**
     * Shared ending for create, duplicate and rename: it reloads names, selects the resulting
     * profile, closes the input and clamps scroll to the new list size without scrolling the new
     * row into view.
     */
    private void finishSuccessfulOperation(final String profileName, final String message) {
        this.refreshProfiles();
        this.selectedProfile = profileName;
        this.operation = Operation.NONE;
        this.inputValue = "";
        this.pendingDeleteProfile = null;
        this.scrollOffset = this.clampScroll(this.scrollOffset);
        this.statusMessage = message;
    }

    private void activateSelectedProfile() {
        if (!this.hasSelectedProfile()) {
            this.statusMessage = "Selecciona un perfil.";
            return;
        }

        // Only the result is reported; the list and selection are left as they are.
        final boolean activated = ProfileManager.setActiveProfile(this.selectedProfile);
        this.statusMessage = activated
                ? "Correcto: perfil activado."
                : "No se pudo activar el perfil.";
    }

    @Override
    public boolean mouseScrolled(final double mouseX, final double mouseY, final double scrollX, final double scrollY) {
        if (this.preview != null) {
            // Each notch moves the modal list 24 pixels, wherever the pointer is.
            if (scrollY > 0) {
                this.previewScrollOffset -= 24;
            } else if (scrollY < 0) {
                this.previewScrollOffset += 24;
            }
            // Repeats the geometry from renderPreview to find the viewport height.
            final int modalY = this.pageY + 14;
            final int modalHeight = Math.max(150, this.pageHeight - 28);
            final int modalBottom = modalY + modalHeight;
            final int listTop = modalY + 54;
            final int buttonY = modalBottom - 34;
            final int listBottom = buttonY - 10;
            final int viewportHeight = listBottom - listTop;
            final int maximum = Math.max(0, this.getPreviewContentHeight() - viewportHeight);
            // For 228 pixels of content in a 100-pixel viewport the offset is kept within 0..128.
            this.previewScrollOffset = Math.max(0, Math.min(this.previewScrollOffset, maximum));
            return true;
        }
        // The profile list scrolls only while the pointer is over it.
        if (!this.isInsideList(mouseX, mouseY)) {
            return false;
        }

        if (scrollY > 0) {
            // Positive scrollY is upward and moves one row per notch.
            this.scrollOffset--;
        } else if (scrollY < 0) {
            this.scrollOffset++;
        }

        this.scrollOffset = this.clampScroll(this.scrollOffset);
        return true;
    }

    private boolean isInsideList(final double mouseX, final double mouseY) {
        return mouseX >= this.pageX
                && mouseX <= this.pageX + this.pageWidth
                && mouseY >= this.listTop
                && mouseY <= this.listBottom;
    }

    private int getVisibleRowCount() {
        // At least 1 even when the list area is shorter than a row.
        return Math.max(1, (this.listBottom - this.listTop) / ROW_HEIGHT);
    }

    private int getMaximumScroll() {
        // Ten profiles with 3 visible rows allow offsets 0..7.
        return Math.max(0, this.profiles.size() - this.getVisibleRowCount());
    }

    private int clampScroll(final int requestedOffset) {
        return Math.max(0, Math.min(requestedOffset, this.getMaximumScroll()));
    }

    private void renderScrollBar(final GuiGraphics graphics) {
        final int visibleRows = this.getVisibleRowCount();
        // No bar when every profile fits.
        if (this.profiles.size() <= visibleRows) {
            return;
        }

        final int barX = this.pageX + this.pageWidth - 3;
        final int trackHeight = this.listBottom - this.listTop;

        graphics.fill(barX, this.listTop, barX + 3, this.listBottom, DynamoTheme.DIVIDER);

        // With a 95-pixel track and 3 of 10 rows visible, the handle is max(18, 28) = 28 pixels
        // with 67 of travel, so offset 7 puts it at the bottom.
        final int handleHeight = Math.max(18, trackHeight * visibleRows / this.profiles.size());
        final int maximumScroll = this.getMaximumScroll();
        final int handleTravel = trackHeight - handleHeight;

        int handleY = this.listTop;
        if (maximumScroll > 0) {
            handleY += handleTravel * this.scrollOffset / maximumScroll;
        }

        graphics.fill(barX, handleY, barX + 3, handleY + handleHeight, DynamoTheme.ACCENT);
    }

    @Override
    public boolean keyPressed(final int keyCode, final int scanCode, final int modifiers) {
        // In the modal, ESC closes it without a status message and other keys are left to the
        // host.
        if (this.preview != null) {
            if (keyCode == GLFW.GLFW_KEY_ESCAPE) {
                this.preview = null;
                this.previewScrollOffset = 0;
                return true;
            }
            return false;
        }
        // With no operation, keys go unhandled so the host screen can react to them.
        if (this.operation == Operation.NONE) {
            return false;
        }

        if (keyCode == GLFW.GLFW_KEY_ESCAPE) {
            this.cancelOperation();
            return true;
        }

        if (keyCode == GLFW.GLFW_KEY_ENTER || keyCode == GLFW.GLFW_KEY_KP_ENTER) {
            this.executeCurrentOperation();
            return true;
        }

        // Removes the last character, and is still consumed when the input is empty.
        if (keyCode == GLFW.GLFW_KEY_BACKSPACE) {
            if (!this.inputValue.isEmpty()) {
                this.inputValue = this.inputValue.substring(0, this.inputValue.length() - 1);
            }
            return true;
        }

        if (keyCode == GLFW.GLFW_KEY_DELETE) {
            this.inputValue = "";
            return true;
        }

        // Every other key is consumed while typing, so host shortcuts do not fire.
        return true;
    }

    @Override
    public boolean charTyped(final char codePoint, final int modifiers) {
        if (this.preview != null || this.operation == Operation.NONE) {
            return false;
        }

        // Characters beyond 32 are swallowed silently.
        if (this.inputValue.length() >= 32) {
            return true;
        }

        // Character.isLetterOrDigit accepts any Unicode letter or digit, not just ASCII.
        final boolean validCharacter = Character.isLetterOrDigit(codePoint)
                || codePoint == '_'
                || codePoint == '-';

        if (!validCharacter) {
            this.statusMessage = "Solo usa letras, números, _ y -";
            return true;
        }

        this.inputValue += codePoint;
        this.statusMessage = "ENTER confirma | ESC cancela";
        return true;
    }

    @Override
    public void removed() {
        // Clears transient state when the page is left, but keeps selectedProfile and scrollOffset
        // so init can restore or correct them.
        this.statusMessage = "";
        this.operation = Operation.NONE;
        this.inputValue = "";
        this.pendingDeleteProfile = null;
        this.preview = null;
        this.previewScrollOffset = 0;
    }
}
