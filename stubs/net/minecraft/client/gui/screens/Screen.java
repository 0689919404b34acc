// Stand-in for Minecraft 1.20.1 (net.minecraft.client.gui.screens): plain replacement written from the mod's calls.
package net.minecraft.client.gui.screens;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Renderable;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.network.chat.Component;

/** A full-window GUI: holds widgets, draws them and passes input to them. */
public abstract class Screen implements GuiEventListener, Renderable {
    public static final int KEY_ESCAPE = 256;
    /** Stand-in: whether shift is held, set by the launcher (slot clicks become QUICK_MOVE). */
    public static boolean shiftDown;

    /** title */
    protected final Component f_96539_;
    /** minecraft (set by init) */
    protected Minecraft f_96541_;
    /** font (set by init) */
    protected Font f_96547_;
    /** width */
    public int f_96543_;
    /** height */
    public int f_96544_;
    private final List<GuiEventListener> children = new ArrayList<>();
    private final List<Renderable> renderables = new ArrayList<>();

    protected Screen(Component title) {
        this.f_96539_ = title;
    }

    /** getTitle */
    public Component m_96636_() {
        return f_96539_;
    }

    /** init(Minecraft, width, height): sets the fields, drops all widgets and runs init(). */
    public void m_6575_(Minecraft minecraft, int width, int height) {
        this.f_96541_ = minecraft;
        this.f_96547_ = minecraft.f_91062_;
        this.f_96543_ = width;
        this.f_96544_ = height;
        children.clear();
        renderables.clear();
        m_7856_();
    }

    /** resize: the window changed size; runs init again. */
    public void m_6574_(Minecraft minecraft, int width, int height) {
        m_6575_(minecraft, width, height);
    }

    /** init: where a screen adds its widgets. */
    protected void m_7856_() {
    }

    /** addRenderableWidget: drawn by render and given input. */
    protected <T extends GuiEventListener & Renderable> T m_142416_(T widget) {
        renderables.add(widget);
        children.add(widget);
        return widget;
    }

    /** addWidget: given input only (the screen draws it itself). */
    protected <T extends GuiEventListener> T m_7787_(T widget) {
        children.add(widget);
        return widget;
    }

    /** Stand-in: the widgets that get input, in the order they were added. */
    public List<GuiEventListener> children() {
        return children;
    }

    /** render: draws the renderable widgets in the order they were added. */
    @Override
    public void m_88315_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        for (Renderable r : renderables) r.m_88315_(graphics, mouseX, mouseY, partialTick);
    }

    /** renderBackground: a dark fill, which records nothing. */
    public void m_280273_(GuiGraphics graphics) {
        // The game draws a gradient over a world and a dirt texture without one; this is one flat
        // fill.
        graphics.m_280509_(0, 0, f_96543_, f_96544_, 0xC0101010);
    }

    /** mouseClicked: offered to each widget in order until one takes it. */
    @Override
    public boolean m_6375_(double mouseX, double mouseY, int button) {
        for (GuiEventListener child : new ArrayList<>(children)) {
            if (child.m_6375_(mouseX, mouseY, button)) return true;
        }
        return false;
    }

    /** The first widget that is focused, or null. */
    protected GuiEventListener focusedChild() {
        for (GuiEventListener child : children) if (child.m_93696_()) return child;
        return null;
    }

    /** keyPressed: ESC closes the screen; other keys go to the focused widget. */
    @Override
    public boolean m_7933_(int keyCode, int scanCode, int modifiers) {
        if (keyCode == KEY_ESCAPE && m_6913_()) {
            m_7379_();
            return true;
        }
        GuiEventListener focused = focusedChild();
        return focused != null && focused.m_7933_(keyCode, scanCode, modifiers);
    }

    /** charTyped: goes to the focused widget. */
    @Override
    public boolean m_5534_(char codePoint, int modifiers) {
        GuiEventListener focused = focusedChild();
        return focused != null && focused.m_5534_(codePoint, modifiers);
    }

    /** mouseScrolled: offered to the widgets under the mouse. */
    @Override
    public boolean m_6050_(double mouseX, double mouseY, double delta) {
        // The game offers a scroll only to the first widget under the mouse; here later ones get
        // it when that one declines.
        for (GuiEventListener child : new ArrayList<>(children)) {
            if (child.m_5953_(mouseX, mouseY) && child.m_6050_(mouseX, mouseY, delta)) return true;
        }
        return false;
    }

    /** shouldCloseOnEsc */
    public boolean m_6913_() {
        return true;
    }

    /** onClose: closes this screen. */
    public void m_7379_() {
        (f_96541_ != null ? f_96541_ : Minecraft.m_91087_()).m_91152_(null);
    }

    /** removed: called when another screen (or none) replaces this one. */
    public void m_7861_() {
    }
}
