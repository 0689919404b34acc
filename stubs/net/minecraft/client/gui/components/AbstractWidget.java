// Stand-in for Minecraft 1.20.1 (net.minecraft.client.gui.components): plain replacement written from the mod's calls.
package net.minecraft.client.gui.components;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.network.chat.Component;

/** A rectangle on the screen with a message, an active flag and a visible flag. */
public abstract class AbstractWidget implements GuiEventListener, Renderable {
    /** active: an inactive widget is drawn but ignores clicks. */
    public boolean f_93623_ = true;
    /** visible: an invisible widget is neither drawn nor clickable. */
    public boolean f_93624_ = true;
    protected int x;
    protected int y;
    protected int width;
    protected int height;
    private Component message;
    private boolean focused;

    protected AbstractWidget(int x, int y, int width, int height, Component message) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
        this.message = message;
    }

    /** render: draws the widget only when it is visible. */
    @Override
    public void m_88315_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        if (f_93624_) renderWidget(graphics, mouseX, mouseY, partialTick);
    }

    /** renderWidget: what a visible widget draws. */
    protected abstract void renderWidget(GuiGraphics graphics, int mouseX, int mouseY, float partialTick);

    /** isMouseOver */
    @Override
    public boolean m_5953_(double mouseX, double mouseY) {
        // This ignores the active flag, which the game's check also requires.
        return f_93624_ && mouseX >= x && mouseY >= y && mouseX < x + width && mouseY < y + height;
    }

    /** mouseClicked: a left click on an active, visible widget runs onClick. */
    @Override
    public boolean m_6375_(double mouseX, double mouseY, int button) {
        if (!f_93623_ || button != 0 || !m_5953_(mouseX, mouseY)) return false;
        // No click sound plays here. The game plays the press sound before onClick.
        onClick(mouseX, mouseY);
        return true;
    }

    /** onClick */
    public void onClick(double mouseX, double mouseY) {
    }

    /** setMessage */
    public void m_93666_(Component message) { this.message = message; }

    /** getMessage */
    public Component m_6035_() { return message; }

    /** setX */
    public void m_252865_(int x) { this.x = x; }

    /** setY */
    public void m_253211_(int y) { this.y = y; }

    /** setWidth */
    public void m_93674_(int width) { this.width = width; }

    /** getX */
    public int m_252754_() { return x; }

    /** getY */
    public int m_252907_() { return y; }

    /** getWidth */
    public int m_5711_() { return width; }

    /** getHeight */
    public int m_93694_() { return height; }

    /** setFocused */
    @Override
    public void m_93692_(boolean focused) { this.focused = focused; }

    /** isFocused */
    @Override
    public boolean m_93696_() { return focused; }
}
