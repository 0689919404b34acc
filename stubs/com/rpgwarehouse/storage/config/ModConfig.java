// Stand-in for the warehouse mod (com.rpgwarehouse.storage): small working replacement written from the auction house mod's calls.
package com.rpgwarehouse.storage.config;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

/** The warehouse configuration: one shared instance with public fields. */
public class ModConfig {
    /** One coin of a currency group: an item id and what one of it is worth. */
    public static class Denomination {
        public String item;
        public long value;

        public Denomination(String item, long value) {
            this.item = item;
            this.value = value;
        }
    }

    /** A currency: the items that make it up. */
    public static class CurrencyGroup {
        public List<Denomination> denominations = new ArrayList<>();
    }

    private static final ModConfig INSTANCE = new ModConfig();

    public int columns;
    public int rows;
    public int maxAuctionHouseListings;
    public double listingFeePerHour;
    public int minBidIncrement;
    public LinkedHashMap<String, CurrencyGroup> currencyGroups;

    private ModConfig() {
        restoreDefaults();
    }

    public static ModConfig get() {
        return INSTANCE;
    }

    public void restoreDefaults() {
        columns = 9;
        rows = 6;
        maxAuctionHouseListings = 10;
        listingFeePerHour = 0.3;
        minBidIncrement = 10;
        CurrencyGroup gold = new CurrencyGroup();
        gold.denominations.add(new Denomination("minecraft:gold_nugget", 1));
        gold.denominations.add(new Denomination("minecraft:gold_ingot", 9));
        gold.denominations.add(new Denomination("minecraft:gold_block", 81));
        currencyGroups = new LinkedHashMap<>();
        currencyGroups.put("c", gold);
    }
}
