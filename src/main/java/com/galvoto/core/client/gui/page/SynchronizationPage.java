/*
 * Draws a status dashboard from the shared SynchronizationState: three rows of paired cards, a
 * details panel with download, manifest and incremental progress, and a button that calls
 * NetworkBootstrap.requestManifestNow. init must run before render and mouseClicked, because it
 * stores the page bounds and the button rectangle that both of them use. render places the button
 * from those stored fields, not from its own x, y, width and height arguments. Each frame reads
 * the state again after refreshProfileMatch, so the page keeps no copy of it between frames.
 */
package com.galvoto.core.client.gui.page;

import com.galvoto.core.client.gui.theme.DynamoTheme;
import com.galvoto.core.network.NetworkBootstrap;
import com.galvoto.core.network.SynchronizationState;

import java.util.Locale;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

public final class SynchronizationPage implements DynamoPage {
    private static final int GAP = 8;
    private static final int CARD_HEIGHT = 44;
    private static final int BUTTON_HEIGHT = 22;

    /**
     * Page bounds as passed to init; only the button geometry is derived from them.
     */
    private int pageX;
    private int pageY;
    private int pageWidth;
    private int pageHeight;
    /**
     * Button rectangle shared by renderButton for drawing and mouseClicked for hit testing, so the
     * drawn button and the clickable area always match.
     */
    private int buttonX;
    private int buttonY;
    private int buttonWidth;

    @Override
    public Component getTitle() {
        return Component.literal("Sincronización");
    }

    @Override
    public void init(Screen screen, int x, int y, int width, int height) {
        pageX = x;
        pageY = y;
        pageWidth = width;
        pageHeight = height;
        // The button is at most 180 px wide and never wider than the page, and sits at the
        // bottom-left so its lower edge meets the page's lower edge.
        buttonWidth = Math.min(180, pageWidth);
        buttonX = pageX;
        buttonY = pageY + pageHeight - BUTTON_HEIGHT;
    }

    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick, int x, int y, int width, int height) {
        Font font = Minecraft.getInstance().font;
        // Called before any card reads isProfileMatching, so both profile cards and the final
        // status use the comparison from this frame.
        SynchronizationState.refreshProfileMatch();

        graphics.drawString(font, Component.literal("Estado de sincronización"), x, y, DynamoTheme.TEXT_PRIMARY, false);
        graphics.fill(x, y + 18, x + width, y + 19, DynamoTheme.DIVIDER);

        // Two card columns only from 420 px up; for example, width 500 gives cardWidth (500 - 8) /
        // 2 = 246, and two 246 px cards plus the 8 px gap fill exactly 500.
        int columns = width >= 420 ? 2 : 1;
        int cardWidth = columns == 2 ? (width - GAP) / 2 : width;
        // Cards start 28 px down, below the header text and the one-pixel divider at y + 18.
        int currentY = y + 28;
        currentY = renderCardPair(graphics, font, x, currentY, cardWidth, columns,
                "Servidor Dynamo Core", SynchronizationState.isServerDetected() ? "DETECTADO" : "NO DETECTADO",
                SynchronizationState.isServerDetected() ? DynamoTheme.SUCCESS : DynamoTheme.WARNING,
                "Sincronización", SynchronizationState.isSynchronizationEnabled() ? "ACTIVADA" : "DESACTIVADA",
                SynchronizationState.isSynchronizationEnabled() ? DynamoTheme.SUCCESS : DynamoTheme.WARNING);
        currentY = renderCardPair(graphics, font, x, currentY, cardWidth, columns,
                "Versión cliente", SynchronizationState.getClientVersion(), DynamoTheme.ACCENT,
                "Versión servidor", SynchronizationState.getServerVersion(),
                SynchronizationState.isVersionMatching() ? DynamoTheme.SUCCESS : DynamoTheme.WARNING);
        currentY = renderCardPair(graphics, font, x, currentY, cardWidth, columns,
                "Perfil activo", SynchronizationState.getActiveProfile(),
                SynchronizationState.isProfileMatching() ? DynamoTheme.SUCCESS : DynamoTheme.WARNING,
                "Perfil requerido", SynchronizationState.getRequiredProfile(),
                SynchronizationState.isProfileMatching() ? DynamoTheme.SUCCESS : DynamoTheme.WARNING);

        // The panel fills the space above the button, less a gap, with a 70 px floor; for example,
        // buttonY 300 and currentY 200 give 92, while currentY 260 leaves 32, which is raised to
        // 70.
        int availableDetailsHeight = Math.max(70, buttonY - currentY - GAP);
        renderDetailsPanel(graphics, font, x, currentY, width, availableDetailsHeight);
        renderButton(graphics, font, buttonX, buttonY, buttonWidth, "Sincronizar ahora", mouseX, mouseY);
    }

    /**
     * Returns the y at which the next row starts: side by side the row advances one card plus a
     * gap (52 px), and stacked in one column it advances two of each (104 px).
     */
    private int renderCardPair(GuiGraphics graphics, Font font, int x, int y, int cardWidth, int columns,
                               String firstLabel, String firstValue, int firstColor,
                               String secondLabel, String secondValue, int secondColor) {
        renderCard(graphics, font, x, y, cardWidth, CARD_HEIGHT, firstLabel, firstValue, firstColor);
        if (columns == 2) {
            renderCard(graphics, font, x + cardWidth + GAP, y, cardWidth, CARD_HEIGHT, secondLabel, secondValue, secondColor);
            return y + CARD_HEIGHT + GAP;
        }
        renderCard(graphics, font, x, y + CARD_HEIGHT + GAP, cardWidth, CARD_HEIGHT, secondLabel, secondValue, secondColor);
        return y + CARD_HEIGHT * 2 + GAP * 2;
    }

    /**
     * The one-pixel border comes from filling the whole rectangle in the border colour and then
     * filling an inset rectangle in the card colour; cards are drawn the same way.
     */
    private void renderDetailsPanel(GuiGraphics graphics, Font font, int x, int y, int width, int height) {
        graphics.fill(x, y, x + width, y + height, DynamoTheme.CARD_BORDER);
        graphics.fill(x + 1, y + 1, x + width - 1, y + height - 1, DynamoTheme.CARD);

        int padding = 9;
        int contentX = x + padding;
        // The text area never drops below 60 px, even when the panel is narrower than that plus
        // its padding.
        int contentWidth = Math.max(60, width - padding * 2);
        int textY = y + 8;
        String finalStatus = SynchronizationState.isFullySynchronized() ? "SINCRONIZADO" : "REQUIERE ATENCIÓN";
        graphics.drawString(font, Component.literal(finalStatus), contentX, textY,
                SynchronizationState.isFullySynchronized() ? DynamoTheme.SUCCESS : DynamoTheme.WARNING, false);
        textY += 15;
        drawClippedLine(graphics, font, SynchronizationState.getStatusMessage(), contentX, textY, contentWidth, DynamoTheme.TEXT_SECONDARY);
        textY += 15;

        String[] detailLabels = {"Descarga", "Manifiesto", "Incremental"};
        String[] detailValues = {getDownloadStatusText(), getManifestStatusText(), getIncrementalStatusText()};
        int[] detailColors = {getDownloadColor(), getManifestColor(), getIncrementalColor()};
        // Detail lines go into two columns only when the content area reaches 420 px, which means
        // a panel at least 438 px wide.
        int detailsColumns = contentWidth >= 420 ? 2 : 1;
        int columnGap = 12;
        int detailsWidth = detailsColumns == 2 ? (contentWidth - columnGap) / 2 : contentWidth;

        // In two columns, indices 0 and 1 share row 0 and index 2 starts row 1 in column 0; in one
        // column each index gets its own row, 17 px apart.
        for (int index = 0; index < detailLabels.length; index++) {
            int column = detailsColumns == 2 ? index % 2 : 0;
            int row = detailsColumns == 2 ? index / 2 : index;
            int lineX = contentX + column * (detailsWidth + columnGap);
            int lineY = textY + row * 17;
            String text = detailLabels[index] + ": " + detailValues[index];
            drawClippedLine(graphics, font, text, lineX, lineY, detailsWidth, detailColors[index]);
        }

        // Must match the row count produced by the loop above: three details fill two rows in two
        // columns and three rows in one column, so adding a detail also means changing this.
        int rowsUsed = detailsColumns == 2 ? 2 : 3;
        int infoY = textY + rowsUsed * 17;
        String manifestSummary = "Archivos: " + SynchronizationState.getManifestMatchingFileCount() + " iguales, "
                + SynchronizationState.getManifestMissingFileCount() + " faltantes, "
                + SynchronizationState.getManifestModifiedFileCount() + " modificados";
        drawClippedLine(graphics, font, manifestSummary, contentX, infoY, contentWidth, DynamoTheme.TEXT_MUTED);
        infoY += 15;
        String progress = "Progreso: " + SynchronizationState.getIncrementalCompletedFiles() + "/"
                + SynchronizationState.getIncrementalTotalFiles() + " | "
                + formatBytes(SynchronizationState.getIncrementalReceivedBytes());
        drawClippedLine(graphics, font, progress, contentX, infoY, contentWidth, DynamoTheme.TEXT_SECONDARY);

        String currentFile = SynchronizationState.getIncrementalCurrentFile();
        // The current file line is drawn only when there is a name and its top stays more than 4
        // px above the panel's bottom edge.
        if (!currentFile.isBlank() && infoY + 15 < y + height - 4) {
            drawClippedLine(graphics, font, currentFile, contentX, infoY + 15, contentWidth, DynamoTheme.TEXT_MUTED);
        }
    }

    /**
     * Cuts the text to the given width instead of wrapping it, treats null as empty, and uses at
     * least 20 px so very narrow cards still show a few characters.
     */
    private void drawClippedLine(GuiGraphics graphics, Font font, String text, int x, int y, int width, int color) {
        graphics.drawString(font, Component.literal(font.plainSubstrByWidth(text == null ? "" : text, Math.max(20, width))), x, y, color, false);
    }

    /**
     * Switch expressions over an enum with no default must cover every constant, so adding a new
     * status will not compile until it is mapped here and in the matching colour method.
     */
    private String getManifestStatusText() {
        return switch (SynchronizationState.getManifestStatus()) {
            case IDLE -> "EN ESPERA";
            case REQUESTING -> "SOLICITANDO";
            case COMPARING -> "COMPARANDO";
            case UP_TO_DATE -> "ACTUALIZADO";
            case DIFFERENCES_FOUND -> "CON DIFERENCIAS";
            case FAILED -> "ERROR";
        };
    }

    /**
     * Idle is muted, work in progress uses the accent, success is green-coded, and both
     * differences and failure use the warning colour.
     */
    private int getManifestColor() {
        return switch (SynchronizationState.getManifestStatus()) {
            case IDLE -> DynamoTheme.TEXT_MUTED;
            case REQUESTING, COMPARING -> DynamoTheme.ACCENT;
            case UP_TO_DATE -> DynamoTheme.SUCCESS;
            case DIFFERENCES_FOUND, FAILED -> DynamoTheme.WARNING;
        };
    }

    private String getDownloadStatusText() {
        return switch (SynchronizationState.getDownloadStatus()) {
            case IDLE -> "EN ESPERA";
            case REQUESTING -> "SOLICITANDO";
            case INSTALLING -> "INSTALANDO";
            case COMPLETED -> "COMPLETADA";
            case FAILED -> "ERROR";
        };
    }

    /**
     * Uses the same colour scheme as the manifest: both active stages share the accent colour.
     */
    private int getDownloadColor() {
        return switch (SynchronizationState.getDownloadStatus()) {
            case IDLE -> DynamoTheme.TEXT_MUTED;
            case REQUESTING, INSTALLING -> DynamoTheme.ACCENT;
            case COMPLETED -> DynamoTheme.SUCCESS;
            case FAILED -> DynamoTheme.WARNING;
        };
    }


    private String getIncrementalStatusText() {
        return switch (SynchronizationState.getIncrementalStatus()) {
            case IDLE -> "EN ESPERA";
            case REQUESTING_FILE -> "SOLICITANDO";
            case RECEIVING -> "DESCARGANDO";
            case APPLYING -> "APLICANDO";
            case COMPLETED -> "COMPLETADO";
            case FAILED -> "ERROR";
        };
    }

    /**
     * All three active stages share the accent colour, so colour alone does not separate
     * requesting, receiving and applying.
     */
    private int getIncrementalColor() {
        return switch (SynchronizationState.getIncrementalStatus()) {
            case IDLE -> DynamoTheme.TEXT_MUTED;
            case REQUESTING_FILE, RECEIVING, APPLYING -> DynamoTheme.ACCENT;
            case COMPLETED -> DynamoTheme.SUCCESS;
            case FAILED -> DynamoTheme.WARNING;
        };
    }

    /**
     * Uses 1024-based units, one decimal place and Locale.ROOT for a dot separator; 1023 gives
     * "1023 B", 1536 gives "1.5 KiB", and 5242880 gives "5.0 MiB". There is no larger unit, so
     * bigger sizes stay in MiB.
     */
    private String formatBytes(long bytes) {
        if (bytes < 1024) {
            return bytes + " B";
        }
        if (bytes < 1024 * 1024) {
            return String.format(Locale.ROOT, "%.1f KiB", bytes / 1024.0D);
        }
        return String.format(Locale.ROOT, "%.1f MiB", bytes / (1024.0D * 1024.0D));
    }

    private void renderButton(GuiGraphics graphics, Font font, int x, int y, int width, String text, int mouseX, int mouseY) {
        // Inclusive on every edge, the same test mouseClicked uses.
        boolean hovered = mouseX >= x && mouseX <= x + width && mouseY >= y && mouseY <= y + BUTTON_HEIGHT;
        graphics.fill(x, y, x + width, y + BUTTON_HEIGHT, hovered ? DynamoTheme.CARD_BORDER : DynamoTheme.CARD);
        int textWidth = font.width(text);
        // Centred horizontally from the measured text width; the fixed 7 px offset places the text
        // vertically inside the 22 px button.
        graphics.drawString(font, Component.literal(text), x + (width - textWidth) / 2, y + 7, DynamoTheme.TEXT_PRIMARY, false);
    }

    /**
     * The label sits 8 px and the value 25 px below the top, both inset 9 px from each side, so
     * the text width is the card width minus 18.
     */
    private void renderCard(GuiGraphics graphics, Font font, int x, int y, int width, int height,
                            String label, String value, int valueColor) {
        graphics.fill(x, y, x + width, y + height, DynamoTheme.CARD_BORDER);
        graphics.fill(x + 1, y + 1, x + width - 1, y + height - 1, DynamoTheme.CARD);
        drawClippedLine(graphics, font, label, x + 9, y + 8, width - 18, DynamoTheme.TEXT_SECONDARY);
        drawClippedLine(graphics, font, value, x + 9, y + 25, width - 18, valueColor);
    }

    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        // Only button 0, the primary button, is handled; every other button returns false, so the
        // click is reported as not used.
        if (button != 0) {
            return false;
        }
        // Uses the rectangle stored by init, which render also uses to draw the button.
        if (mouseX >= buttonX && mouseX <= buttonX + buttonWidth && mouseY >= buttonY && mouseY <= buttonY + BUTTON_HEIGHT) {
            // Returning true marks the click as used after the manifest request is sent.
            NetworkBootstrap.requestManifestNow();
            return true;
        }
        return false;
    }
}
