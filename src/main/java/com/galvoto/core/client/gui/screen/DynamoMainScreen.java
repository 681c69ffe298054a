/*
 * Shows a settings window whose sidebar buttons switch between five pages. Everything is drawn in
 * a private virtual coordinate space, so the window keeps the same physical size at any Minecraft
 * GUI scale. init computes the scale, then the layout from it, then places buttons at layout
 * positions and initializes the current page, so that order must hold. render scales the pose and
 * draws the overlay, chrome, page and widgets in virtual units, and every mouse handler divides
 * incoming positions by the same scale. Input goes first to the selected page and reaches the
 * screen's widgets only when the page does not consume it.
 */
package com.galvoto.core.client.gui.screen;

import com.galvoto.core.client.gui.page.ControlsPage;
import com.galvoto.core.client.gui.page.DynamoPage;
import com.galvoto.core.client.gui.page.HomePage;
import com.galvoto.core.client.gui.page.ModsPage;
import com.galvoto.core.client.gui.page.ProfilesPage;
import com.galvoto.core.client.gui.page.SynchronizationPage;
import com.galvoto.core.client.gui.theme.DynamoTheme;
import com.galvoto.core.config.profile.ProfileManager;

import java.util.EnumMap;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

public final class DynamoMainScreen extends Screen {
    /**
     * Target effective GUI scale: within the clamp range the virtual space has about half as many
     * units as the window has physical pixels, whatever scale the player picked.
     */
    private static final double INTERNAL_GUI_SCALE = 2.0D;

    /**
     * Declaration order sets the top-to-bottom order of the sidebar buttons, since
     * createNavigationButtons walks values(); displayName is the button label.
     */
    private enum Section {
        HOME("Inicio"),
        CONTROLS("Controles"),
        PROFILES("Perfiles"),
        MODS("Mods"),
        SYNCHRONIZATION("Sincronización");

        private final String displayName;

        Section(String displayName) {
            this.displayName = displayName;
        }

        public String getDisplayName() {
            return displayName;
        }
    }

    /**
     * Filled once in the constructor, so the same page object is reused across init calls and
     * section switches.
     */
    private final Map<Section, DynamoPage> pages = new EnumMap<>(Section.class);

    /**
     * Not reset by init, so the chosen section stays selected when init runs again.
     */
    private Section selectedSection = Section.HOME;

    /**
     * Factor from virtual units to screen units; positions are divided by it to go the other way.
     */
    private double renderScale = 1.0D;
    /**
     * Screen size expressed in virtual units; every layout field below uses these units too.
     */
    private int virtualWidth;
    private int virtualHeight;

    private int windowX;
    private int windowY;
    private int windowWidth;
    private int windowHeight;
    private int sidebarWidth;
    private int topBarHeight;

    /**
     * Area right of the sidebar and below the top bar, inset by the content margin; it holds the
     * page title, and pages get it minus a 31-unit strip at the top.
     */
    private int contentX;
    private int contentY;
    private int contentWidth;
    private int contentHeight;

    public DynamoMainScreen() {
        super(Component.literal("Dynamo Core"));

        createPages();
    }

    private void createPages() {
        pages.put(Section.HOME, new HomePage());
        pages.put(Section.CONTROLS, new ControlsPage());
        pages.put(Section.PROFILES, new ProfilesPage());
        pages.put(Section.MODS, new ModsPage());
        pages.put(Section.SYNCHRONIZATION, new SynchronizationPage());
    }

    /**
     * Each step reads fields set by the one before: the layout needs virtualWidth and
     * virtualHeight, and the buttons and page init need the layout.
     */
    @Override
    protected void init() {
        super.init();

        calculateInternalScale();
        calculateLayout();
        createNavigationButtons();
        createCloseButton();
        initializeSelectedPage();
    }

    private void calculateInternalScale() {
        double minecraftGuiScale = Minecraft.getInstance().getWindow().getGuiScale();

        // A zero or negative scale would cause a division by zero or give a negative renderScale,
        // so it falls back to 1.
        if (minecraftGuiScale <= 0.0D) {
            minecraftGuiScale = 1.0D;
        }

        // Example: GUI scale 3 gives 2 / 3 ≈ 0.667, and a 1920-pixel-wide window has width 640, so
        // virtualWidth comes out at about 960, half the physical pixels. The clamp only changes
        // results for GUI scales below 0.5 or above 8.
        renderScale = INTERNAL_GUI_SCALE / minecraftGuiScale;
        renderScale = Math.max(0.25D, Math.min(4.0D, renderScale));

        // Flooring keeps the virtual area inside the screen, and the minimum of 1 avoids a zero
        // size.
        virtualWidth = Math.max(1, (int) Math.floor(width / renderScale));
        virtualHeight = Math.max(1, (int) Math.floor(height / renderScale));
    }

    /**
     * Worked example for a 960 × 540 virtual screen: the window is min(700, 930) × min(420, 510) =
     * 700 × 420 at (130, 60). The sidebar is max(120, min(150, 233)) = 150 and the top bar min(44,
     * max(36, 52)) = 44. With margin 10, content starts at (290, 114) and is 530 × 356.
     */
    private void calculateLayout() {
        int outerMargin = 15;

        windowWidth = Math.min(DynamoTheme.WINDOW_WIDTH, virtualWidth - outerMargin * 2);
        windowHeight = Math.min(DynamoTheme.WINDOW_HEIGHT, virtualHeight - outerMargin * 2);

        // On small screens these minimums override the 15-unit margin: with virtualWidth 400 the
        // first step gives 370, but this raises it to min(380, 390) = 380, leaving 10 units on
        // each side.
        windowWidth = Math.max(windowWidth, Math.min(380, virtualWidth - 10));
        windowHeight = Math.max(windowHeight, Math.min(250, virtualHeight - 10));

        windowX = (virtualWidth - windowWidth) / 2;
        windowY = (virtualHeight - windowHeight) / 2;

        // About a third of the window, held between 120 and the theme's sidebar width; the 120
        // floor wins even when a third is smaller.
        sidebarWidth = Math.max(120, Math.min(DynamoTheme.SIDEBAR_WIDTH, windowWidth / 3));
        // One eighth of the window height, clamped to 36–44.
        topBarHeight = Math.min(44, Math.max(36, windowHeight / 8));

        int contentMargin = windowWidth >= 800 ? 16 : 10;

        contentX = windowX + sidebarWidth + contentMargin;
        contentY = windowY + topBarHeight + contentMargin;

        // The floors of 120 and 100 hold even when the window leaves less room than that.
        contentWidth = Math.max(120, windowWidth - sidebarWidth - contentMargin * 2);
        contentHeight = Math.max(100, windowHeight - topBarHeight - contentMargin * 2);
    }

    /**
     * Stacks one button per section down the sidebar, each 31 units below the last (24 high plus a
     * 7 gap). The first starts 20 units below the top bar, so the NAVEGACIÓN label drawn at +9
     * sits above them.
     */
    private void createNavigationButtons() {
        int buttonX = windowX + 14;
        int buttonY = windowY + topBarHeight + 20;
        // Sidebar width minus 14 units of padding on each side, never below 70.
        int buttonWidth = Math.max(70, sidebarWidth - 28);
        int buttonHeight = 24;
        int buttonSpacing = 7;

        for (Section section : Section.values()) {
            addNavigationButton(section, buttonX, buttonY, buttonWidth, buttonHeight);
            buttonY += buttonHeight + buttonSpacing;
        }
    }

    private void addNavigationButton(Section section, int x, int y, int buttonWidth, int buttonHeight) {
        // The press handler captures this button's section, so each button selects its own page.
        Button button = Button.builder(
                Component.literal(section.getDisplayName()),
                pressedButton -> selectSection(section)
        ).bounds(x, y, buttonWidth, buttonHeight).build();

        addRenderableWidget(button);
    }

    private void createCloseButton() {
        // A 20 × 20 square whose right edge is 14 units in from the window's right edge; the
        // header's profile text stops 48 units in to stay clear of it.
        Button closeButton = Button.builder(
                Component.literal("×"),
                button -> onClose()
        ).bounds(windowX + windowWidth - 34, windowY + 9, 20, 20).build();

        addRenderableWidget(closeButton);
    }

    /**
     * Re-selecting the current section does nothing; otherwise the old page gets removed() before
     * the selection changes, and widgets are rebuilt before the new page is initialized.
     */
    private void selectSection(Section newSection) {
        if (selectedSection == newSection) {
            return;
        }

        DynamoPage previousPage = pages.get(selectedSection);

        if (previousPage != null) {
            previousPage.removed();
        }

        // Must change before the page is initialized, since initializeSelectedPage reads the
        // section from this field.
        selectedSection = newSection;

        rebuildWidgets();
        initializeSelectedPage();
    }

    private void initializeSelectedPage() {
        DynamoPage page = getSelectedPage();

        if (page == null) {
            return;
        }

        // Pages start 31 units below contentY, under the title at contentY and the divider at
        // contentY + 18. renderSelectedPage passes the same rectangle, so both offsets must change
        // together.
        page.init(this, contentX, contentY + 31, contentWidth, contentHeight - 31);
    }

    private DynamoPage getSelectedPage() {
        return pages.get(selectedSection);
    }

    /**
     * Floors screen coordinates into virtual units; with renderScale 2, screen x 101 becomes
     * floor(50.5) = 50.
     */
    private int toVirtualMouse(double coordinate) {
        return (int) Math.floor(coordinate / renderScale);
    }

    @Override
    public void renderBackground(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        // El fondo se dibuja en render para controlar el escalado.
    }

    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        // Widgets and pages are positioned in virtual units, so hover checks need the mouse in the
        // same units.
        int virtualMouseX = toVirtualMouse(mouseX);
        int virtualMouseY = toVirtualMouse(mouseY);

        // Everything until popPose is drawn in virtual units; scaling only x and y leaves depth
        // unchanged.
        graphics.pose().pushPose();
        graphics.pose().scale((float) renderScale, (float) renderScale, 1.0F);

        // Covering the full virtual size fills the whole screen with the translucent overlay
        // before the window is drawn.
        graphics.fill(0, 0, virtualWidth, virtualHeight, DynamoTheme.OVERLAY);

        // Later draws paint over earlier ones, so the chrome goes first and the widgets, drawn by
        // super.render, end up on top of the page.
        renderWindowBackground(graphics);
        renderHeader(graphics);
        renderSidebar(graphics);
        renderPageHeader(graphics);
        renderSelectedPage(graphics, virtualMouseX, virtualMouseY, partialTick);

        super.render(graphics, virtualMouseX, virtualMouseY, partialTick);

        graphics.pose().popPose();
    }

    /**
     * The four panels are filled first and the two 1-unit dividers last, so the lines stay visible
     * along the sidebar's right edge and under the top bar.
     */
    private void renderWindowBackground(GuiGraphics graphics) {
        graphics.fill(
                windowX,
                windowY,
                windowX + windowWidth,
                windowY + windowHeight,
                DynamoTheme.WINDOW
        );

        graphics.fill(
                windowX,
                windowY,
                windowX + windowWidth,
                windowY + topBarHeight,
                DynamoTheme.TOP_BAR
        );

        graphics.fill(
                windowX,
                windowY + topBarHeight,
                windowX + sidebarWidth,
                windowY + windowHeight,
                DynamoTheme.SIDEBAR
        );

        graphics.fill(
                windowX + sidebarWidth,
                windowY + topBarHeight,
                windowX + windowWidth,
                windowY + windowHeight,
                DynamoTheme.CONTENT
        );

        graphics.fill(
                windowX + sidebarWidth,
                windowY + topBarHeight,
                windowX + sidebarWidth + 1,
                windowY + windowHeight,
                DynamoTheme.DIVIDER
        );

        graphics.fill(
                windowX,
                windowY + topBarHeight,
                windowX + windowWidth,
                windowY + topBarHeight + 1,
                DynamoTheme.DIVIDER
        );
    }

    /**
     * CORE is drawn at +66 to follow DYNAMO at +18 on the same row.
     */
    private void renderHeader(GuiGraphics graphics) {
        graphics.drawString(
                font,
                Component.literal("DYNAMO"),
                windowX + 18,
                windowY + 12,
                DynamoTheme.TEXT_PRIMARY,
                false
        );

        graphics.drawString(
                font,
                Component.literal("CORE"),
                windowX + 66,
                windowY + 12,
                DynamoTheme.ACCENT,
                false
        );

        // The width is measured every frame from the current name, so the right-aligned text
        // follows its length.
        String profileText = "Perfil activo: " + ProfileManager.getActiveProfileName();
        int profileWidth = font.width(profileText);

        graphics.drawString(
                font,
                Component.literal(profileText),
                windowX + windowWidth - profileWidth - 48,
                windowY + 24,
                DynamoTheme.TEXT_SECONDARY,
                false
        );
    }

    private void renderSidebar(GuiGraphics graphics) {
        graphics.drawString(
                font,
                Component.literal("NAVEGACIÓN"),
                windowX + 17,
                windowY + topBarHeight + 9,
                DynamoTheme.TEXT_MUTED,
                false
        );

        // Sits 20 units above the window's bottom edge.
        graphics.drawString(
                font,
                Component.literal("Dynamo Core 1.0.0"),
                windowX + 17,
                windowY + windowHeight - 20,
                DynamoTheme.TEXT_MUTED,
                false
        );
    }

    /**
     * Draws the title at contentY, then a 1-unit divider at contentY + 18; page content starts at
     * +31 beneath them.
     */
    private void renderPageHeader(GuiGraphics graphics) {
        DynamoPage page = getSelectedPage();

        if (page == null) {
            return;
        }

        graphics.drawString(
                font,
                page.getTitle(),
                contentX,
                contentY,
                DynamoTheme.TEXT_PRIMARY,
                false
        );

        graphics.fill(
                contentX,
                contentY + 18,
                contentX + contentWidth,
                contentY + 19,
                DynamoTheme.DIVIDER
        );
    }

    private void renderSelectedPage(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        DynamoPage page = getSelectedPage();

        if (page == null) {
            return;
        }

        page.render(
                graphics,
                mouseX,
                mouseY,
                partialTick,
                contentX,
                contentY + 31,
                contentWidth,
                contentHeight - 31
        );
    }

    /**
     * Positions are divided but not floored here, so handlers get fractional virtual coordinates;
     * a click the page consumes never reaches the buttons.
     */
    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        double virtualMouseX = mouseX / renderScale;
        double virtualMouseY = mouseY / renderScale;

        DynamoPage page = getSelectedPage();

        if (page != null && page.mouseClicked(virtualMouseX, virtualMouseY, button)) {
            return true;
        }

        return super.mouseClicked(virtualMouseX, virtualMouseY, button);
    }

    @Override
    public boolean mouseReleased(double mouseX, double mouseY, int button) {
        double virtualMouseX = mouseX / renderScale;
        double virtualMouseY = mouseY / renderScale;

        DynamoPage page = getSelectedPage();

        if (page != null && page.mouseReleased(virtualMouseX, virtualMouseY, button)) {
            return true;
        }

        return super.mouseReleased(virtualMouseX, virtualMouseY, button);
    }

    @Override
    public boolean mouseDragged(double mouseX, double mouseY, int button, double dragX, double dragY) {
        double virtualMouseX = mouseX / renderScale;
        double virtualMouseY = mouseY / renderScale;
        // Drag deltas are distances in screen units, so they get the same scaling as positions.
        double virtualDragX = dragX / renderScale;
        double virtualDragY = dragY / renderScale;

        DynamoPage page = getSelectedPage();

        if (
                page != null
                        && page.mouseDragged(
                        virtualMouseX,
                        virtualMouseY,
                        button,
                        virtualDragX,
                        virtualDragY
                )
        ) {
            return true;
        }

        return super.mouseDragged(
                virtualMouseX,
                virtualMouseY,
                button,
                virtualDragX,
                virtualDragY
        );
    }

    /**
     * Only the position is converted; scroll amounts are not screen distances and pass through
     * unchanged.
     */
    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY) {
        double virtualMouseX = mouseX / renderScale;
        double virtualMouseY = mouseY / renderScale;

        DynamoPage page = getSelectedPage();

        if (page != null && page.mouseScrolled(virtualMouseX, virtualMouseY, scrollX, scrollY)) {
            return true;
        }

        return super.mouseScrolled(virtualMouseX, virtualMouseY, scrollX, scrollY);
    }

    /**
     * Key events carry no coordinates and pass straight through; a page that returns true keeps
     * the key from the default Screen handling.
     */
    @Override
    public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        DynamoPage page = getSelectedPage();

        if (page != null && page.keyPressed(keyCode, scanCode, modifiers)) {
            return true;
        }

        return super.keyPressed(keyCode, scanCode, modifiers);
    }

    @Override
    public boolean charTyped(char codePoint, int modifiers) {
        DynamoPage page = getSelectedPage();

        if (page != null && page.charTyped(codePoint, modifiers)) {
            return true;
        }

        return super.charTyped(codePoint, modifiers);
    }

    /**
     * Returning false keeps a singleplayer game running while this screen is open.
     */
    @Override
    public boolean isPauseScreen() {
        return false;
    }

    /**
     * Only the selected page needs removed() here, since any page switched away from already got
     * it in selectSection.
     */
    @Override
    public void onClose() {
        DynamoPage page = getSelectedPage();

        if (page != null) {
            page.removed();
        }

        // Setting the screen to null returns straight to the game.
        Minecraft.getInstance().setScreen(null);
    }
}
