// Stand-in for Minecraft 1.20.1 (net.minecraft.network.chat): plain replacement written from the mod's calls.
package net.minecraft.network.chat;

import com.mojang.brigadier.Message;

/** A chat text: literal or translatable with arguments. */
public interface Component extends Message {
    /** translatable */
    static MutableComponent m_237115_(String key) { return new MutableComponent(null, key, new Object[0]); }

    /** translatable with arguments */
    static MutableComponent m_237110_(String key, Object... args) { return new MutableComponent(null, key, args); }

    /** literal */
    static MutableComponent m_237113_(String text) { return new MutableComponent(text, null, new Object[0]); }

    @Override String getString();
}
