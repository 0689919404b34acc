// Stand-in for Minecraft 1.20.1 (net.minecraft.client.player): the player on the local client.
package net.minecraft.client.player;

import com.mojang.authlib.GameProfile;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

public class LocalPlayer extends net.minecraft.world.entity.player.Player {
    public LocalPlayer(ClientLevel level, GameProfile profile) {
        super(level, profile);
    }

    /** closeContainer: the client closes its menu and tells the server. */
    public void m_6915_() {
        // Unlike the game, which always tells the server, nothing is sent while only the inventory
        // is open.
        if (f_36096_ == f_36095_) return;
        f_36096_.m_6877_(this);
        f_36096_ = f_36095_;
        MinecraftServer server = MinecraftServer.current();
        ServerPlayer onServer = server == null ? null : server.m_6846_().m_11259_(m_20148_());
        if (onServer != null) onServer.doCloseContainer();
    }
}
