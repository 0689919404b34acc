// Stand-in for Minecraft 1.20.1 (net.minecraft.client.resources.sounds): plain replacement written from the mod's calls.
package net.minecraft.client.resources.sounds;

import net.minecraft.core.Holder;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;

/** A sound with a location, volume and pitch. */
public class SimpleSoundInstance implements SoundInstance {
    private final ResourceLocation location;
    private final float volume;
    private final float pitch;

    public SimpleSoundInstance(ResourceLocation location, float volume, float pitch) {
        this.location = location;
        this.volume = volume;
        this.pitch = pitch;
    }

    /** forUI: a user-interface sound at volume 0.25. */
    public static SimpleSoundInstance m_263171_(Holder<SoundEvent> sound, float pitch) {
        return new SimpleSoundInstance(sound.m_203334_().getLocation(), 0.25F, pitch);
    }

    @Override
    public ResourceLocation m_7904_() { return location; }

    @Override
    public float m_7769_() { return volume; }

    @Override
    public float m_7783_() { return pitch; }
}
