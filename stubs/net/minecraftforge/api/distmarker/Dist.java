// Stand-in for Minecraft Forge (net.minecraftforge.api.distmarker): plain replacement written from the mod's calls.
package net.minecraftforge.api.distmarker;

public enum Dist { CLIENT, DEDICATED_SERVER }
