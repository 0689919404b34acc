// Stand-in for Minecraft 1.20.1 (net.minecraft.client.gui.components.events): plain replacement written from the mod's calls.
package net.minecraft.client.gui.components.events;

/** Something that takes mouse and keyboard input. Every method declines by default. */
public interface GuiEventListener {
    /** mouseClicked */
    default boolean m_6375_(double mouseX, double mouseY, int button) { return false; }

    /** mouseScrolled */
    default boolean m_6050_(double mouseX, double mouseY, double delta) { return false; }

    /** keyPressed */
    default boolean m_7933_(int keyCode, int scanCode, int modifiers) { return false; }

    /** charTyped */
    default boolean m_5534_(char codePoint, int modifiers) { return false; }

    /** isMouseOver */
    default boolean m_5953_(double mouseX, double mouseY) { return false; }

    /** setFocused */
    default void m_93692_(boolean focused) { }

    /** isFocused */
    default boolean m_93696_() { return false; }
}
