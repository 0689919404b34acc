// Stand-in for Minecraft 1.20.1 (net.minecraft.client.gui): plain replacement written from the mod's calls.
package net.minecraft.client.gui;

import com.mojang.blaze3d.vertex.PoseStack;
import java.util.ArrayList;
import java.util.List;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;

/**
 * Draws nothing. It records, in order, every text, item and tooltip line it is asked to draw, with the
 * screen position it would be drawn at (the pose translation added): "text X,Y STRING",
 * "item X,Y ns:id xCOUNT", "tooltip X,Y STRING". Formatting codes (§x) are left out of recorded text.
 */
public class GuiGraphics {
    private final PoseStack pose = new PoseStack();
    private final List<String> lines = new ArrayList<>();

    public GuiGraphics() {
    }

    /** Stand-in: everything recorded so far. */
    public List<String> lines() {
        return lines;
    }

    /** pose */
    public PoseStack m_280168_() {
        return pose;
    }

    private String at(int x, int y) {
        return Math.round(x + pose.x()) + "," + Math.round(y + pose.y());
    }

    private void record(String kind, int x, int y, String text) {
        lines.add(kind + " " + at(x, y) + " " + Font.strip(text));
    }

    /** drawString; returns the x just past the text. */
    public int m_280056_(Font font, String text, int x, int y, int color, boolean shadow) {
        if (text == null) return x;
        record("text", x, y, text);
        return x + font.m_92895_(text) + (shadow ? 1 : 0);
    }

    /** drawString of a component */
    public int m_280614_(Font font, Component text, int x, int y, int color, boolean shadow) {
        return m_280056_(font, text.getString(), x, y, color, shadow);
    }

    /** drawCenteredString: recorded at the left edge where the centred text starts. */
    public void m_280137_(Font font, String text, int centerX, int y, int color) {
        m_280056_(font, text, centerX - font.m_92895_(text) / 2, y, color, true);
    }

    /** drawCenteredString of a component */
    public void m_280653_(Font font, Component text, int centerX, int y, int color) {
        m_280137_(font, text.getString(), centerX, y, color);
    }

    /** renderItem: empty stacks draw nothing. */
    public void m_280203_(ItemStack stack, int x, int y) {
        if (stack == null || stack.m_41619_()) return;
        lines.add("item " + at(x, y) + " " + BuiltInRegistries.f_257033_.m_7981_(stack.m_41720_()) + " x" + stack.m_41613_());
    }

    /** renderItemDecorations: the count is already part of the "item" line, so nothing more is recorded. */
    public void m_280370_(Font font, ItemStack stack, int x, int y) {
    }

    /** renderComponentTooltip: one "tooltip" line per component, all at the given point. */
    public void m_280666_(Font font, List<Component> tooltip, int x, int y) {
        // These lines are recorded at the given point. The game offsets the box from the cursor
        // and keeps it on screen.
        for (Component c : tooltip) record("tooltip", x, y, c.getString());
    }

    /** fill: draws nothing. */
    public void m_280509_(int x1, int y1, int x2, int y2, int color) {
    }

    /** blit: draws nothing. */
    public void m_280218_(ResourceLocation texture, int x, int y, int u, int v, int width, int height) {
    }
}
