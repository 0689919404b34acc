// Stand-in for the warehouse mod (com.rpgwarehouse.storage): small working replacement written from the auction house mod's calls.
package com.rpgwarehouse.storage;

import com.rpgwarehouse.storage.api.IWarehouseAPI;
import com.rpgwarehouse.storage.client.ClientAveragePriceCache;
import com.rpgwarehouse.storage.client.ClientCurrencyCache;
import com.rpgwarehouse.storage.client.WarehouseTheme;
import com.rpgwarehouse.storage.config.ModConfig;
import com.rpgwarehouse.storage.network.ModPackets;

import java.util.Map;
import java.util.function.Supplier;

/** The warehouse mod's entry point. */
public class RPGWarehouseMod {
    public static final String MOD_ID = "rpgwarehouse";

    /** Item id -> currency group -> average price; set by the auction house once its database is open. */
    public static Supplier<Map<String, Map<String, Double>>> averagePriceProvider;

    /** The mod's own loading: its config and its (in-memory) storage; no server-side receivers. */
    public RPGWarehouseMod() {
        ModConfig.get();
        WarehouseStorage.get();
    }

    public static IWarehouseAPI getAPI() {
        return WarehouseStorage.get();
    }

    public static void initClient() {
        ModPackets.registerClient();
    }

    /** Clears all warehouses, locks and client caches and restores the default config (between tests). */
    public static void reset() {
        WarehouseStorage.get().clear();
        ClientCurrencyCache.clear();
        ClientAveragePriceCache.clear();
        WarehouseTheme.activeTheme = WarehouseTheme.forName("default");
        ModConfig.get().restoreDefaults();
    }
}
