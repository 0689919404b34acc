// Stand-in for Minecraft 1.20.1 (net.minecraft.client.resources.sounds): plain replacement written from the mod's calls.
package net.minecraft.client.resources.sounds;

import net.minecraft.resources.ResourceLocation;

/** One sound to play. */
public interface SoundInstance {
    /** getLocation */
    ResourceLocation m_7904_();

    /** getVolume */
    float m_7769_();

    /** getPitch */
    float m_7783_();
}
