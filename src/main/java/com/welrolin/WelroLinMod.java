/*
 * Wires the auction house into the server: init registers content and packets, then hooks
 * lifecycle events so the database opens with a path taken from the starting server and closes on
 * shutdown. While the server runs, currentServer holds it, and RPGWarehouseMod's
 * averagePriceProvider points at AHDatabaseManager::getAveragePrices, so the warehouse reads its
 * prices from the auction database. A post-tick handler drives periodic expiry checks, and command
 * registration hands the dispatcher to AHCommands. Calling init again would register every handler
 * a second time.
 */
package com.welrolin;

import com.welrolin.command.AHCommands;
import com.welrolin.db.AHDatabaseManager;
import com.welrolin.network.AHPackets;
import com.welrolin.registry.AHModRegistry;
import com.rpgwarehouse.storage.RPGWarehouseMod;

import dev.architectury.event.events.common.CommandRegistrationEvent;
import dev.architectury.event.events.common.LifecycleEvent;
import dev.architectury.event.events.common.TickEvent;

import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.storage.LevelResource;

public class WelroLinMod {
    public static final String MOD_ID = "welrolin";

    public static MinecraftServer currentServer;

    private static int tickCounter = 0;

    public static void init() {
        AHModRegistry.init();
        AHPackets.register();

        // Database Init tied to Lifecycle events
        LifecycleEvent.SERVER_STARTING.register(server -> {
            currentServer = server;
            AHDatabaseManager.init(server.m_129843_(LevelResource.f_78182_));
            RPGWarehouseMod.averagePriceProvider
                    = AHDatabaseManager::getAveragePrices;
        });

        LifecycleEvent.SERVER_STOPPING.register(server -> {
            currentServer = null;
            AHDatabaseManager.close();
        });

        TickEvent.SERVER_POST.register(server -> {
            tickCounter++;
            // The shared static counter is reset to 0 on reaching 1200, so listing expiry and then
            // auction expiry run every 1200 ticks, about once a minute at the normal 20 ticks per
            // second.
            if (tickCounter >= 1200) {
                tickCounter = 0;
                AHDatabaseManager.checkExpiredListings();
                AHDatabaseManager.checkExpiredAuctions();
            }
        });

        CommandRegistrationEvent.EVENT.register((dispatcher, registryAccess, selection) -> {
            AHCommands.register(dispatcher);
        });

        System.out.println("[RPG Auction House] Common Mod initialized.");
    }
}
