// Stand-in for Minecraft 1.20.1 (net.minecraft.client.multiplayer): plain replacement written from the mod's calls.
package net.minecraft.client.multiplayer;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.ClickType;

public class MultiPlayerGameMode {
    /** handleInventoryMouseClick: the server applies the click to its menu, then syncs the changes back. */
    public void m_171799_(int containerId, int slotId, int button, ClickType clickType, Player player) {
        MinecraftServer server = MinecraftServer.current();
        ServerPlayer onServer = server == null ? null : server.m_6846_().m_11259_(player.m_20148_());
        // Unlike the game, only the server menu is clicked here, and the client's own menu is left
        // untouched.
        if (onServer == null || onServer.f_36096_.f_38840_ != containerId) return;
        onServer.f_36096_.m_150399_(slotId, button, clickType, onServer);
        onServer.f_36096_.m_38946_();
    }
}
