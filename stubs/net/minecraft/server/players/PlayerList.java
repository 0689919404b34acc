// Stand-in for Minecraft 1.20.1 (net.minecraft.server.players): plain replacement written from the mod's calls.
package net.minecraft.server.players;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

public class PlayerList {
    private final MinecraftServer server;
    private final List<ServerPlayer> players = new ArrayList<>();

    public PlayerList(MinecraftServer server) { this.server = server; }

    public void add(ServerPlayer player) { players.add(player); }
    public void remove(ServerPlayer player) { players.remove(player); }

    /** getPlayers */ public List<ServerPlayer> m_11314_() { return players; }

    /** getPlayer by UUID */
    public ServerPlayer m_11259_(UUID uuid) {
        for (ServerPlayer p : players) if (p.m_20148_().equals(uuid)) return p;
        return null;
    }

    /** getPlayerByName */
    public ServerPlayer m_11255_(String name) {
        for (ServerPlayer p : players) if (p.m_6302_().equalsIgnoreCase(name)) return p;
        return null;
    }

    /** broadcastSystemMessage: every player and the server log */
    public void m_240416_(Component message, boolean overlay) {
        server.consoleMessages.add(message.getString());
        // The overlay flag is ignored, so each player gets a chat line, whereas the game shows
        // overlay messages above the hotbar.
        for (ServerPlayer p : players) p.m_213846_(message);
    }
}
