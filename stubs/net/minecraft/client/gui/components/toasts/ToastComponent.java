// Stand-in for Minecraft 1.20.1 (net.minecraft.client.gui.components.toasts): plain replacement written from the mod's calls.
package net.minecraft.client.gui.components.toasts;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;

/** The toasts that were added, in order, with the time each was added. */
public class ToastComponent {
    private final Minecraft minecraft;
    private final List<Toast> toasts = new ArrayList<>();
    private final List<Long> addedAt = new ArrayList<>();

    public ToastComponent(Minecraft minecraft) {
        this.minecraft = minecraft;
    }

    /** getMinecraft */
    public Minecraft m_94929_() {
        return minecraft;
    }

    /** addToast */
    public void m_94922_(Toast toast) {
        // Shown at once; the game queues a toast until a screen slot is free.
        toasts.add(toast);
        addedAt.add(System.currentTimeMillis());
    }

    /** Stand-in: the toasts still showing, oldest first (read-only view). */
    public List<Toast> toasts() {
        return Collections.unmodifiableList(toasts);
    }

    /**
     * render: draws each toast stacked down the right edge of the screen; a toast whose render answers
     * HIDE is removed.
     */
    public void m_280289_(GuiGraphics graphics, int screenWidth) {
        long now = System.currentTimeMillis();
        int top = 0;
        for (int i = 0; i < toasts.size(); i++) {
            Toast toast = toasts.get(i);
            graphics.m_280168_().m_85836_();
            graphics.m_280168_().m_252880_(screenWidth - toast.m_7828_(), top, 800.0F);
            Toast.Visibility v = toast.m_7172_(graphics, this, now - addedAt.get(i));
            graphics.m_280168_().m_85849_();
            if (v == Toast.Visibility.HIDE) {
                toasts.remove(i);
                addedAt.remove(i);
                i--;
            } else {
                top += toast.m_94899_();
            }
        }
    }

    /** clear */
    public void m_94919_() {
        toasts.clear();
        addedAt.clear();
    }
}
