// Stand-in for Minecraft 1.20.1 (net.minecraft.server): the integrated server, reduced to what the mod uses.
// It plays the game's part for Architectury's lifecycle, tick and command registration events.
package net.minecraft.server;

import com.mojang.authlib.GameProfile;
import dev.architectury.event.events.common.CommandRegistrationEvent;
import dev.architectury.event.events.common.LifecycleEvent;
import dev.architectury.event.events.common.TickEvent;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.players.GameProfileCache;
import net.minecraft.server.players.PlayerList;
import net.minecraft.world.level.storage.LevelResource;

public class MinecraftServer {
    private static MinecraftServer current;

    private final Path worldDir;
    private final ServerLevel overworld;
    private final PlayerList playerList = new PlayerList(this);
    private final GameProfileCache profileCache = new GameProfileCache();
    private final Commands commands = new Commands();
    /** What the server console shows (command feedback to the console, broadcasts). */
    public final List<String> consoleMessages = new ArrayList<>();
    private int tickCount;

    public MinecraftServer(Path worldDir) {
        this.worldDir = worldDir;
        this.overworld = new ServerLevel(this);
    }

    /** The running server, as the game's static accessors reach it. */
    public static MinecraftServer current() { return current; }

    /** Registers the commands, then fires SERVER_STARTING, as the game does when a world loads. */
    public void start() {
        current = this;
        worldDir.toFile().mkdirs();
        for (CommandRegistrationEvent l : CommandRegistrationEvent.EVENT.listeners()) {
            // The build context is always null here, where the game passes a real one, so a
            // listener that reads registries from it will fail.
            l.register(commands.m_82094_(), null, Commands.CommandSelection.INTEGRATED);
        }
        for (LifecycleEvent.ServerState l : LifecycleEvent.SERVER_STARTING.listeners()) l.stateChanged(this);
    }

    /** One game tick: block entity tickers, the open menus' broadcastChanges, then SERVER_POST. */
    public void tick() {
        tickCount++;
        overworld.tickBlockEntities();
        for (ServerPlayer p : new ArrayList<>(playerList.m_11314_())) p.f_36096_.m_38946_();
        for (TickEvent.Server l : TickEvent.SERVER_POST.listeners()) l.tick(this);
    }

    /** Closes every open menu, fires SERVER_STOPPING and lets the players go. */
    public void stop() {
        for (ServerPlayer p : new ArrayList<>(playerList.m_11314_())) p.closeContainer();
        for (LifecycleEvent.ServerState l : LifecycleEvent.SERVER_STOPPING.listeners()) l.stateChanged(this);
        playerList.m_11314_().clear();
        if (current == this) current = null;
    }

    /** A player joins with the offline-mode UUID for the name; op gives permission level 2. */
    public ServerPlayer join(String name, boolean op) {
        UUID uuid = UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
        GameProfile profile = new GameProfile(uuid, name);
        ServerPlayer player = new ServerPlayer(this, overworld, profile, op ? 2 : 0);
        profileCache.add(profile);
        playerList.add(player);
        return player;
    }

    /** getWorldPath */
    public Path m_129843_(LevelResource resource) { return worldDir.resolve(resource.getId()).normalize(); }
    /** getPlayerList */ public PlayerList m_6846_() { return playerList; }
    /** getProfileCache */ public GameProfileCache m_129927_() { return profileCache; }
    /** overworld */ public ServerLevel m_129783_() { return overworld; }
    /** getCommands */ public Commands m_129892_() { return commands; }
    public int getTickCount() { return tickCount; }

    /** createCommandSourceStack: the server console */
    public CommandSourceStack m_129893_() { return new CommandSourceStack(this, null, 4, "Server"); }
}
