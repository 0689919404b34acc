// Stand-in for Minecraft 1.20.1 (net.minecraft.commands): plain replacement written from the mod's calls.
package net.minecraft.commands;

import com.mojang.brigadier.exceptions.CommandSyntaxException;
import java.util.function.Supplier;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;

/** Who runs a command: a player, or the console when there is no entity. */
public class CommandSourceStack implements SharedSuggestionProvider {
    private final MinecraftServer server;
    private final Entity entity;
    private final int permissionLevel;
    private final String name;

    public CommandSourceStack(MinecraftServer server, Entity entity, int permissionLevel, String name) {
        this.server = server;
        this.entity = entity;
        this.permissionLevel = permissionLevel;
        this.name = name;
    }

    /** A player's own command source. */
    public static CommandSourceStack of(ServerPlayer player) {
        return new CommandSourceStack(player.m_20194_(), player, player.getPermissionLevel(), player.m_6302_());
    }

    @Override public boolean m_6761_(int level) { return permissionLevel >= level; }

    /** getPlayerOrException */
    public ServerPlayer m_81375_() throws CommandSyntaxException {
        if (entity instanceof ServerPlayer p) return p;
        throw new CommandSyntaxException("A player is required to run this command here");
    }

    /** getEntity */ public Entity m_81373_() { return entity; }
    /** getServer */ public MinecraftServer m_81377_() { return server; }

    /** sendFailure */
    public void m_81352_(Component message) { tell(message); }

    /** sendSuccess: to the source; when broadcast, also to the other operators and the server log as [name: text]. */
    public void m_288197_(Supplier<Component> message, boolean broadcastToOps) {
        Component text = message.get();
        tell(text);
        if (!broadcastToOps) return;
        Component relayed = Component.m_237113_("[" + name + ": " + text.getString() + "]");
        // Unlike the game, no game rule is checked, and operators are picked by permission level
        // 2.
        for (ServerPlayer p : server.m_6846_().m_11314_()) {
            if (p != entity && p.m_20310_(2)) p.m_213846_(relayed);
        }
        if (entity != null) server.consoleMessages.add(relayed.getString());
    }

    private void tell(Component message) {
        if (entity != null) entity.m_213846_(message);
        else server.consoleMessages.add(message.getString());
    }
}
