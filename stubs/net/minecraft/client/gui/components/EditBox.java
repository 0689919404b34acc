// Stand-in for Minecraft 1.20.1 (net.minecraft.client.gui.components): plain replacement written from the mod's calls.
package net.minecraft.client.gui.components;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;

/** A one-line text field. Typing appends at the end; backspace removes the last character. */
public class EditBox extends AbstractWidget {
    public static final int KEY_BACKSPACE = 259;
    private final Font font;
    private String value = "";
    private int maxLength = 32;
    private boolean bordered = true;
    private int textColor = 0xE0E0E0;

    public EditBox(Font font, int x, int y, int width, int height, Component message) {
        super(x, y, width, height, message);
        this.font = font;
    }

    /** setMaxLength: cuts the current value if it is longer. */
    public void m_94199_(int maxLength) {
        this.maxLength = maxLength;
        if (value.length() > maxLength) value = value.substring(0, maxLength);
    }

    /** setBordered */
    public void m_94182_(boolean bordered) { this.bordered = bordered; }

    /** setTextColor */
    public void m_94202_(int color) { this.textColor = color; }

    /** setVisible */
    public void m_94194_(boolean visible) { this.f_93624_ = visible; }

    /** isVisible */
    public boolean m_94213_() { return f_93624_; }

    /** setValue: cut to the maximum length. */
    public void m_94144_(String value) {
        this.value = value.length() > maxLength ? value.substring(0, maxLength) : value;
    }

    /** getValue */
    public String m_94155_() { return value; }

    /** mouseClicked: a click inside a visible box focuses it and is consumed (any mouse button). */
    @Override
    public boolean m_6375_(double mouseX, double mouseY, int button) {
        if (!m_5953_(mouseX, mouseY)) return false;
        m_93692_(true);
        return true;
    }

    /** charTyped: a visible, focused box takes printable characters, appending while under the maximum length. */
    @Override
    public boolean m_5534_(char c, int modifiers) {
        if (!f_93624_ || !m_93696_() || c < ' ' || c == 127 || c == '\u00a7') return false;
        if (value.length() < maxLength) value = value + c;
        return true;
    }

    /** keyPressed: backspace (259) on a visible, focused box removes the last character; other keys are not taken. */
    @Override
    public boolean m_7933_(int keyCode, int scanCode, int modifiers) {
        // Only backspace is taken; the game's box also handles arrows, delete, home, end and
        // clipboard keys.
        if (!f_93624_ || !m_93696_() || keyCode != KEY_BACKSPACE) return false;
        if (!value.isEmpty()) value = value.substring(0, value.length() - 1);
        return true;
    }

    /** Draws the value (nothing when empty), inset 4 px when bordered. */
    @Override
    protected void renderWidget(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        if (value.isEmpty()) return;
        // No border or cursor is drawn, unlike the game's box.
        int tx = bordered ? x + 4 : x;
        int ty = bordered ? y + (height - 8) / 2 : y;
        graphics.m_280056_(font, value, tx, ty, textColor, true);
    }
}
