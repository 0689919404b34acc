// Stand-in for Minecraft 1.20.1 (net.minecraft.client.gui.components.toasts): plain replacement written from the mod's calls.
package net.minecraft.client.gui.components.toasts;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.resources.ResourceLocation;

/** A pop-up in the top right corner, drawn until its render says HIDE. */
public interface Toast {
    /** TEXTURE: the toast background sheet. */
    ResourceLocation f_94893_ = new ResourceLocation("minecraft", "textures/gui/toasts.png");

    /**
     * Unlike the game's, these play no sound.
     */
    enum Visibility { HIDE, SHOW }

    /** render: draws the toast at 0,0 (the caller translates); timeSinceAdded is in milliseconds. */
    Visibility m_7172_(GuiGraphics graphics, ToastComponent toasts, long timeSinceAdded);

    /** width */
    default int m_7828_() { return 160; }

    /** height */
    default int m_94899_() { return 32; }
}
