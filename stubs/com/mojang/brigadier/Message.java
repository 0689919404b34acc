// Stand-in for Mojang Brigadier (com.mojang.brigadier): plain replacement written from the mod's calls.
package com.mojang.brigadier;

/** A piece of text that can be shown to a player (Minecraft's Component extends this). */
public interface Message {
    String getString();
}
