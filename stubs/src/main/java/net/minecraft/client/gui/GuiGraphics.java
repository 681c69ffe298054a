// Stand-in of the game for running Dynamo Core here: draws the GUI with Java2D into an image at
// the window's GUI scale (times the pose's scale). Scissor boxes are in GUI units and ignore the
// pose, as in the game.
package net.minecraft.client.gui;

import com.mojang.blaze3d.vertex.PoseStack;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;

import net.minecraft.network.chat.Component;

public class GuiGraphics {
    private final Graphics2D graphics;
    private final double guiScale;
    private final PoseStack pose = new PoseStack();

    public GuiGraphics(BufferedImage target, double guiScale) {
        this.graphics = target.createGraphics();
        this.graphics.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
        this.guiScale = guiScale;
    }

    public PoseStack pose() {
        return pose;
    }

    /**
     * Only the pose's scale applies here; the game's fill transforms by the whole pose matrix,
     * translation included.
     */
    public void fill(int x1, int y1, int x2, int y2, int color) {
        int left = px(Math.min(x1, x2), pose.scaleX());
        int top = px(Math.min(y1, y2), pose.scaleY());
        int right = px(Math.max(x1, x2), pose.scaleX());
        int bottom = px(Math.max(y1, y2), pose.scaleY());
        graphics.setColor(new Color(color, true));
        graphics.fillRect(left, top, right - left, bottom - top);
    }

    /**
     * dropShadow is ignored in this stub; the game draws a shadow under the text when it is true.
     */
    public int drawString(Font font, String text, int x, int y, int color, boolean dropShadow) {
        double scale = guiScale * pose.scaleY();
        graphics.setFont(font.awtFont((float) (8.0 * scale)));
        graphics.setColor(new Color(color | 0xFF000000, true));
        graphics.drawString(text, px(x, pose.scaleX()), px(y + 7, pose.scaleY()));
        return x + font.width(text);
    }

    public int drawString(Font font, Component text, int x, int y, int color, boolean dropShadow) {
        return drawString(font, text.getString(), x, y, color, dropShadow);
    }

    public void enableScissor(int x1, int y1, int x2, int y2) {
        graphics.setClip(px(x1, 1), px(y1, 1), px(x2, 1) - px(x1, 1), px(y2, 1) - px(y1, 1));
    }

    public void disableScissor() {
        graphics.setClip(null);
    }

    private int px(double coordinate, float poseScale) {
        return (int) Math.round(coordinate * guiScale * poseScale);
    }
}
