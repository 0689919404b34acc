// Stand-in for Minecraft 1.20.1 (net.minecraft.client.gui.screens.inventory): plain replacement written from the mod's calls.
package net.minecraft.client.gui.screens.inventory;

/** A screen showing a menu. */
public interface MenuAccess<T> {
    /** getMenu */
    T m_6262_();
}
