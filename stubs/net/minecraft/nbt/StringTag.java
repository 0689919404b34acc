// Stand-in for Minecraft 1.20.1 (net.minecraft.nbt): plain replacement written from the mod's calls.
package net.minecraft.nbt;

public final class StringTag implements Tag {
    private final String value;

    private StringTag(String value) {
        if (value == null) throw new NullPointerException("null string tag");
        this.value = value;
    }

    public static StringTag valueOf(String value) {
        return new StringTag(value);
    }

    /**
     * Quotes text for SNBT: double quotes, or single quotes when the text contains a double quote.
     * The backslash and the chosen quote are escaped with a backslash.
     */
    public static String quoteAndEscape(String text) {
        // Any double quote picks single quotes here; the game decides by whichever quote comes
        // first.
        char quote = text.indexOf('"') >= 0 ? '\'' : '"';
        StringBuilder sb = new StringBuilder(text.length() + 2).append(quote);
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (c == '\\' || c == quote) sb.append('\\');
            sb.append(c);
        }
        return sb.append(quote).toString();
    }

    @Override
    public byte m_7060_() {
        return TAG_STRING;
    }

    @Override
    public Tag m_6426_() {
        return this;
    }

    @Override
    public String m_7916_() {
        return value;
    }

    @Override
    public String toString() {
        return quoteAndEscape(value);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof StringTag s && s.value.equals(value);
    }

    @Override
    public int hashCode() {
        return value.hashCode();
    }
}
