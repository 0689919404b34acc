// Stand-in for Mojang Brigadier (com.mojang.brigadier): plain replacement written from the mod's calls.
package com.mojang.brigadier;

import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

/** The action run when a typed line ends on a node; returns a result count (1 = success). */
@FunctionalInterface
public interface Command<S> {
    int SINGLE_SUCCESS = 1;

    int run(CommandContext<S> context) throws CommandSyntaxException;
}
