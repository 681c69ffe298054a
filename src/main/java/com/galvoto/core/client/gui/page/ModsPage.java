/*
 * Lists the installed mods and the supported config files under the loader's config folder,
 * filters both by typed search text, and opens a chosen file in an embedded config editor. init
 * loads both lists. render, mouseClicked, mouseScrolled, keyPressed and charTyped then share the
 * page state: the active tab, the selected mod, the search text and one scrollOffset used by
 * whichever list is showing. While selectedConfigurationFile is non-null, drawing and all input go
 * to UniversalConfigEditor until closeConfiguration returns the page to the lists. The visible
 * file rows are rebuilt from configurationFiles whenever the mod filter or the search text
 * changes.
 */
package com.galvoto.core.client.gui.page;

import com.galvoto.core.client.gui.DynamoScissor;
import com.galvoto.core.client.gui.editor.UniversalConfigEditor;
import com.galvoto.core.client.gui.theme.DynamoTheme;
import com.galvoto.core.config.Configuration;
import com.galvoto.core.config.JsonConfiguration;
import com.galvoto.core.config.PropertyConfiguration;
import com.galvoto.core.config.TomlConfiguration;
import com.galvoto.core.integration.DynamoModAdapter;
import com.galvoto.core.integration.ModRegistry;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.stream.Stream;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.neoforged.fml.ModList;
import net.neoforged.fml.loading.FMLPaths;
import net.neoforged.neoforgespi.language.IModInfo;
import org.lwjgl.glfw.GLFW;

public final class ModsPage implements DynamoPage {
    /**
     * Vertical pitch of one list row: rows are drawn 22 pixels tall, so the remaining 5 pixels
     * form a gap that the click handlers reject.
     */
    private static final int ROW_HEIGHT = 27;

    /**
     * While a file is selected, render and every input method forward to this editor instead of
     * drawing or handling the lists.
     */
    private final UniversalConfigEditor universalEditor = new UniversalConfigEditor();
    /**
     * Snapshot of the loader's mod list, refilled and re-sorted on each init so row indices match
     * between render and click handling.
     */
    private final List<IModInfo> installedMods = new ArrayList<>();
    /**
     * Every supported config file found on disk, sorted by relative path;
     * visibleConfigurationFiles below is always rebuilt as a filtered subset of it.
     */
    private final List<Path> configurationFiles = new ArrayList<>();
    private final List<Path> visibleConfigurationFiles = new ArrayList<>();
    /**
     * Option keys of the loaded configuration, filled when a file opens and cleared on close.
     */
    private final List<String> selectedKeys = new ArrayList<>();

    /**
     * True when the Configuraciones tab is active; it decides which list render draws, which list
     * clicks index into, and whether search edits rebuild the file view.
     */
    private boolean showingConfigurationFiles;
    /**
     * Mod whose files the file list is narrowed to; null means no mod filter, and the summary then
     * shows only the total file count.
     */
    private String selectedModId;
    private String selectedModName;
    /**
     * While non-null, drawing, clicks, scrolling and keys are routed to universalEditor instead of
     * the lists.
     */
    private Path selectedConfigurationFile;
    private Configuration selectedConfiguration;
    /**
     * Warning text shown when the folder could not be read or a file could not be opened; emptied
     * after a successful open and on close.
     */
    private String selectedFileMessage = "";
    private String editorStatusMessage = "";
    /**
     * Key whose value is being typed inline; null means no text edit is in progress, and
     * keyPressed and charTyped then leave keys alone unless the search bar has focus.
     */
    private String editingKey;
    private String editingValue = "";

    /**
     * Page bounds stored by init; the click and scroll tests read these, not the parameters passed
     * to render.
     */
    private int pageX;
    private int pageY;
    private int pageWidth;
    private int pageHeight;
    /**
     * List viewport: listTop sits 88 pixels below the page top, under the tab row at +18 and the
     * search bar at +48, and listBottom leaves a 10 pixel bottom margin.
     */
    private int listTop;
    private int listBottom;
    /**
     * Index of the first drawn row, shared by the mod list, the file list and the key list, which
     * is why each view switch sets it back to 0.
     */
    private int scrollOffset;
    private boolean searchFocused;
    private String searchText = "";

    @Override
    public Component getTitle() {
        return Component.literal("Mods");
    }

    /**
     * Recomputes the viewport from the given page area, reloads mods and files, drops any mod
     * filter and clears the search. The active tab is kept as it was.
     */
    @Override
    public void init(Screen screen, int x, int y, int width, int height) {
        this.pageX = x;
        this.pageY = y;
        this.pageWidth = width;
        this.pageHeight = height;
        // Example: with pageY 40 and pageHeight 300, listTop is 128 and listBottom 330, so the 202
        // pixels between them hold 7 full rows.
        this.listTop = pageY + 88;
        this.listBottom = pageY + pageHeight - 10;
        loadInstalledMods();
        loadConfigurationFiles();
        showAllConfigurationFiles();
        searchFocused = false;
        searchText = "";
        // showAllConfigurationFiles has already zeroed the offset, so this clamp only keeps it
        // inside 0..getMaximumScroll().
        scrollOffset = clampScroll(scrollOffset);
    }

    /**
     * Sorting case-insensitively by display name gives the order both the render loop and the row
     * click arithmetic index into.
     */
    private void loadInstalledMods() {
        installedMods.clear();
        installedMods.addAll(ModList.get().getMods());
        installedMods.sort(Comparator.comparing(mod -> mod.getDisplayName().toLowerCase(Locale.ROOT)));
    }

    /**
     * Rescans the config folder into configurationFiles. A missing folder leaves the list empty
     * and sets no message.
     */
    private void loadConfigurationFiles() {
        configurationFiles.clear();
        Path configDirectory = FMLPaths.CONFIGDIR.get();

        if (Files.notExists(configDirectory)) {
            return;
        }

        // Only the config folder itself and one level of subfolders are scanned
        try (Stream<Path> stream = Files.walk(configDirectory, 2)) {
            // Keeps regular files with a supported extension and sorts them by lower-cased path
            // relative to the folder, so b.json comes before sub/a.toml because 'b' sorts before
            // 's'.
            stream
                .filter(Files::isRegularFile)
                .filter(this::isSupportedConfigurationFile)
                .sorted(Comparator.comparing(path -> configDirectory.relativize(path).toString().toLowerCase(Locale.ROOT)))
                .forEach(configurationFiles::add);
        } catch (IOException | UncheckedIOException exception) {
            // configurationFiles has already been cleared, so on this failure the list stays empty
            // and only this message is set; the empty list view draws it.
            selectedFileMessage = "No se pudo leer la carpeta config.";
        }
    }

    /**
     * Removes the mod filter and rebuilds the file view with only the search text applied; the
     * active tab is not changed here.
     */
    private void showAllConfigurationFiles() {
        selectedModId = null;
        selectedModName = null;
        rebuildVisibleConfigurationFiles();
        scrollOffset = 0;
    }

    /**
     * Narrows the file view to one mod and switches to the file tab. The current search text still
     * applies, so a query typed to find the mod also filters that mod's files.
     */
    private void showConfigurationFilesForMod(IModInfo modInfo) {
        selectedModId = modInfo.getModId();
        selectedModName = modInfo.getDisplayName();
        rebuildVisibleConfigurationFiles();
        showingConfigurationFiles = true;
        scrollOffset = 0;
    }

    /**
     * Tests whether any word of at least 4 characters from the display name, after dropping a
     * possessive 's, appears in the normalized file name. Example: 'Wizard's Big Furnace' becomes
     * 'Wizard Big Furnace', splits into Wizard, Big and Furnace, skips big as too short, and
     * matches furnace-common.toml because furnacecommontoml contains furnace.
     */
    private boolean matchesSignificantNamePart(String normalizedFileName, String displayName) {
        if (normalizedFileName == null || normalizedFileName.isBlank()) {
            return false;
        }

        if (displayName == null || displayName.isBlank()) {
            return false;
        }

        final String cleanedDisplayName = displayName
            .replace("'s", "")
            .replace("’s", "");

        // Splits on runs of whitespace, underscores and hyphens; a leading separator yields an
        // empty first part, which the length check then skips.
        final String[] parts = cleanedDisplayName.split("[\\s_\\-]+");

        for (String part : parts) {
            final String normalizedPart = normalizeSearchText(part);

            // Short words are too generic to identify a mod's files
            if (normalizedPart.length() < 4) {
                continue;
            }

            if (normalizedFileName.contains(normalizedPart)) {
                return true;
            }
        }

        return false;
    }
    /**
     * Runs after every search edit. The mod list re-filters from searchText on each render, so
     * only the file view needs an explicit rebuild here.
     */
    private void applySearchFilter() {
        scrollOffset = 0;

        if (showingConfigurationFiles) {
            rebuildVisibleConfigurationFiles();
        }
    }

    /**
     * Applies two filters in order: the selected mod, when one is set, then the normalized query
     * against the normalized relative path. For example, the query 'sub/a' normalizes to suba and
     * matches sub/a.toml, which normalizes to subatoml.
     */
    private void rebuildVisibleConfigurationFiles() {
        visibleConfigurationFiles.clear();

        final String normalizedQuery = normalizeSearchText(searchText);

        for (Path file : configurationFiles) {
            if (selectedModId != null && !matchesSelectedMod(file)) {
                continue;
            }

            if (!normalizedQuery.isBlank()) {
                final String relativeName = FMLPaths.CONFIGDIR.get().relativize(file).toString();
                final String normalizedFileName = normalizeSearchText(relativeName);

                if (!normalizedFileName.contains(normalizedQuery)) {
                    continue;
                }
            }

            visibleConfigurationFiles.add(file);
        }
    }

    /**
     * A file counts as the selected mod's file purely by substring tests on normalized names, so
     * the same file can be listed under several mods.
     */
    private boolean matchesSelectedMod(Path file) {
        if (selectedModId == null) {
            return true;
        }

        final String relativeName = FMLPaths.CONFIGDIR.get().relativize(file).toString();

        final String normalizedFileName = normalizeSearchText(relativeName);
        final String normalizedModId = normalizeSearchText(selectedModId);
        // Each form is tested only when non-blank, because an empty string is contained in every
        // name. && binds tighter than ||, so each pair below forms one alternative.
        final String normalizedDisplayName = normalizeSearchText(selectedModName);

        // Possessive form removed before normalizing, so 'Wizard's Furnace' gives wizardfurnace
        // and matches files named without the 's.
        final String normalizedDisplayNameWithoutPossessive = normalizeSearchText(
            selectedModName == null ? "" : selectedModName
                .replace("'s", "")
                .replace("’s", "")
        );

        // A file belongs to the mod if its name contains the mod id, the display name or a significant word of it
        return !normalizedModId.isBlank()
            && normalizedFileName.contains(normalizedModId)
            || !normalizedDisplayName.isBlank()
            && normalizedFileName.contains(normalizedDisplayName)
            || !normalizedDisplayNameWithoutPossessive.isBlank()
            && normalizedFileName.contains(normalizedDisplayNameWithoutPossessive)
            || matchesSignificantNamePart(normalizedFileName, selectedModName);
    }

    /**
     * The query is matched against display name and id joined, then normalized, so one query can
     * span both: display 'X Furnace' with id 'wiz' becomes xfurnacewiz and matches 'furnace wiz'.
     */
    private boolean matchesInstalledModSearch(IModInfo modInfo) {
        final String normalizedQuery = normalizeSearchText(searchText);

        if (normalizedQuery.isBlank()) {
            return true;
        }

        final String searchable = normalizeSearchText(
            modInfo.getDisplayName() + " " + modInfo.getModId()
        );

        return searchable.contains(normalizedQuery);
    }

    /**
     * Returns installedMods itself when the search is blank, or a new filtered list otherwise;
     * callers only read it. A query such as '--' is not blank but normalizes to empty, so every
     * mod passes.
     */
    private List<IModInfo> getVisibleInstalledMods() {
        if (searchText.isBlank()) {
            return installedMods;
        }

        final List<IModInfo> filtered = new ArrayList<>();

        for (IModInfo modInfo : installedMods) {
            if (matchesInstalledModSearch(modInfo)) {
                filtered.add(modInfo);
            }
        }

        return filtered;
    }

    /**
     * Lowercases and strips spaces, underscores, hyphens, dots and both slash kinds, so
     * 'My_Mod-Config.toml' and 'mymod config toml' both become mymodconfigtoml. Null becomes
     * empty.
     */
    private String normalizeSearchText(String text) {
        if (text == null) {
            return "";
        }

        return text
            .toLowerCase(Locale.ROOT)
            .replace(" ", "")
            .replace("_", "")
            .replace("-", "")
            .replace(".", "")
            .replace("\\", "")
            .replace("/", "");
    }

    /**
     * Case-insensitive extension test deciding which files the scan keeps; openConfiguration picks
     * its parser from the same six extensions.
     */
    private boolean isSupportedConfigurationFile(Path path) {
        String fileName = path.getFileName().toString().toLowerCase(Locale.ROOT);
        return fileName.endsWith(".toml")
            || fileName.endsWith(".json")
            || fileName.endsWith(".properties")
            || fileName.endsWith(".ini")
            || fileName.endsWith(".cfg")
            || fileName.endsWith(".txt");
    }

    /**
     * Draws the open editor alone when a file is selected; otherwise it draws the summary line,
     * the tabs, the search bar, the active list clipped to the viewport, and a scroll bar.
     */
    @Override
    public void render(
        GuiGraphics graphics,
        int mouseX,
        int mouseY,
        float partialTick,
        int x,
        int y,
        int width,
        int height
    ) {
        Font font = Minecraft.getInstance().font;

        if (selectedConfigurationFile != null) {
            universalEditor.render(graphics, mouseX, mouseY);
            return;
        }

        final String configurationSummary;

        // Example with a mod filter: 3/120 de Name means 3 of the 120 scanned files match that
        // mod.
        if (selectedModName == null) {
            configurationSummary = String.valueOf(configurationFiles.size());
        } else {
            configurationSummary = visibleConfigurationFiles.size()
                + "/"
                + configurationFiles.size()
                + " de "
                + selectedModName;
        }

        graphics.drawString(
            font,
            Component.literal(
                "Mods instalados: "
                    + installedMods.size()
                    + "  |  Compatibles: "
                    + ModRegistry.getAdapters().size()
                    + "  |  Configs: "
                    + configurationSummary
            ),
            x,
            y,
            DynamoTheme.TEXT_SECONDARY,
            false
        );

        renderTab(graphics, font, x, y + 18, 92, "Mods", !showingConfigurationFiles, mouseX, mouseY);
        renderTab(graphics, font, x + 98, y + 18, 132, "Configuraciones", showingConfigurationFiles, mouseX, mouseY);

        // The Todas tab shows only while a mod filter is active on the file tab; its 236..308 span
        // is the same one mouseClicked tests.
        if (showingConfigurationFiles && selectedModId != null) {
            renderTab(graphics, font, x + 236, y + 18, 72, "Todas", false, mouseX, mouseY);
        }

        renderSearchBar(graphics, font, x, y + 48, width, mouseX, mouseY);

        // Clipping to the viewport cuts off the extra partial row that the list loops draw below
        // the last full one.
        DynamoScissor.enable(graphics, pageX, listTop, pageX + pageWidth, listBottom);

        if (showingConfigurationFiles) {
            renderConfigurationFiles(graphics, font, mouseX, mouseY);
        } else {
            renderInstalledMods(graphics, font, mouseX, mouseY);
        }

        graphics.disableScissor();
        renderScrollBar(graphics);
    }

    /**
     * Draws a bordered 22-pixel box whose fill shows focus first and hover second. The placeholder
     * depends on focus and on the active tab, and typed text gets a trailing underscore as a
     * cursor while focused.
     */
    private void renderSearchBar(
        GuiGraphics graphics,
        Font font,
        int x,
        int y,
        int width,
        int mouseX,
        int mouseY
    ) {
        final boolean hovered = mouseX >= x
            && mouseX <= x + width
            && mouseY >= y
            && mouseY <= y + 22;

        graphics.fill(x, y, x + width, y + 22, DynamoTheme.CARD_BORDER);
        graphics.fill(x + 1, y + 1, x + width - 1, y + 21,
            searchFocused ? DynamoTheme.TOP_BAR : hovered ? DynamoTheme.CARD_BORDER : DynamoTheme.CARD);

        final String display;

        if (searchText.isBlank()) {
            display = searchFocused
                ? "Escribe para buscar..."
                : showingConfigurationFiles
                ? "Buscar configuraciones..."
                : "Buscar mods...";
        } else {
            display = searchText + (searchFocused ? "_" : "");
        }

        // The text is cut to fit inside the box, with at least 40 pixels allowed even when the
        // width is very small.
        graphics.drawString(
            font,
            Component.literal(font.plainSubstrByWidth(display, Math.max(40, width - 16))),
            x + 8,
            y + 7,
            searchFocused ? DynamoTheme.ACCENT_HOVER : DynamoTheme.TEXT_MUTED,
            false
        );
    }

    /**
     * Draws a back button, a save-to-profile button, the file's relative path and the key rows
     * with their own scroll bar; with no loaded configuration it shows selectedFileMessage
     * instead. Status text turns green only when it starts with Guardado:, the prefix
     * saveEditedValue and the boolean toggle write.
     */
    private void renderSelectedConfiguration(GuiGraphics graphics, Font font, int mouseX, int mouseY) {
        boolean backHovered = mouseX >= pageX && mouseX <= pageX + 66 && mouseY >= pageY && mouseY <= pageY + 22;
        graphics.fill(pageX, pageY, pageX + 66, pageY + 22, backHovered ? DynamoTheme.CARD_BORDER : DynamoTheme.CARD);
        graphics.drawString(font, Component.literal("< Volver"), pageX + 8, pageY + 7, DynamoTheme.TEXT_PRIMARY, false);

        boolean saveProfileHovered = mouseX >= pageX + pageWidth - 132 && mouseX <= pageX + pageWidth && mouseY >= pageY && mouseY <= pageY + 22;
        graphics.fill(pageX + pageWidth - 132, pageY, pageX + pageWidth, pageY + 22, saveProfileHovered ? DynamoTheme.CARD_BORDER : DynamoTheme.CARD);
        graphics.drawString(font, Component.literal("Guardar en perfil"), pageX + pageWidth - 124, pageY + 7, DynamoTheme.ACCENT_HOVER, false);

        String fileName = FMLPaths.CONFIGDIR.get().relativize(selectedConfigurationFile).toString();
        graphics.drawString(font, Component.literal(fileName), pageX + 76, pageY + 7, DynamoTheme.TEXT_PRIMARY, false);

        if (selectedConfiguration == null) {
            graphics.drawString(font, Component.literal(selectedFileMessage), pageX, pageY + 34, DynamoTheme.WARNING, false);
            return;
        }

        graphics.drawString(font, Component.literal("Opciones detectadas: " + selectedKeys.size()), pageX, pageY + 32, DynamoTheme.TEXT_SECONDARY, false);
        String statusText = editingKey == null ? editorStatusMessage : "Editando: ENTER guarda | ESC cancela";
        if (!statusText.isBlank()) {
            graphics.drawString(
                font,
                Component.literal(statusText),
                pageX + 150,
                pageY + 32,
                editingKey == null && !statusText.startsWith("Guardado:") ? DynamoTheme.WARNING : DynamoTheme.SUCCESS,
                false
            );
        }

        final int editorTop = pageY + 52;
        final int editorBottom = pageY + pageHeight - 10;
        DynamoScissor.enable(graphics, pageX, editorTop, pageX + pageWidth, editorBottom);

        // Same arithmetic as getVisibleRowCount for an open file; the loop then draws one extra
        // row, which the scissor cuts.
        final int visibleRows = Math.max(1, (editorBottom - editorTop) / ROW_HEIGHT);
        final int endIndex = Math.min(selectedKeys.size(), scrollOffset + visibleRows + 1);

        for (int index = scrollOffset; index < endIndex; index++) {
            int rowY = editorTop + (index - scrollOffset) * ROW_HEIGHT;
            renderConfigurationRow(graphics, font, selectedKeys.get(index), rowY, mouseX, mouseY);
        }
        graphics.disableScissor();
        renderCustomScrollBar(graphics, editorTop, editorBottom, selectedKeys.size(), visibleRows);
    }

    /**
     * The key being edited shows its typed buffer with an underscore cursor; every other key shows
     * its stored value, with null shown as empty.
     */
    private void renderConfigurationRow(GuiGraphics graphics, Font font, String key, int y, int mouseX, int mouseY) {
        boolean hovered = mouseX >= pageX && mouseX <= pageX + pageWidth && mouseY >= y && mouseY <= y + 22;
        graphics.fill(pageX, y, pageX + pageWidth, y + 22, DynamoTheme.CARD_BORDER);
        graphics.fill(pageX + 1, y + 1, pageX + pageWidth - 1, y + 21, hovered ? DynamoTheme.CARD_BORDER : DynamoTheme.CARD);

        String value;

        if (key.equals(editingKey)) {
            value = editingValue + "_";
        } else {
            value = selectedConfiguration.get(key);
            if (value == null) {
                value = "";
            }
        }

        // The value box is the text width plus 18, clamped to 90..170 pixels: a 40-pixel value
        // gets 90, and a 300-pixel value gets 170 and is cut.
        int valueBoxWidth = Math.min(170, Math.max(90, font.width(value) + 18));
        int valueLeft = pageX + pageWidth - valueBoxWidth - 8;

        String visibleKey = font.plainSubstrByWidth(key, Math.max(40, valueLeft - pageX - 18));
        String visibleValue = font.plainSubstrByWidth(value, Math.max(30, valueBoxWidth - 16));

        graphics.drawString(font, visibleKey, pageX + 8, y + 7, DynamoTheme.TEXT_PRIMARY, false);
        graphics.fill(valueLeft, y + 4, pageX + pageWidth - 8, y + 18, DynamoTheme.TOP_BAR);
        graphics.drawString(font, visibleValue, valueLeft + 7, y + 7, DynamoTheme.ACCENT_HOVER, false);
    }

    /**
     * A selected tab gets the accent fill and background-coloured text; the label is centred by
     * offsetting half the leftover width.
     */
    private void renderTab(GuiGraphics graphics, Font font, int x, int y, int width, String text, boolean selected, int mouseX, int mouseY) {
        boolean hovered = mouseX >= x && mouseX <= x + width && mouseY >= y && mouseY <= y + 22;
        graphics.fill(x, y, x + width, y + 22, selected ? DynamoTheme.ACCENT : hovered ? DynamoTheme.CARD_BORDER : DynamoTheme.CARD);

        int textWidth = font.width(text);
        graphics.drawString(font, Component.literal(text), x + (width - textWidth) / 2, y + 7, selected ? DynamoTheme.BACKGROUND : DynamoTheme.TEXT_PRIMARY, false);
    }

    /**
     * Mods with a registered adapter show Compatible in the success colour; all others show their
     * mod id in the muted colour.
     */
    private void renderInstalledMods(GuiGraphics graphics, Font font, int mouseX, int mouseY) {
        final List<IModInfo> visibleMods = getVisibleInstalledMods();
        // Draws from scrollOffset through one row past the visible count, capped by the list size.
        final int endIndex = Math.min(visibleMods.size(), scrollOffset + getVisibleRowCount() + 1);

        for (int index = scrollOffset; index < endIndex; index++) {
            final int rowY = listTop + (index - scrollOffset) * ROW_HEIGHT;
            final IModInfo modInfo = visibleMods.get(index);
            final String modId = modInfo.getModId();
            final DynamoModAdapter adapter = ModRegistry.getAdapter(modId);
            final boolean compatible = adapter != null;
            final boolean hovered = mouseX >= pageX
                && mouseX <= pageX + pageWidth
                && mouseY >= rowY
                && mouseY <= rowY + 22;

            renderBasicRow(
                graphics,
                font,
                modInfo.getDisplayName(),
                compatible ? "Compatible" : modId,
                compatible ? DynamoTheme.SUCCESS : DynamoTheme.TEXT_MUTED,
                rowY,
                hovered
            );
        }
    }

    private void renderConfigurationFiles(GuiGraphics graphics, Font font, int mouseX, int mouseY) {
        // The read-failure message is drawn at the first row's position and only when no files
        // were found.
        if (configurationFiles.isEmpty() && !selectedFileMessage.isBlank()) {
            graphics.drawString(font, Component.literal(selectedFileMessage), pageX + 8, listTop + 7, DynamoTheme.WARNING, false);
        }
        int endIndex = Math.min(visibleConfigurationFiles.size(), scrollOffset + getVisibleRowCount() + 1);

        for (int index = scrollOffset; index < endIndex; index++) {
            int rowY = listTop + (index - scrollOffset) * ROW_HEIGHT;
            Path file = visibleConfigurationFiles.get(index);
            String relativeName = FMLPaths.CONFIGDIR.get().relativize(file).toString();
            String extension = getExtension(file);
            boolean hovered = mouseX >= pageX && mouseX <= pageX + pageWidth && mouseY >= rowY && mouseY <= rowY + 22;

            // getExtension returns upper case, so TOML files are the ones compared and given the
            // success colour.
            renderBasicRow(graphics, font, relativeName, extension, extension.equals("TOML") ? DynamoTheme.SUCCESS : DynamoTheme.TEXT_MUTED, rowY, hovered);
        }
    }

    /**
     * Draws a bordered row with the right text pinned 8 pixels from the right edge, and cuts the
     * left text to stop 20 pixels before it, but never below 40 pixels.
     */
    private void renderBasicRow(GuiGraphics graphics, Font font, String leftText, String rightText, int rightColor, int y, boolean hovered) {
        graphics.fill(pageX, y, pageX + pageWidth, y + 22, DynamoTheme.CARD_BORDER);
        graphics.fill(pageX + 1, y + 1, pageX + pageWidth - 1, y + 21, hovered ? DynamoTheme.CARD_BORDER : DynamoTheme.CARD);

        int rightWidth = font.width(rightText);
        String visibleLeft = font.plainSubstrByWidth(leftText, Math.max(40, pageWidth - rightWidth - 28));
        graphics.drawString(font, visibleLeft, pageX + 8, y + 7, DynamoTheme.TEXT_PRIMARY, false);
        graphics.drawString(font, Component.literal(rightText), pageX + pageWidth - rightWidth - 8, y + 7, rightColor, false);
    }

    /**
     * Upper-cased text after the last dot, or empty when there is no dot or the dot ends the name:
     * a.toml gives TOML, notes. gives empty, and .cfg gives CFG.
     */
    private String getExtension(Path file) {
        String name = file.getFileName().toString();
        int dot = name.lastIndexOf('.');
        if (dot < 0 || dot == name.length() - 1) {
            return "";
        }
        return name.substring(dot + 1).toUpperCase(Locale.ROOT);
    }

    /**
     * Tests regions in a fixed order: the search bar, then the tab row, then the active list. The
     * first region that matches handles the click.
     */
    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        // The open editor gets every button first, since its key capture takes any mouse button.
        if (selectedConfigurationFile != null) {
            boolean handled = universalEditor.mouseClicked(mouseX, mouseY, button);

            // Checked after every forwarded click, so a close request made by a click takes effect
            // on that same click.
            if (universalEditor.consumeCloseRequested()) {
                closeConfiguration();
            }

            return handled;
        }

        // Otherwise only the primary button is handled; other buttons fall through to the screen.
        if (button != 0) {
            return false;
        }

        int searchY = pageY + 48;

        if (mouseX >= pageX && mouseX <= pageX + pageWidth && mouseY >= searchY && mouseY <= searchY + 22) {
            searchFocused = true;
            return true;
        }

        int tabY = pageY + 18;

        // Tab hit boxes repeat render's widths from the left edge: Mods 0..92, Configuraciones
        // 98..230, Todas 236..308.
        if (mouseY >= tabY && mouseY <= tabY + 22) {
            if (mouseX >= pageX && mouseX <= pageX + 92) {
                showingConfigurationFiles = false;
                scrollOffset = 0;
                return true;
            }

            if (mouseX >= pageX + 98 && mouseX <= pageX + 230) {
                showAllConfigurationFiles();
                showingConfigurationFiles = true;
                rebuildVisibleConfigurationFiles();
                scrollOffset = 0;
                return true;
            }

            if (showingConfigurationFiles && selectedModId != null && mouseX >= pageX + 236 && mouseX <= pageX + 308) {
                showAllConfigurationFiles();
                return true;
            }
        }

        // A click outside the list also drops search focus, but it returns false so the screen can
        // still handle it.
        if (!isInsideList(mouseX, mouseY)) {
            searchFocused = false;
            return false;
        }

        searchFocused = false;

        if (!showingConfigurationFiles) {
            // The cast applies before dividing. Example: a click 50 pixels below listTop gives row
            // 1, whose box spans 27..49, so it lands in the gap and is ignored.
            final int visibleIndex = (int) (mouseY - listTop) / ROW_HEIGHT;
            final int clickedIndex = scrollOffset + visibleIndex;
            final List<IModInfo> visibleMods = getVisibleInstalledMods();

            if (clickedIndex < 0 || clickedIndex >= visibleMods.size()) {
                return false;
            }

            int rowY = listTop + visibleIndex * ROW_HEIGHT;

            // Clicks in the gap between rows are ignored
            if (mouseY > rowY + 22) {
                return false;
            }

            // Switches to the file tab filtered to the clicked mod.
            showConfigurationFilesForMod(visibleMods.get(clickedIndex));
            return true;
        }

        final int visibleIndex = (int) (mouseY - listTop) / ROW_HEIGHT;
        final int clickedIndex = scrollOffset + visibleIndex;

        if (clickedIndex < 0 || clickedIndex >= visibleConfigurationFiles.size()) {
            return false;
        }

        int rowY = listTop + visibleIndex * ROW_HEIGHT;

        if (mouseY > rowY + 22) {
            return false;
        }

        // From here on all input goes to the editor until it requests to close.
        openConfiguration(visibleConfigurationFiles.get(clickedIndex));
        return true;
    }

    /**
     * Maps a click in the key list to a key with the same row arithmetic as the lists. A value of
     * true or false in any case is inverted and saved at once, so TRUE becomes false; any other
     * value starts inline editing with the current value as the buffer. Any click on a row returns
     * true, even when the value is missing.
     */
    private boolean handleConfigurationValueClick(double mouseX, double mouseY) {
        if (selectedConfiguration == null) {
            return false;
        }

        int editorTop = pageY + 52;
        int editorBottom = pageY + pageHeight - 10;

        if (mouseX < pageX || mouseX > pageX + pageWidth || mouseY < editorTop || mouseY > editorBottom) {
            return false;
        }

        int visibleIndex = (int) (mouseY - editorTop) / ROW_HEIGHT;
        int clickedIndex = scrollOffset + visibleIndex;

        if (clickedIndex < 0 || clickedIndex >= selectedKeys.size()) {
            return false;
        }

        int rowY = editorTop + visibleIndex * ROW_HEIGHT;

        if (mouseY > rowY + 22) {
            return false;
        }

        String key = selectedKeys.get(clickedIndex);
        String currentValue = selectedConfiguration.get(key);

        if (currentValue == null) {
            editorStatusMessage = "Valor no disponible.";
            return true;
        }

        // Boolean values are toggled and saved directly; anything else enters text editing
        if (currentValue.equalsIgnoreCase("true") || currentValue.equalsIgnoreCase("false")) {
            boolean newValue = !Boolean.parseBoolean(currentValue);

            // TOML files get a real boolean through setBoolean; the other formats store the text
            // form.
            if (selectedConfiguration instanceof TomlConfiguration tomlConfiguration) {
                tomlConfiguration.setBoolean(key, newValue);
            } else {
                selectedConfiguration.set(key, String.valueOf(newValue));
            }
            selectedConfiguration.save();
            editorStatusMessage = "Guardado: " + key + " = " + newValue;
            return true;
        }

        editingKey = key;
        editingValue = currentValue;
        editorStatusMessage = "";
        return true;
    }

    /**
     * Resets all per-file state, then picks a parser by extension, loads the file, copies its keys
     * and opens the editor over the page area. For any other extension only a message is set and
     * the editor is not opened.
     */
    private void openConfiguration(Path file) {
        selectedConfigurationFile = file;
        selectedConfiguration = null;
        selectedKeys.clear();
        editorStatusMessage = "";
        editingKey = null;
        editingValue = "";
        scrollOffset = 0;

        String lowerName = file.getFileName().toString().toLowerCase(Locale.ROOT);

        if (lowerName.endsWith(".toml")) {
            selectedConfiguration = new TomlConfiguration(file);
        } else if (lowerName.endsWith(".json")) {
            selectedConfiguration = new JsonConfiguration(file);
        } else if (lowerName.endsWith(".properties")
            || lowerName.endsWith(".ini")
            || lowerName.endsWith(".cfg")
            || lowerName.endsWith(".txt")) {

            selectedConfiguration = new PropertyConfiguration(file);
        } else {
            selectedFileMessage = "Formato no compatible todavía.";
            return;
        }

        // Keys are read only after load and copied into selectedKeys.
        selectedConfiguration.load();
        selectedKeys.addAll(selectedConfiguration.keys());
        selectedFileMessage = "";

        universalEditor.open(
            file,
            selectedConfiguration,
            pageX,
            pageY,
            pageWidth,
            pageHeight
        );
    }

    /**
     * Closes the editor and clears every per-file field, returning to the lists with scrolling
     * reset; the mod filter, tab and search are kept.
     */
    private void closeConfiguration() {
        universalEditor.close();
        selectedConfigurationFile = null;
        selectedConfiguration = null;
        selectedKeys.clear();
        selectedFileMessage = "";
        editorStatusMessage = "";
        editingKey = null;
        editingValue = "";
        scrollOffset = 0;
    }

    /**
     * While a file is open the editor handles scrolling. Otherwise each wheel event inside the
     * list moves exactly one row whatever its magnitude, and the offset is then clamped.
     */
    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY) {
        if (selectedConfigurationFile != null) {
            return universalEditor.mouseScrolled(mouseX, mouseY, scrollY);
        }

        if (!isInsideScrollableArea(mouseX, mouseY)) {
            return false;
        }

        if (scrollY > 0) {
            scrollOffset--;
        } else if (scrollY < 0) {
            scrollOffset++;
        }

        scrollOffset = clampScroll(scrollOffset);
        return true;
    }

    /**
     * Uses the key-list bounds while a file is open and the list viewport otherwise.
     */
    private boolean isInsideScrollableArea(double mouseX, double mouseY) {
        if (selectedConfigurationFile != null) {
            final int top = pageY + 52;
            final int bottom = pageY + pageHeight - 10;
            return mouseX >= pageX && mouseX <= pageX + pageWidth && mouseY >= top && mouseY <= bottom;
        }

        return isInsideList(mouseX, mouseY);
    }

    private boolean isInsideList(double mouseX, double mouseY) {
        return mouseX >= pageX && mouseX <= pageX + pageWidth && mouseY >= listTop && mouseY <= listBottom;
    }

    /**
     * Counts the items of whichever view is active, so scrolling limits follow the list currently
     * drawn.
     */
    private int getCurrentItemCount() {
        if (selectedConfigurationFile != null) {
            return selectedKeys.size();
        }
        return showingConfigurationFiles ? visibleConfigurationFiles.size() : getVisibleInstalledMods().size();
    }

    /**
     * Full rows that fit, at least 1; for example 202 pixels give 7.
     */
    private int getVisibleRowCount() {
        if (selectedConfigurationFile != null) {
            final int top = pageY + 52;
            final int bottom = pageY + pageHeight - 10;
            return Math.max(1, (bottom - top) / ROW_HEIGHT);
        }

        return Math.max(1, (listBottom - listTop) / ROW_HEIGHT);
    }

    /**
     * Largest first-row index that still fills the view: 20 items and 7 rows give 13, and fewer
     * items than rows give 0.
     */
    private int getMaximumScroll() {
        return Math.max(0, getCurrentItemCount() - getVisibleRowCount());
    }

    private int clampScroll(int requestedOffset) {
        return Math.max(0, Math.min(requestedOffset, getMaximumScroll()));
    }

    private void renderScrollBar(GuiGraphics graphics) {
        renderCustomScrollBar(graphics, listTop, listBottom, getCurrentItemCount(), getVisibleRowCount());
    }

    /**
     * Draws nothing when every item fits. The handle height is the visible share of the track, at
     * least 18 pixels, and its position scales scrollOffset over getMaximumScroll(), which counts
     * the current view, not itemCount. Example: a 200-pixel track, 7 rows and 20 items give a
     * 70-pixel handle and 130 pixels of travel, so offset 13 of 13 puts the handle top 130 below
     * the track top.
     */
    private void renderCustomScrollBar(
        GuiGraphics graphics,
        int top,
        int bottom,
        int itemCount,
        int visibleRows
    ) {
        if (itemCount <= visibleRows) {
            return;
        }

        final int barX = pageX + pageWidth - 3;
        final int trackHeight = bottom - top;

        graphics.fill(barX, top, barX + 3, bottom, DynamoTheme.DIVIDER);

        final int handleHeight = Math.max(18, trackHeight * visibleRows / itemCount);
        final int maximumScroll = getMaximumScroll();
        final int handleTravel = trackHeight - handleHeight;
        final int handleY = top + (maximumScroll > 0
            ? handleTravel * scrollOffset / maximumScroll
            : 0);

        graphics.fill(barX, handleY, barX + 3, handleY + handleHeight, DynamoTheme.ACCENT);
    }

    /**
     * Keys are routed in a fixed order: the open editor, then the focused search bar, then inline
     * value editing; with none of these active the key is left to the screen.
     */
    @Override
    public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        if (selectedConfigurationFile != null) {
            return universalEditor.keyPressed(keyCode, scanCode, modifiers);
        }

        // While the search has focus every key returns true and counts as handled; ESC only
        // removes focus and keeps the typed text.
        if (searchFocused) {
            if (keyCode == GLFW.GLFW_KEY_ESCAPE) {
                searchFocused = false;
                return true;
            }

            if (keyCode == GLFW.GLFW_KEY_BACKSPACE) {
                if (!searchText.isEmpty()) {
                    searchText = searchText.substring(0, searchText.length() - 1);
                    applySearchFilter();
                }
                return true;
            }

            // DELETE clears the whole query rather than one character.
            if (keyCode == GLFW.GLFW_KEY_DELETE) {
                searchText = "";
                applySearchFilter();
                return true;
            }

            return true;
        }

        if (editingKey == null) {
            return false;
        }

        // ESC throws away the typed buffer; the stored value is not changed.
        if (keyCode == GLFW.GLFW_KEY_ESCAPE) {
            editingKey = null;
            editingValue = "";
            editorStatusMessage = "Edición cancelada.";
            return true;
        }

        if (keyCode == GLFW.GLFW_KEY_ENTER || keyCode == GLFW.GLFW_KEY_KP_ENTER) {
            saveEditedValue();
            return true;
        }

        if (keyCode == GLFW.GLFW_KEY_BACKSPACE) {
            if (!editingValue.isEmpty()) {
                editingValue = editingValue.substring(0, editingValue.length() - 1);
            }
            return true;
        }

        if (keyCode == GLFW.GLFW_KEY_DELETE) {
            editingValue = "";
            return true;
        }

        // Any other key is reported as handled while editing.
        return true;
    }

    /**
     * Control characters return false. Printable ones go to the search, capped at 80 characters,
     * or to the edit buffer, capped at 120; each search character re-runs the filter and resets
     * scrolling.
     */
    @Override
    public boolean charTyped(char codePoint, int modifiers) {
        if (selectedConfigurationFile != null) {
            return universalEditor.charTyped(codePoint, modifiers);
        }

        if (searchFocused) {
            if (Character.isISOControl(codePoint)) {
                return false;
            }

            if (searchText.length() >= 80) {
                return true;
            }

            searchText += codePoint;
            applySearchFilter();
            return true;
        }

        if (editingKey == null) {
            return false;
        }

        if (Character.isISOControl(codePoint)) {
            return false;
        }

        if (editingValue.length() >= 120) {
            return true;
        }

        editingValue += codePoint;
        return true;
    }

    /**
     * Trims the buffer, stores it under editingKey, saves the file and ends editing with a
     * Guardado: status message.
     */
    private void saveEditedValue() {
        if (selectedConfiguration == null || editingKey == null) {
            return;
        }

        final String value = editingValue.trim();

        // TOML keeps typed values: booleans, integers and decimals are stored as such, the rest as text
        if (selectedConfiguration instanceof TomlConfiguration tomlConfiguration) {
            // An empty buffer is written as an empty string.
            if (value.isEmpty()) {
                tomlConfiguration.set(editingKey, "");
            } else if (value.equalsIgnoreCase("true") || value.equalsIgnoreCase("false")) {
                tomlConfiguration.setBoolean(editingKey, Boolean.parseBoolean(value));
            } else if (value.matches("[-+]?\\d+")) {
                try {
                    tomlConfiguration.setNumber(editingKey, Long.parseLong(value));
                } catch (NumberFormatException exception) {
                    tomlConfiguration.set(editingKey, value);
                }
            } else if (value.matches("[-+]?(?:\\d+\\.\\d*|\\d*\\.\\d+)(?:[eE][-+]?\\d+)?")) {
                try {
                    tomlConfiguration.setNumber(editingKey, Double.parseDouble(value));
                } catch (NumberFormatException exception) {
                    tomlConfiguration.set(editingKey, value);
                }
            } else {
                tomlConfiguration.set(editingKey, value);
            }
        } else {
            selectedConfiguration.set(editingKey, value);
        }

        selectedConfiguration.save();
        editorStatusMessage = "Guardado: " + editingKey + " = " + value;
        editingKey = null;
        editingValue = "";
    }

    /**
     * Runs when the page is left: closes any open file, removes the mod filter and search, drops
     * focus and returns to the Mods tab, so the next visit starts from the full mod list.
     */
    @Override
    public void removed() {
        closeConfiguration();
        showAllConfigurationFiles();
        showingConfigurationFiles = false;
        searchFocused = false;
        searchText = "";
    }
}
