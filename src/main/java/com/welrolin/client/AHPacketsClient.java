/*
 * Decodes every server-to-client auction house packet on the client. registerClient registers
 * seven receivers. Each one reads its whole payload from buf in a fixed order that must mirror the
 * server's writes, builds plain lists, arrays or maps, and only then queues a task through
 * context.queue. The queued task looks for the open AuctionHouseScreen, or the player's
 * AuctionHouseMenu, when it runs and hands over the data. If neither is open, the data is dropped,
 * and the queued tasks never touch buf.
 */
package com.welrolin.client;

import com.welrolin.db.AHDatabaseManager;
import com.welrolin.inventory.AuctionHouseMenu;
import com.welrolin.network.AHPackets;

import dev.architectury.networking.NetworkManager;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.network.chat.Component;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.item.ItemStack;

public class AHPacketsClient {
    public static void registerClient() {
        NetworkManager.registerReceiver(
                NetworkManager.s2c(),
                AHPackets.SYNC_BROWSE,
                (buf, context) -> {
                    // Each list section is a readInt count followed by that many records. A count
                    // of 0 or less skips the loop, and the screen still receives an empty list.
                    int size = buf.readInt();
                    List<AHDatabaseManager.Listing> listings = new ArrayList<>();
                    for (int i = 0; i < size; i++) {
                        // Java evaluates constructor arguments left to right, so these fourteen
                        // reads happen in the written order, and that order is the wire layout.
                        // Reordering the arguments changes which bytes fill which field.
                        AHDatabaseManager.Listing l = new AHDatabaseManager.Listing(
                                buf.m_130277_(), buf.m_130259_(), buf.readBoolean(), buf.m_130277_(),
                                buf.readInt(), buf.readInt(), buf.readLong(),
                                buf.m_130277_(), new Timestamp(buf.readLong()), new Timestamp(buf.readLong()),
                                buf.m_130277_(), buf.readInt(), buf.readInt(), buf.readBoolean()
                        );
                        // Browse records carry three trailing fields after the constructor's
                        // fourteen: isBuyOrder, isServerOrder and sellerName. SYNC_MY_LISTINGS
                        // listings carry only sellerName, so the two layouts are not
                        // interchangeable.
                        l.isBuyOrder = buf.readBoolean();
                        l.isServerOrder = buf.readBoolean();
                        l.sellerName = buf.m_130277_();
                        listings.add(l);
                    }
                    context.queue(() -> {
                        Screen currentScreen = Minecraft.m_91087_().f_91080_;
                        // The screen check happens when the queued task runs, not when the packet
                        // arrives, so closing the screen in between discards the listings.
                        if (currentScreen instanceof AuctionHouseScreen screen) {
                            screen.receiveBrowseListings(listings);
                        }
                    });
                }
        );

        NetworkManager.registerReceiver(
                NetworkManager.s2c(),
                AHPackets.SYNC_MY_LISTINGS,
                (buf, context) -> {
                    // This payload holds four count-prefixed sections back to back: listings, buy
                    // orders, player auctions and player bids. Each count is read where the
                    // previous section ends, so every record must be consumed in full before the
                    // next count.
                    int listingsSize = buf.readInt();
                    List<AHDatabaseManager.Listing> listings = new ArrayList<>();
                    for (int i = 0; i < listingsSize; i++) {
                        AHDatabaseManager.Listing l = new AHDatabaseManager.Listing(
                                buf.m_130277_(), buf.m_130259_(), buf.readBoolean(), buf.m_130277_(),
                                buf.readInt(), buf.readInt(), buf.readLong(),
                                buf.m_130277_(), new Timestamp(buf.readLong()), new Timestamp(buf.readLong()),
                                buf.m_130277_(), buf.readInt(), buf.readInt(), buf.readBoolean()
                        );
                        l.sellerName = buf.m_130277_();
                        listings.add(l);
                    }

                    int buyOrdersSize = buf.readInt();
                    List<AHDatabaseManager.BuyOrder> buyOrders = new ArrayList<>();
                    for (int i = 0; i < buyOrdersSize; i++) {
                        // Buy orders use a nine-field layout, read in argument order, with one
                        // Timestamp built from a long.
                        buyOrders.add(new AHDatabaseManager.BuyOrder(
                                buf.m_130277_(), buf.m_130259_(), buf.m_130277_(),
                                buf.readInt(), buf.readInt(), buf.readLong(),
                                buf.m_130277_(), new Timestamp(buf.readLong()),
                                buf.m_130277_()
                        ));
                    }

                    int playerAuctionsSize = buf.readInt();
                    List<AHDatabaseManager.AuctionListing> playerAuctions = new ArrayList<>();
                    for (int i = 0; i < playerAuctionsSize; i++) {
                        String id = buf.m_130277_();
                        UUID seller = buf.m_130259_();
                        boolean anonymous = buf.readBoolean();
                        String itemSnbt = buf.m_130277_();
                        int qty = buf.readInt();
                        long startPrice = buf.readLong();
                        String currency = buf.m_130277_();
                        long currentBid = buf.readLong();
                        // The bidder is optional on the wire: a boolean flag comes first, and the
                        // UUID follows only when the flag is true, so bidder stays null otherwise.
                        // Records therefore vary in length, and reading the UUID unconditionally
                        // would shift every later field.
                        UUID bidder = null;
                        boolean hasBidder = buf.readBoolean();
                        if (hasBidder) {
                            bidder = buf.m_130259_();
                        }
                        // Times travel as longs and are wrapped in java.sql.Timestamp, whose long
                        // constructor takes milliseconds since the epoch.
                        Timestamp startTime = new Timestamp(buf.readLong());
                        Timestamp endTime = new Timestamp(buf.readLong());
                        String status = buf.m_130277_();
                        int tab = buf.readInt();
                        int slot = buf.readInt();

                        AHDatabaseManager.AuctionListing a = new AHDatabaseManager.AuctionListing(
                                id, seller, anonymous, itemSnbt, qty, startPrice, currency, currentBid, bidder,
                                startTime, endTime, status, tab, slot
                        );
                        // sellerName is the last field of each auction record and is set after
                        // construction rather than passed in.
                        a.sellerName = buf.m_130277_();
                        playerAuctions.add(a);
                    }

                    int playerBidsSize = buf.readInt();
                    List<AHDatabaseManager.AuctionListing> playerBids = new ArrayList<>();
                    // Bid records share the exact per-record layout of player auctions and of
                    // SYNC_AUCTIONS, so a change to that layout must be made in all three loops.
                    for (int i = 0; i < playerBidsSize; i++) {
                        String id = buf.m_130277_();
                        UUID seller = buf.m_130259_();
                        boolean anonymous = buf.readBoolean();
                        String itemSnbt = buf.m_130277_();
                        int qty = buf.readInt();
                        long startPrice = buf.readLong();
                        String currency = buf.m_130277_();
                        long currentBid = buf.readLong();
                        UUID bidder = null;
                        boolean hasBidder = buf.readBoolean();
                        if (hasBidder) {
                            bidder = buf.m_130259_();
                        }
                        Timestamp startTime = new Timestamp(buf.readLong());
                        Timestamp endTime = new Timestamp(buf.readLong());
                        String status = buf.m_130277_();
                        int tab = buf.readInt();
                        int slot = buf.readInt();

                        AHDatabaseManager.AuctionListing a = new AHDatabaseManager.AuctionListing(
                                id, seller, anonymous, itemSnbt, qty, startPrice, currency, currentBid, bidder,
                                startTime, endTime, status, tab, slot
                        );
                        a.sellerName = buf.m_130277_();
                        playerBids.add(a);
                    }

                    context.queue(() -> {
                        Screen currentScreen = Minecraft.m_91087_().f_91080_;
                        if (currentScreen instanceof AuctionHouseScreen screen) {
                            screen.receiveMyListings(listings, buyOrders, playerAuctions, playerBids);
                        }
                    });
                }
        );

        NetworkManager.registerReceiver(
                NetworkManager.s2c(),
                AHPackets.SYNC_INBOX,
                (buf, context) -> {
                    // Inbox messages are seven fields each, read in constructor argument order.
                    int size = buf.readInt();
                    List<AHDatabaseManager.InboxMessage> messages = new ArrayList<>();
                    for (int i = 0; i < size; i++) {
                        messages.add(new AHDatabaseManager.InboxMessage(
                                buf.readInt(), buf.m_130277_(), buf.m_130277_(),
                                buf.readLong(), buf.m_130277_(),
                                buf.readBoolean(), new Timestamp(buf.readLong())));
                    }
                    context.queue(() -> {
                        Screen currentScreen = Minecraft.m_91087_().f_91080_;
                        if (currentScreen instanceof AuctionHouseScreen screen) {
                            screen.receiveInboxMessages(messages);
                        }
                    });
                }
        );

        NetworkManager.registerReceiver(
                NetworkManager.s2c(),
                AHPackets.SYNC_SERVER_ORDERS,
                (buf, context) -> {
                    int size = buf.readInt();
                    List<String> orders = new ArrayList<>();
                    for (int i = 0; i < size; i++) {
                        orders.add(buf.m_130277_());
                    }
                    context.queue(() -> {
                        Screen currentScreen = Minecraft.m_91087_().f_91080_;
                        if (currentScreen instanceof AuctionHouseScreen screen) {
                            screen.receiveServerOrders(orders);
                        }
                    });
                }
        );

        NetworkManager.registerReceiver(
                NetworkManager.s2c(),
                AHPackets.UPDATE_AH_WAREHOUSE,
                (buf, context) -> {
                    // The warehouse payload is, in order: activeTab, unlockedTabs, exactly 64 tab
                    // names with no count prefix, a count-prefixed map of locked slots as
                    // key/value pairs, a count-prefixed item array, and an optional trailing
                    // count-prefixed category list.
                    int activeTab = buf.readInt();
                    int unlockedTabs = buf.readInt();

                    // The name count is fixed at 64 to match the 64 entries of menu.tabNames
                    // filled below, so the server must always send 64 names, empty ones included.
                    String[] names = new String[64];
                    for (int i = 0; i < 64; i++) names[i] = buf.m_130277_();

                    int lockedSize = buf.readInt();
                    Map<String, String> lockedSlots = new HashMap<>();
                    for (int i = 0; i < lockedSize; i++) {
                        // Pairs go into a HashMap, so a repeated key keeps the value from its last
                        // pair.
                        lockedSlots.put(buf.m_130277_(), buf.m_130277_());
                    }

                    int size = buf.readInt();
                    ItemStack[] items = new ItemStack[size];
                    for (int i = 0; i < size; i++) items[i] = buf.m_130267_();

                    List<String> categories = new ArrayList<>();
                    // Categories are read only if bytes remain after the items, so a payload that
                    // ends there still decodes. categories then stays empty, and updateCategories
                    // is still called with an empty list.
                    if (buf.isReadable()) {
                        int catSize = buf.readInt();
                        for (int i = 0; i < catSize; i++) {
                            categories.add(buf.m_130277_());
                        }
                    }

                    // The menu and screen updates are independent. The menu is checked through the
                    // player's f_36096_ even when no AuctionHouseScreen is shown, and categories
                    // reach the screen whether or not the menu matched.
                    context.queue(() -> {
                        LocalPlayer player = Minecraft.m_91087_().f_91074_;
                        if (player != null) {
                            AbstractContainerMenu openMenu = player.f_36096_;
                            if (openMenu instanceof AuctionHouseMenu menu) {
                                menu.activeTab = activeTab;
                                menu.unlockedTabs = unlockedTabs;
                                for (int j = 0; j < 64; j++) {
                                    // Empty names fall back to a 1-based label: an empty name at
                                    // index 0 shows as "Tab 1", and one at index 63 as "Tab 64".
                                    menu.tabNames[j] = names[j].isEmpty() ? "Tab " + (j + 1) : names[j];
                                }
                                // Clearing before putAll replaces the client's locks with the
                                // server's set, so a lock the server no longer sends disappears
                                // instead of lingering.
                                menu.clientLockedSlots.clear();
                                menu.clientLockedSlots.putAll(lockedSlots);

                                // Stack j goes to index j in both clientWarehouseItems and
                                // warehouseContainer, keeping them aligned. Only indexes below
                                // size are touched, and both collections must hold at least size
                                // entries.
                                for (int j = 0; j < size; j++) {
                                    menu.clientWarehouseItems.set(j, items[j]);
                                    menu.warehouseContainer.m_6836_(j, items[j]);
                                }
                            }
                        }

                        Screen currentScreen = Minecraft.m_91087_().f_91080_;
                        if (currentScreen instanceof AuctionHouseScreen screen) {
                            screen.updateCategories(categories);
                        }
                    });
                }
        );

        NetworkManager.registerReceiver(
                NetworkManager.s2c(),
                AHPackets.SHOW_TOAST,
                (buf, context) -> {
                    // The toast payload is two Components followed by an icon stack, and AHToast
                    // decides whether to draw the icon.
                    Component title = buf.m_130238_();
                    Component description = buf.m_130238_();
                    ItemStack icon = buf.m_130267_();
                    context.queue(() -> {
                        // Each packet adds a new AHToast through m_94922_, and nothing here merges
                        // or limits repeated toasts.
                        Minecraft.m_91087_().m_91300_().m_94922_(new AHToast(title, description, icon));
                    });
                }
        );

        NetworkManager.registerReceiver(
                NetworkManager.s2c(),
                AHPackets.SYNC_AUCTIONS,
                (buf, context) -> {
                    // Auction record order: id, seller, anonymous flag, itemSnbt, quantity, start
                    // price, currency, current bid, optional bidder, start and end times, status,
                    // tab, slot, then sellerName.
                    int size = buf.readInt();
                    List<AHDatabaseManager.AuctionListing> auctions = new ArrayList<>();
                    for (int i = 0; i < size; i++) {
                        String id = buf.m_130277_();
                        UUID seller = buf.m_130259_();
                        boolean anonymous = buf.readBoolean();
                        String itemSnbt = buf.m_130277_();
                        int qty = buf.readInt();
                        long startPrice = buf.readLong();
                        String currency = buf.m_130277_();
                        long currentBid = buf.readLong();
                        UUID bidder = null;
                        boolean hasBidder = buf.readBoolean();
                        if (hasBidder) {
                            bidder = buf.m_130259_();
                        }
                        Timestamp startTime = new Timestamp(buf.readLong());
                        Timestamp endTime = new Timestamp(buf.readLong());
                        String status = buf.m_130277_();
                        int tab = buf.readInt();
                        int slot = buf.readInt();

                        AHDatabaseManager.AuctionListing a = new AHDatabaseManager.AuctionListing(
                                id, seller, anonymous, itemSnbt, qty, startPrice, currency, currentBid, bidder,
                                startTime, endTime, status, tab, slot
                        );
                        a.sellerName = buf.m_130277_();
                        auctions.add(a);
                    }

                    context.queue(() -> {
                        Screen currentScreen = Minecraft.m_91087_().f_91080_;
                        if (currentScreen instanceof AuctionHouseScreen screen) {
                            screen.receiveAuctionListings(auctions);
                        }
                    });
                }
        );
    }
}
