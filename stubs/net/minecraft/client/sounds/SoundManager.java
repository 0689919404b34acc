// Stand-in for Minecraft 1.20.1 (net.minecraft.client.sounds): plain replacement written from the mod's calls.
package net.minecraft.client.sounds;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import net.minecraft.client.resources.sounds.SoundInstance;

/** Plays nothing; remembers the location ("ns:path") of every sound it was asked to play, in order. */
public class SoundManager {
    private final List<String> played = new ArrayList<>();

    /** play */
    public void m_120367_(SoundInstance sound) {
        played.add(sound.m_7904_().toString());
    }

    /** Stand-in: the locations played so far (read-only view). */
    public List<String> played() {
        return Collections.unmodifiableList(played);
    }
}
