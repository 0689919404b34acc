// Stand-in for Minecraft 1.20.1 (net.minecraft.client.gui): plain replacement written from the mod's calls.
package net.minecraft.client.gui;

import net.minecraft.network.chat.Component;

/** A fixed-width font: every visible character is 6 px wide; "§x" formatting codes take no width. */
public class Font {
    /**
     * The game's font gives glyphs different widths.
     */
    public static final int CHAR_WIDTH = 6;
    /** lineHeight */
    public final int f_92710_ = 9;

    /** width */
    public int m_92895_(String text) {
        return text == null ? 0 : strip(text).length() * CHAR_WIDTH;
    }

    /** width of a component's text */
    public int m_92852_(Component text) {
        return m_92895_(text.getString());
    }

    /** plainSubstrByWidth: the longest start of the text whose width is at most maxWidth. */
    public String m_92834_(String text, int maxWidth) {
        int width = 0;
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (c == '\u00a7') {
                i++;
                continue;
            }
            if (width + CHAR_WIDTH > maxWidth) return text.substring(0, i);
            width += CHAR_WIDTH;
        }
        return text;
    }

    /** Stand-in helper: the text with its "§x" formatting codes removed (what is visible). */
    public static String strip(String text) {
        StringBuilder sb = new StringBuilder(text.length());
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (c == '\u00a7') i++;
            else sb.append(c);
        }
        return sb.toString();
    }
}
