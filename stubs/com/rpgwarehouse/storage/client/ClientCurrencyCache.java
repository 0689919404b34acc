// Stand-in for the warehouse mod (com.rpgwarehouse.storage): small working replacement written from the auction house mod's calls.
package com.rpgwarehouse.storage.client;

import java.util.LinkedHashMap;
import java.util.Map;

/** The local player's balances per currency group, as last sent by the server. */
public class ClientCurrencyCache {
    public static class Entry {
        public long warehouse;
        public long inventory;
        public String iconItem;

        public Entry(long warehouse, long inventory, String iconItem) {
            this.warehouse = warehouse;
            this.inventory = inventory;
            this.iconItem = iconItem;
        }

        public long total() {
            return warehouse + inventory;
        }
    }

    private static Map<String, Entry> balances = new LinkedHashMap<>();

    public static Map<String, Entry> getBalances() {
        return balances;
    }

    public static void setBalances(Map<String, Entry> newBalances) {
        balances = new LinkedHashMap<>(newBalances);
    }

    public static void clear() {
        balances = new LinkedHashMap<>();
    }
}
