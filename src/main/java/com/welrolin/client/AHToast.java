/*
 * Draws a short-lived notice made of a title, a description and an item icon. m_7172_ draws it
 * each time it is called, and the Visibility it returns decides when the notice ends.
 */
package com.welrolin.client;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.toasts.Toast;
import net.minecraft.client.gui.components.toasts.ToastComponent;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;

public class AHToast implements Toast {
    private final Component title;
    private final Component description;
    private final ItemStack icon;

    public AHToast(Component title, Component description, ItemStack icon) {
        this.title = title;
        this.description = description;
        this.icon = icon;
    }

    @Override
    public Visibility m_7172_(GuiGraphics guiGraphics, ToastComponent toastComponent, long timeSinceLastRender) {
        // Draws a 160 by 32 region of AHToast.f_94893_ at the origin as the background. The text
        // starts at x 30, with the title at y 7 and the description at y 18, leaving the left side
        // for the icon at (8, 8).
        guiGraphics.m_280218_(AHToast.f_94893_, 0, 0, 0, 0, 160, 32);

        // Styled title
        guiGraphics.m_280614_(toastComponent.m_94929_().f_91062_, title, 30, 7, 0xFFFFA500, false);
        guiGraphics.m_280614_(toastComponent.m_94929_().f_91062_, description, 30, 18, 0xFFFFFFFF, false);

        if (!icon.m_41619_()) {
            guiGraphics.m_280203_(icon, 8, 8);
        }

        // The result switches to HIDE once timeSinceLastRender reaches 5000: 4999 still returns
        // SHOW, and 5000 returns HIDE.
        return timeSinceLastRender >= 5000L ? Visibility.HIDE : Visibility.SHOW;
    }
}
