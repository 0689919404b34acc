// Stand-in for Minecraft 1.20.1 (net.minecraft.server.level): plain replacement written from the mod's calls.
package net.minecraft.server.level;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;

/** The server's world: blocks (from Level) and the entities in it. */
public class ServerLevel extends Level {
    private final MinecraftServer server;
    private final Map<UUID, Entity> entities = new LinkedHashMap<>();

    public ServerLevel(MinecraftServer server) {
        super(false);
        this.server = server;
    }

    public MinecraftServer getServer() { return server; }

    /** getEntity, players included */
    public Entity m_8791_(UUID uuid) {
        Entity e = entities.get(uuid);
        return e != null ? e : server.m_6846_().m_11259_(uuid);
    }

    /** addFreshEntity */
    public boolean m_7967_(Entity entity) {
        if (entities.containsKey(entity.m_20148_())) return false;
        entities.put(entity.m_20148_(), entity);
        // Each added or removed entity also writes a line to the world log, which the game itself
        // does not do.
        log.accept("entity " + entity.describe() + " added");
        return true;
    }

    public void removeEntity(Entity entity) {
        if (entities.remove(entity.m_20148_()) != null) log.accept("entity " + entity.describe() + " removed");
    }

    public List<Entity> getAllEntities() { return new ArrayList<>(entities.values()); }
}
