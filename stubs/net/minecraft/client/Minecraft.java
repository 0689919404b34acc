// Stand-in for Minecraft 1.20.1 (net.minecraft.client): plain replacement written from the mod's calls.
package net.minecraft.client;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.components.toasts.ToastComponent;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.multiplayer.MultiPlayerGameMode;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.sounds.SoundManager;

/** The one client: the open screen, the local player, the font, toasts and sounds. */
public class Minecraft {
    /** GUI size: an 854x480 window at GUI scale 2. */
    public static final int GUI_WIDTH = 427;
    public static final int GUI_HEIGHT = 240;
    private static Minecraft instance;

    /** screen (null when none is open) */
    public Screen f_91080_;
    /** player */
    public LocalPlayer f_91074_;
    /** font */
    public final Font f_91062_ = new Font();
    /** gameMode */
    public MultiPlayerGameMode f_91072_;
    private final SoundManager soundManager = new SoundManager();
    private final ToastComponent toasts = new ToastComponent(this);

    protected Minecraft() {
    }

    /** getInstance */
    public static synchronized Minecraft m_91087_() {
        if (instance == null) instance = new Minecraft();
        return instance;
    }

    /** Stand-in: replaces the instance with a fresh one (no screen, player, toasts or sounds). */
    public static synchronized void reset() {
        instance = new Minecraft();
    }

    /**
     * setScreen: the old screen is taken down first (its removed runs with f_91080_ already null, so a
     * setScreen(null) from inside it does nothing more); then the new screen becomes f_91080_ before its
     * init runs.
     */
    public void m_91152_(Screen screen) {
        Screen old = f_91080_;
        f_91080_ = null;
        if (old != null) old.m_7861_();
        // A null screen stays null here. The game puts up the title screen when there is no world,
        // or the death screen.
        f_91080_ = screen;
        if (screen != null) screen.m_6575_(this, GUI_WIDTH, GUI_HEIGHT);
    }

    /** getSoundManager */
    public SoundManager m_91106_() {
        return soundManager;
    }

    /** getToasts */
    public ToastComponent m_91300_() {
        return toasts;
    }
}
