// Stand-in for Mojang Brigadier (com.mojang.brigadier): plain replacement written from the mod's calls.
package com.mojang.brigadier.exceptions;

import com.mojang.brigadier.Message;

/** A parse or command error with a plain English message and, when known, the input position it refers to. */
public class CommandSyntaxException extends Exception {
    private final Message message;
    private final int cursor;

    public CommandSyntaxException(String message) {
        this(message, -1);
    }

    public CommandSyntaxException(String message, int cursor) {
        this(() -> message, cursor);
    }

    public CommandSyntaxException(Message message) {
        this(message, -1);
    }

    public CommandSyntaxException(Message message, int cursor) {
        // Real Brigadier's getMessage also appends the position and nearby input; here it is the
        // text alone.
        super(message.getString());
        this.message = message;
        this.cursor = cursor;
    }

    public Message getRawMessage() {
        return message;
    }

    /** Position in the input where the error was found, or -1 when unknown. */
    public int getCursor() {
        return cursor;
    }
}
