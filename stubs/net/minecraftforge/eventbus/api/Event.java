// Stand-in for Minecraft Forge (net.minecraftforge.eventbus.api): plain replacement written from the mod's calls.
package net.minecraftforge.eventbus.api;

public class Event {
}
