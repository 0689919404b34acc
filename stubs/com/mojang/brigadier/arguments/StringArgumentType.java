// Stand-in for Mojang Brigadier (com.mojang.brigadier): plain replacement written from the mod's calls.
package com.mojang.brigadier.arguments;

import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

/** Text: a single unquoted word, a quotable phrase ("a b" or a word), or the whole rest of the line. */
public class StringArgumentType implements ArgumentType<String> {
    private static final int WORD = 0, QUOTABLE = 1, GREEDY = 2;
    private final int kind;

    private StringArgumentType(int kind) {
        this.kind = kind;
    }

    public static StringArgumentType word() { return new StringArgumentType(WORD); }
    public static StringArgumentType string() { return new StringArgumentType(QUOTABLE); }
    public static StringArgumentType greedyString() { return new StringArgumentType(GREEDY); }

    public static String getString(CommandContext<?> context, String name) {
        return context.getArgument(name, String.class);
    }

    @Override
    public String parse(StringReader reader) throws CommandSyntaxException {
        if (kind == GREEDY) {
            String rest = reader.getRemaining();
            reader.setCursor(reader.getTotalLength());
            return rest;
        }
        return kind == WORD ? reader.readUnquotedString() : reader.readString();
    }
}
