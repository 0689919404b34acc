// Stand-in for Minecraft 1.20.1 (net.minecraft.nbt): plain replacement written from the mod's calls.
package net.minecraft.nbt;

import com.mojang.brigadier.exceptions.CommandSyntaxException;
import java.util.regex.Pattern;

/** Reads SNBT text (what the tags' toString() writes) back into tags. */
public final class TagParser {
    private static final Pattern BYTE = Pattern.compile("[-+]?(?:0|[1-9][0-9]*)b", Pattern.CASE_INSENSITIVE);
    private static final Pattern SHORT = Pattern.compile("[-+]?(?:0|[1-9][0-9]*)s", Pattern.CASE_INSENSITIVE);
    private static final Pattern INT = Pattern.compile("[-+]?(?:0|[1-9][0-9]*)");
    private static final Pattern LONG = Pattern.compile("[-+]?(?:0|[1-9][0-9]*)l", Pattern.CASE_INSENSITIVE);
    private static final String DECIMAL = "[-+]?(?:[0-9]+[.]?|[0-9]*[.][0-9]+)(?:e[-+]?[0-9]+)?";
    private static final Pattern FLOAT = Pattern.compile(DECIMAL + "f", Pattern.CASE_INSENSITIVE);
    private static final Pattern DOUBLE = Pattern.compile(DECIMAL + "d", Pattern.CASE_INSENSITIVE);
    private static final Pattern DOUBLE_PLAIN =
            Pattern.compile("[-+]?(?:[0-9]+[.]|[0-9]*[.][0-9]+)(?:e[-+]?[0-9]+)?", Pattern.CASE_INSENSITIVE);
    /**
     * The game's parser has no pattern for these and keeps such words as string tags.
     */
    private static final Pattern SPECIAL = Pattern.compile("(?:[-+]?Infinity|NaN)[fd]"); // what toString writes for them

    private final String text;
    private int pos;

    private TagParser(String text) {
        this.text = text;
    }

    /** parseTag: the whole text must be one compound (whitespace around it is allowed). */
    public static CompoundTag m_129359_(String snbt) throws CommandSyntaxException {
        if (snbt == null) throw new CommandSyntaxException("Expected '{' but got no text");
        TagParser p = new TagParser(snbt);
        CompoundTag tag = p.readCompound();
        p.skipWhitespace();
        if (p.pos < snbt.length()) throw p.error("Unexpected trailing data");
        return tag;
    }

    /** Plain helper: parses any single SNBT value. */
    public static Tag parseValue(String snbt) throws CommandSyntaxException {
        TagParser p = new TagParser(snbt);
        Tag tag = p.readValue();
        p.skipWhitespace();
        if (p.pos < snbt.length()) throw p.error("Unexpected trailing data");
        return tag;
    }

    // ---- reading ----

    private CommandSyntaxException error(String message) {
        int from = Math.max(0, pos - 10);
        String context = (from > 0 ? "..." : "") + text.substring(from, Math.min(pos, text.length()));
        return new CommandSyntaxException(message + " at position " + pos + ": " + context + "<--[HERE]");
    }

    private void skipWhitespace() {
        while (pos < text.length() && Character.isWhitespace(text.charAt(pos))) pos++;
    }

    private boolean peekIs(char c) {
        skipWhitespace();
        return pos < text.length() && text.charAt(pos) == c;
    }

    private void expect(char c) throws CommandSyntaxException {
        if (!peekIs(c)) throw error("Expected '" + c + "'");
        pos++;
    }

    private static boolean unquotedChar(char c) {
        return c >= '0' && c <= '9' || c >= 'A' && c <= 'Z' || c >= 'a' && c <= 'z'
                || c == '_' || c == '-' || c == '.' || c == '+';
    }

    private String readUnquoted() {
        int start = pos;
        while (pos < text.length() && unquotedChar(text.charAt(pos))) pos++;
        return text.substring(start, pos);
    }

    private String readQuoted() throws CommandSyntaxException {
        char quote = text.charAt(pos++);
        StringBuilder sb = new StringBuilder();
        while (pos < text.length()) {
            char c = text.charAt(pos++);
            if (c == quote) return sb.toString();
            if (c == '\\') {
                if (pos >= text.length()) break;
                char e = text.charAt(pos);
                // Either quote may be escaped here; Brigadier's reader, used by the game, accepts
                // only a backslash or the string's own quote.
                if (e != '\\' && e != '"' && e != '\'') throw error("Invalid escape sequence '\\" + e + "' in quoted string");
                pos++;
                c = e;
            }
            sb.append(c);
        }
        throw error("Unclosed quoted string");
    }

    private String readKey() throws CommandSyntaxException {
        skipWhitespace();
        if (pos < text.length() && (text.charAt(pos) == '"' || text.charAt(pos) == '\'')) return readQuoted();
        String key = readUnquoted();
        if (key.isEmpty()) throw error("Expected key");
        return key;
    }

    private Tag readValue() throws CommandSyntaxException {
        skipWhitespace();
        if (pos >= text.length()) throw error("Expected value");
        char c = text.charAt(pos);
        if (c == '{') return readCompound();
        if (c == '[') return readListOrArray();
        if (c == '"' || c == '\'') return StringTag.valueOf(readQuoted());
        String word = readUnquoted();
        if (word.isEmpty()) throw error("Expected value");
        return typed(word);
    }

    private CompoundTag readCompound() throws CommandSyntaxException {
        expect('{');
        CompoundTag tag = new CompoundTag();
        if (peekIs('}')) {
            pos++;
            return tag;
        }
        while (true) {
            String key = readKey();
            expect(':');
            tag.put(key, readValue());
            // A comma must be followed by another entry here, while the game's parser also accepts
            // a trailing comma before the closing brace.
            if (!peekIs(',')) break;
            pos++;
        }
        expect('}');
        return tag;
    }

    private Tag readListOrArray() throws CommandSyntaxException {
        expect('[');
        skipWhitespace();
        // Only the [I; prefix is recognized; the game also reads [B; byte and [L; long arrays,
        // which fail here as lists.
        if (pos < text.length() && text.charAt(pos) == 'I') { // int array [I;..], as UUIDs are stored
            int start = pos++;
            if (peekIs(';')) {
                pos++;
                return readIntArray();
            }
            pos = start;
        }
        ListTag list = new ListTag();
        if (peekIs(']')) {
            pos++;
            return list;
        }
        while (true) {
            int at = pos;
            Tag t = readValue();
            if (!list.addTag(t)) {
                pos = at;
                throw error("Can't insert a tag of type " + t.m_7060_() + " into a list of type " + list.getElementType());
            }
            // A trailing comma fails here too, though the game's parser allows it before ']'.
            if (!peekIs(',')) break;
            pos++;
        }
        expect(']');
        return list;
    }

    private Tag readIntArray() throws CommandSyntaxException {
        java.util.List<Integer> values = new java.util.ArrayList<>();
        if (!peekIs(']')) {
            while (true) {
                skipWhitespace();
                int at = pos;
                Tag t = readValue();
                // Byte and short values are also taken here, while the game's parser accepts only
                // int tags in an [I; array.
                if (!(t instanceof ByteTag || t instanceof ShortTag || t instanceof IntTag)) {
                    pos = at;
                    throw error("Invalid value " + t + " in an [I;] array");
                }
                values.add(((NumericTag) t).intValue());
                if (!peekIs(',')) break;
                pos++;
            }
        }
        expect(']');
        int[] a = new int[values.size()];
        for (int i = 0; i < a.length; i++) a[i] = values.get(i);
        return new IntArrayTag(a);
    }

    /** Turns an unquoted word into a number or boolean tag when it looks like one, else into a string tag. */
    private static Tag typed(String w) {
        String body = w.substring(0, w.length() - 1);
        try {
            if (FLOAT.matcher(w).matches() || SPECIAL.matcher(w).matches() && w.endsWith("f")) {
                return FloatTag.valueOf(Float.parseFloat(body));
            }
            if (DOUBLE.matcher(w).matches() || SPECIAL.matcher(w).matches()) return DoubleTag.valueOf(Double.parseDouble(body));
            if (BYTE.matcher(w).matches()) return ByteTag.valueOf(Byte.parseByte(body));
            if (SHORT.matcher(w).matches()) return ShortTag.valueOf(Short.parseShort(body));
            if (LONG.matcher(w).matches()) return LongTag.valueOf(Long.parseLong(body));
            if (INT.matcher(w).matches()) return IntTag.valueOf(Integer.parseInt(w));
            if (DOUBLE_PLAIN.matcher(w).matches()) return DoubleTag.valueOf(Double.parseDouble(w));
        } catch (NumberFormatException outOfRange) {
            return StringTag.valueOf(w); // like the game: a number that does not fit stays text
        }
        if (w.equalsIgnoreCase("true")) return ByteTag.valueOf(true);
        if (w.equalsIgnoreCase("false")) return ByteTag.valueOf(false);
        return StringTag.valueOf(w);
    }
}
