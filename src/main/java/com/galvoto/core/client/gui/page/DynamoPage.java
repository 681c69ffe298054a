package com.galvoto.core.client.gui.page;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

/**
 * One page of the Dynamo Core window. The window hands each page its content area in virtual
 * coordinates; input methods return true when the page consumed the event.
 */
public interface DynamoPage {

    Component getTitle();

    void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick, int x, int y, int width, int height);

    /**
     * Receives the owning screen and the page's content area in virtual coordinates. The default
     * keeps no state, so pages without widgets need not override it.
     */
    default void init(Screen screen, int x, int y, int width, int height) {
    }

    /**
     * Counterpart of init, for releasing whatever the page set up. It does nothing by default.
     */
    default void removed() {
    }

    /**
     * Every input default returns false, leaving the event unconsumed so the window can handle it
     * itself.
     */
    default boolean mouseClicked(double mouseX, double mouseY, int button) {
        return false;
    }

    default boolean mouseReleased(double mouseX, double mouseY, int button) {
        return false;
    }

    default boolean mouseDragged(double mouseX, double mouseY, int button, double dragX, double dragY) {
        return false;
    }

    default boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY) {
        return false;
    }

    default boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        return false;
    }

    default boolean charTyped(char codePoint, int modifiers) {
        return false;
    }
}
