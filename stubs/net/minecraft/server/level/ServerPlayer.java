// Stand-in for Minecraft 1.20.1 (net.minecraft.server.level): plain replacement written from the mod's calls.
package net.minecraft.server.level;

import com.mojang.authlib.GameProfile;
import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.item.ItemStack;

/** A player on the server; its client is the local client when the local player has its UUID. */
public class ServerPlayer extends net.minecraft.world.entity.player.Player {
    private final MinecraftServer server;
    private int permissionLevel;
    private int containerCounter;

    public ServerPlayer(MinecraftServer server, ServerLevel level, GameProfile profile, int permissionLevel) {
        super(level, profile);
        this.server = server;
        this.permissionLevel = permissionLevel;
        this.f_36095_.setRemote(this);
    }

    @Override public MinecraftServer m_20194_() { return server; }
    public int getPermissionLevel() { return permissionLevel; }
    @Override public boolean m_20310_(int level) { return permissionLevel >= level; }

    /** nextContainerCounter */
    public int m_9217_() { return containerCounter = containerCounter % 100 + 1; }

    /** The local client's player when this player is the one playing on it. */
    public LocalPlayer localClient() {
        LocalPlayer local = Minecraft.m_91087_().f_91074_;
        return local != null && local.m_20148_().equals(m_20148_()) ? local : null;
    }

    /** Opens a menu made on the server (the client side is set up by whoever opens it). */
    public void openMenu(AbstractContainerMenu menu) {
        if (f_36096_ != f_36095_) closeContainer();
        f_36096_ = menu;
    }

    /** closeContainer: the server closes the open menu and tells the client to close its screen. */
    public void closeContainer() {
        doCloseContainer();
        LocalPlayer local = localClient();
        if (local != null) {
            local.f_36096_ = local.f_36095_;
            Minecraft.m_91087_().m_91152_(null);
        }
    }

    /** doCloseContainer: what the server does when the client closes its menu. */
    public void doCloseContainer() {
        if (f_36096_ == f_36095_) return;
        f_36096_.m_6877_(this);
        f_36096_ = f_36095_;
    }

    public void sendSlotToClient(int containerId, int slot, ItemStack stack) {
        LocalPlayer local = localClient();
        // The slot goes straight into the local client's menu, and only when the local player has
        // this UUID; the game sends a packet instead.
        if (local != null && local.f_36096_.f_38840_ == containerId && slot < local.f_36096_.f_38839_.size()) {
            local.f_36096_.f_38839_.get(slot).m_5852_(stack);
        }
    }

    public void sendCarriedToClient(int containerId, ItemStack stack) {
        LocalPlayer local = localClient();
        if (local != null && local.f_36096_.f_38840_ == containerId) local.f_36096_.m_142503_(stack);
    }
}
