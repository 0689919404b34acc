// Stand-in for Minecraft 1.20.1 (net.minecraft.commands): plain replacement written from the mod's calls.
package net.minecraft.commands;

/** The registries commands may look up while they are built (unused by the mod). */
public interface CommandBuildContext {
}
