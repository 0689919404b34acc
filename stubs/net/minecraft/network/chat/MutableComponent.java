// Stand-in for Minecraft 1.20.1 (net.minecraft.network.chat): plain replacement written from the mod's calls.
package net.minecraft.network.chat;

import java.util.Arrays;
import net.minecraft.locale.Language;

public class MutableComponent implements Component {
    private final String text;
    private final String key;
    private final Object[] args;

    MutableComponent(String text, String key, Object[] args) {
        this.text = text;
        this.key = key;
        this.args = args;
    }

    public String literalText() { return text; }
    public String key() { return key; }
    public Object[] args() { return args; }

    /** Resolves the key through the language table and fills %s and %1$s with the arguments, as the game does. */
    @Override
    public String getString() {
        if (key == null) return text;
        String pattern = Language.getOrDefault(key);
        StringBuilder out = new StringBuilder();
        int next = 0;
        for (int i = 0; i < pattern.length(); i++) {
            char c = pattern.charAt(i);
            if (c != '%' || i + 1 >= pattern.length()) { out.append(c); continue; }
            char d = pattern.charAt(i + 1);
            if (d == '%') { out.append('%'); i++; continue; }
            int index = -1;
            int end = i + 1;
            if (d == 's') { index = next++; end = i + 2; }
            else if (Character.isDigit(d)) {
                int j = i + 1;
                while (j < pattern.length() && Character.isDigit(pattern.charAt(j))) j++;
                if (j + 1 < pattern.length() && pattern.charAt(j) == '$' && pattern.charAt(j + 1) == 's') {
                    index = Integer.parseInt(pattern.substring(i + 1, j)) - 1;
                    end = j + 2;
                }
            }
            // A % before a letter other than s stays as text here; the game then also shows the
            // raw pattern.
            if (index < 0) { out.append(c); continue; }
            // A missing argument gives empty text here; the game's format fails instead and shows
            // the raw pattern.
            out.append(index < args.length ? argString(args[index]) : "");
            i = end - 1;
        }
        return out.toString();
    }

    private static String argString(Object arg) {
        return arg instanceof Component c ? c.getString() : String.valueOf(arg);
    }

    @Override public String toString() { return getString(); }
    @Override public boolean equals(Object o) {
        return o instanceof MutableComponent m && java.util.Objects.equals(text, m.text)
                && java.util.Objects.equals(key, m.key) && Arrays.equals(args, m.args);
    }
    @Override public int hashCode() { return getString().hashCode(); }
}
