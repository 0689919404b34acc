/*
 * Handles the auction house's network traffic. register() installs a server-side receiver for each
 * client request. Each receiver decodes the fields, queues the work onto the server thread,
 * validates it, calls AHDatabaseManager and the warehouse API, and answers with chat messages and
 * sounds. The send methods turn database lists or menu state into FriendlyByteBufs whose field
 * order the client decoder must mirror exactly. After a successful change, refreshAllOpenAHMenus
 * resends every sync packet to each online player who has an AuctionHouseMenu open, using the
 * filter that storeFilter saved on that menu.
 */
package com.welrolin.network;

import com.mojang.authlib.GameProfile;
import com.welrolin.WelroLinMod;
import com.welrolin.db.AHDatabaseManager;
import com.welrolin.inventory.AuctionHouseMenu;
import com.rpgwarehouse.storage.RPGWarehouseMod;
import com.rpgwarehouse.storage.api.IWarehouseAPI;
import com.rpgwarehouse.storage.config.ModConfig;
import com.rpgwarehouse.storage.network.ModPackets;

import dev.architectury.networking.NetworkManager;

import io.netty.buffer.Unpooled;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.item.ItemStack;

public class AHPackets {

    /**
     * Client-to-server packet ids. Each one handled on the server gets its receiver in register(),
     * and the namespace and path must match the ids the client sends.
     */
    public static final ResourceLocation CREATE_LISTING = new ResourceLocation("welrolin", "create_listing");
    public static final ResourceLocation CREATE_BUY_ORDER = new ResourceLocation("welrolin", "create_buy_order");
    public static final ResourceLocation CANCEL_LISTING = new ResourceLocation("welrolin", "cancel_listing");
    public static final ResourceLocation CANCEL_BUY_ORDER = new ResourceLocation("welrolin", "cancel_buy_order");
    public static final ResourceLocation CLAIM_INBOX = new ResourceLocation("welrolin", "claim_inbox");
    public static final ResourceLocation FULFILL_BUY_ORDER = new ResourceLocation("welrolin", "fulfill_buy_order");
    public static final ResourceLocation CREATE_AUCTION = new ResourceLocation("welrolin", "create_auction");
    public static final ResourceLocation PLACE_BID = new ResourceLocation("welrolin", "place_bid");
    public static final ResourceLocation CANCEL_AUCTION = new ResourceLocation("welrolin", "cancel_auction");
    public static final ResourceLocation CLAIM_ALL_INBOX = new ResourceLocation("welrolin", "claim_all_inbox");
    public static final ResourceLocation REQUEST_BROWSE = new ResourceLocation("welrolin", "request_browse");
    public static final ResourceLocation REQUEST_MY_LISTINGS = new ResourceLocation("welrolin", "request_my_listings");
    public static final ResourceLocation REQUEST_INBOX = new ResourceLocation("welrolin", "request_inbox");
    public static final ResourceLocation REQUEST_AUCTIONS = new ResourceLocation("welrolin", "request_auctions");
    public static final ResourceLocation ADMIN_CREATE_SERVER_ORDER = new ResourceLocation("welrolin", "admin_create_server_order");
    public static final ResourceLocation ADMIN_REMOVE_SERVER_ORDER = new ResourceLocation("welrolin", "admin_remove_server_order");
    public static final ResourceLocation ADMIN_REQUEST_SERVER_ORDERS = new ResourceLocation("welrolin", "admin_request_server_orders");
    public static final ResourceLocation CHANGE_TAB = new ResourceLocation("welrolin", "change_tab");

    /**
     * Server-to-client packet ids. Each is written by exactly one send method in this class, and
     * its payload layout is defined there.
     */
    public static final ResourceLocation SYNC_BROWSE = new ResourceLocation("welrolin", "sync_browse");
    public static final ResourceLocation SYNC_MY_LISTINGS = new ResourceLocation("welrolin", "sync_my_listings");
    public static final ResourceLocation SYNC_INBOX = new ResourceLocation("welrolin", "sync_inbox");
    public static final ResourceLocation SYNC_SERVER_ORDERS = new ResourceLocation("welrolin", "sync_server_orders");
    public static final ResourceLocation UPDATE_AH_WAREHOUSE = new ResourceLocation("welrolin", "update_ah_warehouse");
    public static final ResourceLocation SHOW_TOAST = new ResourceLocation("welrolin", "show_toast");
    public static final ResourceLocation SYNC_AUCTIONS = new ResourceLocation("welrolin", "sync_auctions");

    public static void register() {
        // Fields are read from buf in the exact order the client writes them: order id,
        // server-order flag, tab, slot, inventory flag, quantity. The reads happen before
        // ctx.queue, and the queued task runs later on the game thread. No range check on tab,
        // slot or qty happens here; AHDatabaseManager.fulfillBuyOrder decides, and a false result
        // only plays f_11837_, with no chat message.
        NetworkManager.registerReceiver(NetworkManager.c2s(), FULFILL_BUY_ORDER, (buf, ctx) -> {
            String orderId = buf.m_130277_();
            boolean isServerOrder = buf.readBoolean();
            int tab = buf.readInt();
            int slot = buf.readInt();
            boolean isFromInventory = buf.readBoolean();
            int qty = buf.readInt();

            ctx.queue(() -> {
                ServerPlayer player = (ServerPlayer) ctx.getPlayer();
                if (AHDatabaseManager.fulfillBuyOrder(player, orderId, isServerOrder, tab, slot, isFromInventory, qty)) {
                    // This refresh reaches every player with the auction menu open, not only the
                    // seller, so the order's owner sees the fill as well.
                    refreshAllOpenAHMenus();
                } else {
                    player.m_6330_(SoundEvents.f_11837_, SoundSource.PLAYERS, 1f, 1f);
                }
            });
        });

        // Payload order: tab, slot, price, currency, duration, anonymous, isFromInventory,
        // autoRefill. slot is an inventory index when isFromInventory is true, and a warehouse
        // slot in the given tab otherwise.
        NetworkManager.registerReceiver(NetworkManager.c2s(), CREATE_LISTING, (buf, ctx) -> {
            int tab = buf.readInt();
            int slot = buf.readInt();
            long price = buf.readLong();
            String currency = buf.m_130277_();
            int duration = buf.readInt();
            boolean anonymous = buf.readBoolean();
            boolean isFromInventory = buf.readBoolean();
            boolean autoRefill = buf.readBoolean();

            ctx.queue(() -> {
                ServerPlayer player = (ServerPlayer) ctx.getPlayer();
                // With the database not ready, the request is dropped silently, with no message or
                // sound.
                if (!AHDatabaseManager.isReady()) return;
                // Zero passes both checks: a price of 0 is accepted, and a duration of 0 gives a
                // fee of ceil(0 * rate) = 0.
                if (price < 0 || duration < 0) {
                    player.m_6330_(SoundEvents.f_11837_, SoundSource.PLAYERS, 1f, 1f);
                    return;
                }

                IWarehouseAPI whApi = RPGWarehouseMod.getAPI();
                // targetSlot starts as the client's warehouse slot and is replaced by the first
                // empty warehouse slot when the item comes from the inventory.
                int targetSlot = slot;
                // 1. Limit check for ACTIVE listings count (count both standard listings and auctions)
                int activeListings = AHDatabaseManager.activeListingsCount(player.m_20148_());
                int activeAuctions = AHDatabaseManager.activeAuctionsCount(player.m_20148_());
                int maxAHListings = ModConfig.get().maxAuctionHouseListings;
                // The cap counts listings and auctions together. With maxAuctionHouseListings at
                // 10, a player holding 6 listings and 4 auctions is refused here.
                if (activeListings + activeAuctions >= maxAHListings) {
                    player.m_213846_(Component.m_237115_("welrolin.msg.listing_cap"));
                    player.m_6330_(SoundEvents.f_11837_, SoundSource.PLAYERS, 1f, 1f);
                    return;
                }

                // 2. Listing fee: ceil(hours * rate)
                long listingFee = (long) Math.ceil(duration * ModConfig.get().listingFeePerHour);
                // This only pre-checks the balance. The fee is taken later by spendCurrency, after
                // the item checks, and that call can still fail.
                long balance = whApi.countCurrency(player.m_20148_(), currency);
                if (balance < listingFee) {
                    player.m_213846_(Component.m_237110_("welrolin.msg.insufficient_funds_fee", listingFee, currency));
                    player.m_6330_(SoundEvents.f_11837_, SoundSource.PLAYERS, 1f, 1f);
                    return;
                }

                // 3. Move from player inventory to warehouse slot if requested
                if (isFromInventory) {
                    // Scans slots 0 to columns*rows-1 of the chosen tab and stops at the first
                    // empty one. With 9 columns and 6 rows, that is slots 0 to 53.
                    int totalWarehouseSlots = ModConfig.get().columns * ModConfig.get().rows;
                    int firstEmpty = -1;
                    for (int s = 0; s < totalWarehouseSlots; s++) {
                        if (whApi.getItemInSlot(player.m_20148_(), tab, s).m_41619_()) {
                            firstEmpty = s;
                            break;
                        }
                    }
                    if (firstEmpty == -1) {
                        player.m_213846_(Component.m_237115_("welrolin.msg.warehouse_full"));
                        player.m_6330_(SoundEvents.f_11837_, SoundSource.PLAYERS, 1f, 1f);
                        return;
                    }
                    // The inventory slot is only read after an empty warehouse slot is found, so a
                    // full warehouse rejects the request before the inventory is touched.
                    ItemStack invStack = player.m_150109_().m_8020_(slot);
                    if (invStack.m_41619_()) {
                        player.m_213846_(Component.m_237115_("welrolin.msg.inventory_empty"));
                        player.m_6330_(SoundEvents.f_11837_, SoundSource.PLAYERS, 1f, 1f);
                        return;
                    }
                    // The warehouse slot receives invStack.m_41777_() and the inventory slot is
                    // set to ItemStack.f_41583_. From here on the item sits in the warehouse, and
                    // any later return (locked slot, failed spend, database error) leaves it there
                    // rather than putting it back in the inventory.
                    whApi.setItemInSlot(player.m_20148_(), tab, firstEmpty, invStack.m_41777_());
                    player.m_150109_().m_6836_(slot, ItemStack.f_41583_);
                    targetSlot = firstEmpty;
                }

                // Both paths re-read the stack from the warehouse. A locked slot is one already
                // tied to a listing or auction, so the same items cannot be listed twice.
                ItemStack stack = whApi.getItemInSlot(player.m_20148_(), tab, targetSlot);
                if (stack.m_41619_() || whApi.isSlotLocked(player.m_20148_(), tab, targetSlot)) {
                    player.m_213846_(Component.m_237115_("welrolin.msg.slot_empty_locked"));
                    player.m_6330_(SoundEvents.f_11837_, SoundSource.PLAYERS, 1f, 1f);
                    return;
                }

                // The fee is taken only after the item and slot checks pass, so every rejection
                // above costs the player nothing.
                if (!whApi.spendCurrency(player.m_20148_(), currency, listingFee)) {
                    player.m_213846_(Component.m_237115_("welrolin.msg.spend_fee_fail"));
                    player.m_6330_(SoundEvents.f_11837_, SoundSource.PLAYERS, 1f, 1f);
                    return;
                }

                // 4. Lock slot and create listing
                String listingId = AHDatabaseManager.generateUniqueId("PS");
                // The slot is locked before the database row is written. If createListing fails,
                // the else branch undoes both the lock and the fee.
                whApi.lockSlot(player.m_20148_(), tab, targetSlot, listingId);

                // tab and targetSlot are stored with the listing so it points back at the
                // warehouse slot that holds the goods.
                if (AHDatabaseManager.createListing(listingId, player.m_20148_(), anonymous, stack, stack.m_41613_(), price, currency, duration, tab, targetSlot, autoRefill)) {
                    player.m_213846_(Component.m_237110_("welrolin.msg.list_success", stack.m_41786_(), price, currency));
                    player.m_6330_(SoundEvents.f_12490_.m_203334_(), SoundSource.PLAYERS, 1f, 1f);
                    // Matching runs right after the listing is created and before the refresh, so
                    // a fill against an existing buy order is already part of the lists sent out.
                    AHDatabaseManager.matchListing(listingId);
                    refreshAllOpenAHMenus();
                } else {
                    // This rollback returns the lock and the fee. An item moved from the inventory
                    // stays in its new warehouse slot.
                    whApi.unlockSlot(player.m_20148_(), tab, targetSlot);
                    whApi.giveCurrency(player.m_20148_(), currency, listingFee);
                    player.m_213846_(Component.m_237115_("welrolin.msg.db_error_listing"));
                    player.m_6330_(SoundEvents.f_11837_, SoundSource.PLAYERS, 1f, 1f);
                }
            });
        });

        // Payload order: item id, quantity, price each, currency. A buy order uses no warehouse
        // items; it takes the full cost from the buyer up front.
        NetworkManager.registerReceiver(NetworkManager.c2s(), CREATE_BUY_ORDER, (buf, ctx) -> {
            String itemId = buf.m_130277_();
            int quantity = buf.readInt();
            long price = buf.readLong();
            String currency = buf.m_130277_();

            ctx.queue(() -> {
                ServerPlayer player = (ServerPlayer) ctx.getPlayer();
                if (!AHDatabaseManager.isReady()) return;
                // quantity <= 0 is rejected first, so the division never divides by zero.
                // Requiring price <= Long.MAX_VALUE / quantity keeps quantity * price within a
                // long; with quantity 4, any price up to a quarter of Long.MAX_VALUE passes.
                if (quantity <= 0 || price < 0 || price > Long.MAX_VALUE / quantity) {
                    player.m_6330_(SoundEvents.f_11837_, SoundSource.PLAYERS, 1f, 1f);
                    return;
                }

                int activeBuy = AHDatabaseManager.activeBuyOrdersCount(player.m_20148_());
                // This cap is the literal 5, not a config value: a player with 5 active buy orders
                // cannot place a sixth.
                if (activeBuy >= 5) {
                    player.m_213846_(Component.m_237115_("welrolin.msg.buy_order_cap"));
                    player.m_6330_(SoundEvents.f_11837_, SoundSource.PLAYERS, 1f, 1f);
                    return;
                }

                // quantity is widened to long before multiplying; for example, 64 items at 10 each
                // costs 640.
                long totalCost = (long) quantity * price;
                IWarehouseAPI whApi = RPGWarehouseMod.getAPI();
                long balance = whApi.countCurrency(player.m_20148_(), currency);
                if (balance < totalCost) {
                    player.m_213846_(Component.m_237110_("welrolin.msg.insufficient_funds_buy", totalCost, currency));
                    player.m_6330_(SoundEvents.f_11837_, SoundSource.PLAYERS, 1f, 1f);
                    return;
                }

                // Money is taken before the order row exists. If createBuyOrder then fails, the
                // else branch gives the same totalCost back.
                if (!whApi.spendCurrency(player.m_20148_(), currency, totalCost)) {
                    player.m_213846_(Component.m_237115_("welrolin.msg.spend_funds_fail"));
                    player.m_6330_(SoundEvents.f_11837_, SoundSource.PLAYERS, 1f, 1f);
                    return;
                }

                String buyOrderId = AHDatabaseManager.generateUniqueId("PS");
                if (AHDatabaseManager.createBuyOrder(buyOrderId, player.m_20148_(), itemId, quantity, price, currency)) {
                    player.m_213846_(Component.m_237110_("welrolin.msg.place_buy_order_success", quantity, price, currency));
                    player.m_6330_(SoundEvents.f_12490_.m_203334_(), SoundSource.PLAYERS, 1f, 1f);
                    // As with listings, matching follows creation so existing listings can fill
                    // the order before the lists are resent.
                    AHDatabaseManager.matchBuyOrder(buyOrderId);
                    refreshAllOpenAHMenus();
                } else {
                    whApi.giveCurrency(player.m_20148_(), currency, totalCost);
                    player.m_213846_(Component.m_237115_("welrolin.msg.db_error_buy_order"));
                    player.m_6330_(SoundEvents.f_11837_, SoundSource.PLAYERS, 1f, 1f);
                }
            });
        });

        // cancelListing gets both the id and the sender's uuid, and its boolean result picks the
        // message. Both messages include the raw id from the packet.
        NetworkManager.registerReceiver(NetworkManager.c2s(), CANCEL_LISTING, (buf, ctx) -> {
            String listingId = buf.m_130277_();
            ctx.queue(() -> {
                ServerPlayer player = (ServerPlayer) ctx.getPlayer();
                if (AHDatabaseManager.cancelListing(listingId, player.m_20148_())) {
                    player.m_213846_(Component.m_237110_("welrolin.msg.cancel_listing_success", listingId));
                    player.m_6330_(SoundEvents.f_12507_, SoundSource.PLAYERS, 1f, 1f);
                    refreshAllOpenAHMenus();
                } else {
                    player.m_213846_(Component.m_237110_("welrolin.msg.cancel_listing_fail", listingId));
                    player.m_6330_(SoundEvents.f_11837_, SoundSource.PLAYERS, 1f, 1f);
                }
            });
        });

        NetworkManager.registerReceiver(NetworkManager.c2s(), CANCEL_BUY_ORDER, (buf, ctx) -> {
            String orderId = buf.m_130277_();
            ctx.queue(() -> {
                ServerPlayer player = (ServerPlayer) ctx.getPlayer();
                if (AHDatabaseManager.cancelBuyOrder(orderId, player.m_20148_())) {
                    player.m_213846_(Component.m_237110_("welrolin.msg.cancel_buy_order_success", orderId));
                    player.m_6330_(SoundEvents.f_12507_, SoundSource.PLAYERS, 1f, 1f);
                    refreshAllOpenAHMenus();
                } else {
                    player.m_213846_(Component.m_237110_("welrolin.msg.cancel_buy_order_fail", orderId));
                    player.m_6330_(SoundEvents.f_11837_, SoundSource.PLAYERS, 1f, 1f);
                }
            });
        });

        // claimInboxMessage answers with a result string: "SUCCESS", "WAREHOUSE_FULL", or any
        // other text, which is passed through into the claim_fail message.
        NetworkManager.registerReceiver(NetworkManager.c2s(), CLAIM_INBOX, (buf, ctx) -> {
            int messageId = buf.readInt();
            ctx.queue(() -> {
                ServerPlayer player = (ServerPlayer) ctx.getPlayer();
                String res = AHDatabaseManager.claimInboxMessage(messageId, player);
                if (res.equals("SUCCESS")) {
                    player.m_213846_(Component.m_237115_("welrolin.msg.claim_inbox_success"));
                    player.m_6330_(SoundEvents.f_11871_, SoundSource.PLAYERS, 1f, 1f);
                    refreshAllOpenAHMenus();
                } else if (res.equals("WAREHOUSE_FULL")) {
                    // Nothing changed, so no menus are refreshed on this branch.
                    player.m_213846_(Component.m_237115_("welrolin.msg.warehouse_full_claim"));
                    player.m_6330_(SoundEvents.f_11837_, SoundSource.PLAYERS, 1f, 1f);
                } else {
                    player.m_213846_(Component.m_237110_("welrolin.msg.claim_fail", res));
                    player.m_6330_(SoundEvents.f_11837_, SoundSource.PLAYERS, 1f, 1f);
                }
            });
        });

        // Same steps and order as CREATE_LISTING (cap, fee check, optional inventory move, slot
        // check, fee spend, lock, create), with a start price in place of a fixed price and no
        // autoRefill field.
        NetworkManager.registerReceiver(NetworkManager.c2s(), CREATE_AUCTION, (buf, ctx) -> {
            int tab = buf.readInt();
            int slot = buf.readInt();
            long startPrice = buf.readLong();
            String currency = buf.m_130277_();
            int duration = buf.readInt();
            boolean anonymous = buf.readBoolean();
            boolean isFromInventory = buf.readBoolean();

            ctx.queue(() -> {
                ServerPlayer player = (ServerPlayer) ctx.getPlayer();
                if (!AHDatabaseManager.isReady()) return;
                if (startPrice < 0 || duration < 0) {
                    player.m_6330_(SoundEvents.f_11837_, SoundSource.PLAYERS, 1f, 1f);
                    return;
                }

                IWarehouseAPI whApi = RPGWarehouseMod.getAPI();
                int targetSlot = slot;
                int activeListings = AHDatabaseManager.activeListingsCount(player.m_20148_());
                int activeAuctions = AHDatabaseManager.activeAuctionsCount(player.m_20148_());
                int maxAHListings = ModConfig.get().maxAuctionHouseListings;
                // Auctions share the same allowance as listings, so either kind counts against
                // maxAuctionHouseListings.
                if (activeListings + activeAuctions >= maxAHListings) {
                    player.m_213846_(Component.m_237115_("welrolin.msg.listing_cap"));
                    player.m_6330_(SoundEvents.f_11837_, SoundSource.PLAYERS, 1f, 1f);
                    return;
                }

                // The fee uses the same rounded-up duration * listingFeePerHour formula as
                // listings.
                long listingFee = (long) Math.ceil(duration * ModConfig.get().listingFeePerHour);
                long balance = whApi.countCurrency(player.m_20148_(), currency);
                if (balance < listingFee) {
                    player.m_213846_(Component.m_237110_("welrolin.msg.insufficient_funds_fee", listingFee, currency));
                    player.m_6330_(SoundEvents.f_11837_, SoundSource.PLAYERS, 1f, 1f);
                    return;
                }

                if (isFromInventory) {
                    int totalWarehouseSlots = ModConfig.get().columns * ModConfig.get().rows;
                    int firstEmpty = -1;
                    for (int s = 0; s < totalWarehouseSlots; s++) {
                        if (whApi.getItemInSlot(player.m_20148_(), tab, s).m_41619_()) {
                            firstEmpty = s;
                            break;
                        }
                    }
                    if (firstEmpty == -1) {
                        player.m_213846_(Component.m_237115_("welrolin.msg.warehouse_full"));
                        player.m_6330_(SoundEvents.f_11837_, SoundSource.PLAYERS, 1f, 1f);
                        return;
                    }
                    ItemStack invStack = player.m_150109_().m_8020_(slot);
                    if (invStack.m_41619_()) {
                        player.m_213846_(Component.m_237115_("welrolin.msg.inventory_empty"));
                        player.m_6330_(SoundEvents.f_11837_, SoundSource.PLAYERS, 1f, 1f);
                        return;
                    }
                    whApi.setItemInSlot(player.m_20148_(), tab, firstEmpty, invStack.m_41777_());
                    player.m_150109_().m_6836_(slot, ItemStack.f_41583_);
                    targetSlot = firstEmpty;
                }

                ItemStack stack = whApi.getItemInSlot(player.m_20148_(), tab, targetSlot);
                if (stack.m_41619_() || whApi.isSlotLocked(player.m_20148_(), tab, targetSlot)) {
                    player.m_213846_(Component.m_237115_("welrolin.msg.slot_empty_locked"));
                    player.m_6330_(SoundEvents.f_11837_, SoundSource.PLAYERS, 1f, 1f);
                    // On this return, or the spend failure below, an item moved from the inventory
                    // stays in the warehouse slot found earlier.
                    return;
                }

                if (!whApi.spendCurrency(player.m_20148_(), currency, listingFee)) {
                    player.m_213846_(Component.m_237115_("welrolin.msg.spend_fee_fail"));
                    player.m_6330_(SoundEvents.f_11837_, SoundSource.PLAYERS, 1f, 1f);
                    return;
                }

                String auctionId = AHDatabaseManager.generateUniqueId("PS");
                // The AUCTION: prefix marks this lock as held by an auction rather than a
                // fixed-price listing.
                whApi.lockSlot(player.m_20148_(), tab, targetSlot, "AUCTION:" + auctionId);

                // Unlike CREATE_LISTING, no matching step follows creation.
                if (AHDatabaseManager.createAuction(auctionId, player.m_20148_(), anonymous, stack, stack.m_41613_(), startPrice, currency, duration, tab, targetSlot)) {
                    player.m_213846_(Component.m_237110_("welrolin.msg.start_auction_success", stack.m_41786_()));
                    player.m_6330_(SoundEvents.f_12490_.m_203334_(), SoundSource.PLAYERS, 1f, 1f);
                    refreshAllOpenAHMenus();
                } else {
                    // Rollback undoes the lock and the fee, mirroring the listing path.
                    whApi.unlockSlot(player.m_20148_(), tab, targetSlot);
                    whApi.giveCurrency(player.m_20148_(), currency, listingFee);
                    player.m_213846_(Component.m_237115_("welrolin.msg.db_error_auction"));
                    player.m_6330_(SoundEvents.f_11837_, SoundSource.PLAYERS, 1f, 1f);
                }
            });
        });

        // PLACE_BID skips the isReady check that the create handlers make. Only a negative amount
        // is rejected here, so 0 reaches placeBid, which applies every other bidding rule and
        // returns "SUCCESS" or a reason.
        NetworkManager.registerReceiver(NetworkManager.c2s(), PLACE_BID, (buf, ctx) -> {
            String auctionId = buf.m_130277_();
            long amount = buf.readLong();
            ctx.queue(() -> {
                ServerPlayer player = (ServerPlayer) ctx.getPlayer();
                if (amount < 0) {
                    player.m_6330_(SoundEvents.f_11837_, SoundSource.PLAYERS, 1f, 1f);
                    return;
                }
                String res = AHDatabaseManager.placeBid(player, auctionId, amount);
                if (res.equals("SUCCESS")) {
                    player.m_213846_(Component.m_237110_("welrolin.msg.place_bid_success", amount, auctionId));
                    // A successful bid sends a message but plays no sound, unlike the other
                    // success paths.
                    refreshAllOpenAHMenus();
                } else {
                    player.m_213846_(Component.m_237110_("welrolin.msg.place_bid_fail", res));
                    player.m_6330_(SoundEvents.f_11837_, SoundSource.PLAYERS, 1f, 1f);
                }
            });
        });

        NetworkManager.registerReceiver(NetworkManager.c2s(), CANCEL_AUCTION, (buf, ctx) -> {
            String auctionId = buf.m_130277_();
            ctx.queue(() -> {
                ServerPlayer player = (ServerPlayer) ctx.getPlayer();
                // cancelAuction takes the uuid first and the id second, the reverse of
                // cancelListing and cancelBuyOrder.
                if (AHDatabaseManager.cancelAuction(player.m_20148_(), auctionId)) {
                    player.m_213846_(Component.m_237110_("welrolin.msg.cancel_auction_success", auctionId));
                    player.m_6330_(SoundEvents.f_12507_, SoundSource.PLAYERS, 1f, 1f);
                    refreshAllOpenAHMenus();
                } else {
                    player.m_213846_(Component.m_237115_("welrolin.msg.cancel_auction_fail"));
                    player.m_6330_(SoundEvents.f_11837_, SoundSource.PLAYERS, 1f, 1f);
                }
            });
        });

        // CLAIM_ALL_INBOX carries no payload.
        NetworkManager.registerReceiver(NetworkManager.c2s(), CLAIM_ALL_INBOX, (buf, ctx) -> {
            ctx.queue(() -> {
                ServerPlayer player = (ServerPlayer) ctx.getPlayer();
                if (!AHDatabaseManager.isReady()) return;
                
                // The message list is fetched once and walked in the order it is returned,
                // skipping messages already claimed.
                List<AHDatabaseManager.InboxMessage> messages = AHDatabaseManager.getInboxMessages(player.m_20148_());
                
                boolean claimedAny = false;
                boolean full = false;
                for (AHDatabaseManager.InboxMessage m : messages) {
                    if (m.isClaimed) continue;
                    // Results other than "SUCCESS" and "WAREHOUSE_FULL" are ignored and the loop
                    // moves on to the next message.
                    String res = AHDatabaseManager.claimInboxMessage(m.id, player);
                    if (res.equals("SUCCESS")) {
                        claimedAny = true;
                    } else if (res.equals("WAREHOUSE_FULL")) {
                        full = true;
                        // The loop stops at the first full warehouse, so every later message stays
                        // unclaimed.
                        break;
                    }
                }
                
                // Four outcomes. For example, with three unclaimed messages where the first
                // succeeds and the second hits a full warehouse, the player gets claim_some_full,
                // the success sound and a refresh.
                if (claimedAny) {
                    if (full) {
                        player.m_213846_(Component.m_237115_("welrolin.msg.claim_some_full"));
                    } else {
                        player.m_213846_(Component.m_237115_("welrolin.msg.claim_all_success"));
                    }
                    player.m_6330_(SoundEvents.f_11871_, SoundSource.PLAYERS, 1f, 1f);
                    refreshAllOpenAHMenus();
                } else if (full) {
                    player.m_213846_(Component.m_237115_("welrolin.msg.warehouse_full"));
                    player.m_6330_(SoundEvents.f_11837_, SoundSource.PLAYERS, 1f, 1f);
                } else {
                    // Also reached when every unclaimed message failed for a reason other than a
                    // full warehouse. No sound is played here.
                    player.m_213846_(Component.m_237115_("welrolin.msg.no_unclaimed"));
                }
            });
        });

        // Payload order: search, category, sortBy, ascending. The filter is stored on the open
        // menu first so later refreshes resend the same view.
        NetworkManager.registerReceiver(NetworkManager.c2s(), REQUEST_BROWSE, (buf, ctx) -> {
            String search = buf.m_130277_();
            String category = buf.m_130277_();
            String sortBy = buf.m_130277_();
            boolean ascending = buf.readBoolean();
            ctx.queue(() -> {
                ServerPlayer player = (ServerPlayer) ctx.getPlayer();
                storeFilter(player, search, category, sortBy, ascending);
                sendBrowse(player, search, category, sortBy, ascending);
            });
        });

        // Sends the requester's own listings, orders, auctions and bids back to the requester
        // only.
        NetworkManager.registerReceiver(NetworkManager.c2s(), REQUEST_MY_LISTINGS, (buf, ctx) -> {
            ctx.queue(() -> {
                ServerPlayer player = (ServerPlayer) ctx.getPlayer();
                sendMyListings(player);
            });
        });

        NetworkManager.registerReceiver(NetworkManager.c2s(), REQUEST_INBOX, (buf, ctx) -> {
            ctx.queue(() -> {
                ServerPlayer player = (ServerPlayer) ctx.getPlayer();
                sendInbox(player);
            });
        });

        // Same payload and flow as REQUEST_BROWSE, but for auctions. Both requests write to the
        // same four fields on the menu, so the most recent filter is used for both lists on
        // refresh.
        NetworkManager.registerReceiver(NetworkManager.c2s(), REQUEST_AUCTIONS, (buf, ctx) -> {
            String search = buf.m_130277_();
            String category = buf.m_130277_();
            String sortBy = buf.m_130277_();
            boolean ascending = buf.readBoolean();
            ctx.queue(() -> {
                ServerPlayer player = (ServerPlayer) ctx.getPlayer();
                storeFilter(player, search, category, sortBy, ascending);
                sendAuctions(player, search, category, sortBy, ascending);
            });
        });

        // Without player.m_20310_(2) the packet is dropped silently. Price and type are not
        // checked here, and the confirmation is sent regardless of what addServerOrder did.
        NetworkManager.registerReceiver(NetworkManager.c2s(), ADMIN_CREATE_SERVER_ORDER, (buf, ctx) -> {
            String itemId = buf.m_130277_();
            String type = buf.m_130277_();
            long price = buf.readLong();
            String currency = buf.m_130277_();
            ctx.queue(() -> {
                ServerPlayer player = (ServerPlayer) ctx.getPlayer();
                if (player.m_20310_(2)) {
                    AHDatabaseManager.addServerOrder(itemId, type, price, currency, player.m_6302_());
                    player.m_213846_(Component.m_237115_("welrolin.msg.server_order_created"));
                    sendServerOrders(player);
                }
            });
        });

        // Server orders are removed by the pair of item id and type. The same m_20310_(2) gate
        // applies.
        NetworkManager.registerReceiver(NetworkManager.c2s(), ADMIN_REMOVE_SERVER_ORDER, (buf, ctx) -> {
            String itemId = buf.m_130277_();
            String type = buf.m_130277_();
            ctx.queue(() -> {
                ServerPlayer player = (ServerPlayer) ctx.getPlayer();
                if (player.m_20310_(2)) {
                    AHDatabaseManager.removeServerOrder(itemId, type);
                    player.m_213846_(Component.m_237115_("welrolin.msg.server_order_removed"));
                    sendServerOrders(player);
                }
            });
        });

        // Only acts when the player's open menu is an AuctionHouseMenu. After the tab switch, only
        // this player receives the new warehouse contents.
        NetworkManager.registerReceiver(NetworkManager.c2s(), CHANGE_TAB, (buf, ctx) -> {
            int tabIndex = buf.readInt();
            ctx.queue(() -> {
                ServerPlayer player = (ServerPlayer) ctx.getPlayer();
                if (player.f_36096_ instanceof AuctionHouseMenu menu) {
                    menu.changeTabOnServer(tabIndex);
                    sendUpdateAHWarehouse(player, menu);
                }
            });
        });

        // The server order list goes only to the requesting player, and only when m_20310_(2)
        // holds.
        NetworkManager.registerReceiver(NetworkManager.c2s(), ADMIN_REQUEST_SERVER_ORDERS, (buf, ctx) -> {
            ctx.queue(() -> {
                ServerPlayer player = (ServerPlayer) ctx.getPlayer();
                if (player.m_20310_(2)) {
                    sendServerOrders(player);
                }
            });
        });
    }

    /**
     * Remembers the filter on the player's open menu, so refreshAllOpenAHMenus resends the lists the
     * screen shows.
     */
    private static void storeFilter(ServerPlayer player, String search, String category, String sortBy, boolean ascending) {
        // When another menu is open, nothing is stored; refreshAllOpenAHMenus skips such players
        // anyway.
        if (player.f_36096_ instanceof AuctionHouseMenu menu) {
            menu.searchText = search;
            menu.category = category;
            menu.sortBy = sortBy;
            menu.sortAscending = ascending;
        }
    }

    /**
     * The payload holds four sections in fixed order (listings, buy orders, own auctions, auctions
     * bid on), each prefixed by an int count, so the client must decode them in this same order.
     */
    public static void sendMyListings(ServerPlayer player) {
        List<AHDatabaseManager.Listing> listings = AHDatabaseManager.getPlayerActiveListings(player.m_20148_());
        List<AHDatabaseManager.BuyOrder> buyOrders = AHDatabaseManager.getPlayerActiveBuyOrders(player.m_20148_());
        List<AHDatabaseManager.AuctionListing> playerAuctions = AHDatabaseManager.getPlayerAuctions(player.m_20148_());
        List<AHDatabaseManager.AuctionListing> playerBids = AHDatabaseManager.getPlayerActiveBids(player.m_20148_());
        FriendlyByteBuf syncBuf = new FriendlyByteBuf(Unpooled.buffer());
        syncBuf.writeInt(listings.size());
        for (AHDatabaseManager.Listing l : listings) {
            // Listing record: id, seller uuid, anonymous flag, item SNBT, quantity, sold quantity,
            // price each, currency, start and end times as epoch milliseconds from getTime(),
            // status, tab, slot, autoRefill, then the seller name.
            syncBuf.m_130070_(l.id); syncBuf.m_130077_(l.sellerUuid); syncBuf.writeBoolean(l.anonymous); syncBuf.m_130070_(l.itemSnbt);
            syncBuf.writeInt(l.quantity); syncBuf.writeInt(l.soldQuantity); syncBuf.writeLong(l.priceEach); syncBuf.m_130070_(l.currencyGroup); syncBuf.writeLong(l.startTime.getTime());
            syncBuf.writeLong(l.endTime.getTime()); syncBuf.m_130070_(l.status); syncBuf.writeInt(l.tabIndex); syncBuf.writeInt(l.slotIndex); syncBuf.writeBoolean(l.autoRefill);
            // The seller's name is resolved and sent even when the anonymous flag is set; the flag
            // travels alongside it.
            syncBuf.m_130070_(resolvePlayerName(player.m_20194_(), l.sellerUuid));
        }
        syncBuf.writeInt(buyOrders.size());
        for (AHDatabaseManager.BuyOrder o : buyOrders) {
            // A buy order record has no name field, and its only time is createdAt in epoch
            // milliseconds.
            syncBuf.m_130070_(o.id); syncBuf.m_130077_(o.buyerUuid); syncBuf.m_130070_(o.itemId); syncBuf.writeInt(o.quantity); syncBuf.writeInt(o.filledQuantity);
            syncBuf.writeLong(o.priceEach); syncBuf.m_130070_(o.currencyGroup); syncBuf.writeLong(o.createdAt.getTime()); syncBuf.m_130070_(o.status);
        }
        syncBuf.writeInt(playerAuctions.size());
        for (AHDatabaseManager.AuctionListing a : playerAuctions) {
            syncBuf.m_130070_(a.id); syncBuf.m_130077_(a.sellerUuid); syncBuf.writeBoolean(a.anonymous); syncBuf.m_130070_(a.itemSnbt);
            syncBuf.writeInt(a.quantity); syncBuf.writeLong(a.startPrice); syncBuf.m_130070_(a.currencyGroup); syncBuf.writeLong(a.currentBid);
            // A boolean marks whether a bidder exists, and the bidder uuid follows only when it is
            // true, so the reader must branch on that flag.
            syncBuf.writeBoolean(a.currentBidderUuid != null); if (a.currentBidderUuid != null) syncBuf.m_130077_(a.currentBidderUuid);
            syncBuf.writeLong(a.startTime.getTime()); syncBuf.writeLong(a.endTime.getTime()); syncBuf.m_130070_(a.status);
            syncBuf.writeInt(a.tabIndex); syncBuf.writeInt(a.slotIndex);
            syncBuf.m_130070_(resolvePlayerName(player.m_20194_(), a.sellerUuid));
        }
        syncBuf.writeInt(playerBids.size());
        // The bids section reuses the auction record layout exactly.
        for (AHDatabaseManager.AuctionListing a : playerBids) {
            syncBuf.m_130070_(a.id); syncBuf.m_130077_(a.sellerUuid); syncBuf.writeBoolean(a.anonymous); syncBuf.m_130070_(a.itemSnbt);
            syncBuf.writeInt(a.quantity); syncBuf.writeLong(a.startPrice); syncBuf.m_130070_(a.currencyGroup); syncBuf.writeLong(a.currentBid);
            syncBuf.writeBoolean(a.currentBidderUuid != null); if (a.currentBidderUuid != null) syncBuf.m_130077_(a.currentBidderUuid);
            syncBuf.writeLong(a.startTime.getTime()); syncBuf.writeLong(a.endTime.getTime()); syncBuf.m_130070_(a.status);
            syncBuf.writeInt(a.tabIndex); syncBuf.writeInt(a.slotIndex);
            syncBuf.m_130070_(resolvePlayerName(player.m_20194_(), a.sellerUuid));
        }
        NetworkManager.sendToPlayer(player, SYNC_MY_LISTINGS, syncBuf);
    }

    /**
     * Each inbox record is id, text, item SNBT, currency amount, currency, claimed flag and
     * creation time, behind an int count.
     */
    public static void sendInbox(ServerPlayer player) {
        List<AHDatabaseManager.InboxMessage> messages = AHDatabaseManager.getInboxMessages(player.m_20148_());
        FriendlyByteBuf syncBuf = new FriendlyByteBuf(Unpooled.buffer());
        syncBuf.writeInt(messages.size());
        for (AHDatabaseManager.InboxMessage m : messages) {
            // A null item SNBT or currency is written as an empty string, so the client reads ""
            // where a message has no item or no currency.
            syncBuf.writeInt(m.id); syncBuf.m_130070_(m.messageText); syncBuf.m_130070_(m.itemSnbt != null ? m.itemSnbt : "");
            syncBuf.writeLong(m.currencyAmount); syncBuf.m_130070_(m.currencyGroup != null ? m.currencyGroup : ""); syncBuf.writeBoolean(m.isClaimed);
            syncBuf.writeLong(m.createdAt.getTime());
        }
        NetworkManager.sendToPlayer(player, SYNC_INBOX, syncBuf);
    }

    /**
     * Server orders go out as an int count followed by one string each, exactly as
     * getServerOrdersList returns them.
     */
    public static void sendServerOrders(ServerPlayer player) {
        List<String> orders = AHDatabaseManager.getServerOrdersList();
        FriendlyByteBuf syncBuf = new FriendlyByteBuf(Unpooled.buffer());
        syncBuf.writeInt(orders.size());
        for (String order : orders) {
            syncBuf.m_130070_(order);
        }
        NetworkManager.sendToPlayer(player, SYNC_SERVER_ORDERS, syncBuf);
    }

    /**
     * Layout: active tab, unlocked tab count, 64 tab names, locked-slot entries, the slot count
     * with one item per slot, then the category strings.
     */
    public static void sendUpdateAHWarehouse(ServerPlayer player, AuctionHouseMenu menu) {
        FriendlyByteBuf buf = new FriendlyByteBuf(Unpooled.buffer());
        buf.writeInt(menu.activeTab); buf.writeInt(menu.unlockedTabs);
        // Always 64 names are written, however many tabs are unlocked, so menu.tabNames must hold
        // at least 64 entries. Null names are sent as "".
        for (int i = 0; i < 64; i++) {
            String name = menu.tabNames[i];
            buf.m_130070_(name != null ? name : "");
        }
        // Send lockedSlots map
        IWarehouseAPI whApi = RPGWarehouseMod.getAPI();
        // Keys have the form "tab:slot" (tab 2, slot 15 gives "2:15") and every value is "Listed".
        // Only tabs below unlockedTabs are scanned, costing unlockedTabs times totalWarehouseSlots
        // lock queries, and HashMap gives no fixed entry order.
        Map<String, String> lockedMap = new HashMap<>();
        for (int tab = 0; tab < menu.unlockedTabs; tab++) {
            for (int slot = 0; slot < menu.totalWarehouseSlots; slot++) {
                // Locks are read for menu.targetUuid, the warehouse the menu is bound to.
                if (whApi.isSlotLocked(menu.targetUuid, tab, slot)) {
                    lockedMap.put(tab + ":" + slot, "Listed");
                }
            }
        }
        buf.writeInt(lockedMap.size());
        for (Map.Entry<String, String> entry : lockedMap.entrySet()) {
            buf.m_130070_(entry.getKey());
            buf.m_130070_(entry.getValue());
        }
        // Only the active tab's items are sent, read from the first totalWarehouseSlots entries of
        // menu.f_38839_.
        buf.writeInt(menu.totalWarehouseSlots);
        for (int i = 0; i < menu.totalWarehouseSlots; i++) {
            buf.m_130055_(menu.f_38839_.get(i).m_7993_());
        }
        // Add categories
        List<String> categories = AHDatabaseManager.getCategories();
        buf.writeInt(categories.size());
        for (String cat : categories) {
            buf.m_130070_(cat);
        }
        NetworkManager.sendToPlayer(player, UPDATE_AH_WAREHOUSE, buf);
    }

    /**
     * Filtering and sorting happen in getActiveListings. Each record matches the sendMyListings
     * listing layout plus isBuyOrder and isServerOrder flags just before the seller name.
     */
    public static void sendBrowse(ServerPlayer player, String search, String category, String sortBy, boolean ascending) {
        List<AHDatabaseManager.Listing> listings = AHDatabaseManager.getActiveListings(search, category, sortBy, ascending);
        FriendlyByteBuf syncBuf = new FriendlyByteBuf(Unpooled.buffer());
        syncBuf.writeInt(listings.size());
        for (AHDatabaseManager.Listing l : listings) {
            syncBuf.m_130070_(l.id); syncBuf.m_130077_(l.sellerUuid); syncBuf.writeBoolean(l.anonymous); syncBuf.m_130070_(l.itemSnbt);
            syncBuf.writeInt(l.quantity); syncBuf.writeInt(l.soldQuantity); syncBuf.writeLong(l.priceEach); syncBuf.m_130070_(l.currencyGroup); syncBuf.writeLong(l.startTime.getTime());
            syncBuf.writeLong(l.endTime.getTime()); syncBuf.m_130070_(l.status); syncBuf.writeInt(l.tabIndex); syncBuf.writeInt(l.slotIndex); syncBuf.writeBoolean(l.autoRefill);
            syncBuf.writeBoolean(l.isBuyOrder); syncBuf.writeBoolean(l.isServerOrder);
            syncBuf.m_130070_(resolvePlayerName(player.m_20194_(), l.sellerUuid));
        }
        NetworkManager.sendToPlayer(player, SYNC_BROWSE, syncBuf);
    }

    /**
     * The auction record layout is identical to the one in sendMyListings, including the bidder
     * presence flag.
     */
    public static void sendAuctions(ServerPlayer player, String search, String category, String sortBy, boolean ascending) {
        List<AHDatabaseManager.AuctionListing> auctions = AHDatabaseManager.getActiveAuctions(search, category, sortBy, ascending);
        FriendlyByteBuf syncBuf = new FriendlyByteBuf(Unpooled.buffer());
        syncBuf.writeInt(auctions.size());
        for (AHDatabaseManager.AuctionListing a : auctions) {
            syncBuf.m_130070_(a.id); syncBuf.m_130077_(a.sellerUuid); syncBuf.writeBoolean(a.anonymous); syncBuf.m_130070_(a.itemSnbt);
            syncBuf.writeInt(a.quantity); syncBuf.writeLong(a.startPrice); syncBuf.m_130070_(a.currencyGroup); syncBuf.writeLong(a.currentBid);
            syncBuf.writeBoolean(a.currentBidderUuid != null); if (a.currentBidderUuid != null) syncBuf.m_130077_(a.currentBidderUuid);
            syncBuf.writeLong(a.startTime.getTime()); syncBuf.writeLong(a.endTime.getTime()); syncBuf.m_130070_(a.status);
            syncBuf.writeInt(a.tabIndex); syncBuf.writeInt(a.slotIndex);
            syncBuf.m_130070_(resolvePlayerName(player.m_20194_(), a.sellerUuid));
        }
        NetworkManager.sendToPlayer(player, SYNC_AUCTIONS, syncBuf);
    }

    /**
     * Refreshes every online player whose open menu is an AuctionHouseMenu, each with their own
     * stored filter. Each such player receives six packets, so one change costs a round of
     * database queries per viewer.
     */
    public static void refreshAllOpenAHMenus() {
        // Without a running server there is no one to refresh, and the method returns quietly.
        if (WelroLinMod.currentServer == null) return;
        for (ServerPlayer player : WelroLinMod.currentServer.m_6846_().m_11314_()) {
            if (player.f_36096_ instanceof AuctionHouseMenu menu) {
                // Changes made through the warehouse API are loaded into the grid before it is sent.
                net.minecraft.core.NonNullList<ItemStack> items = com.rpgwarehouse.storage.db.DatabaseManager.getItems(menu.targetUuid, menu.activeTab, menu.totalWarehouseSlots);
                for (int i = 0; i < menu.totalWarehouseSlots; i++) {
                    menu.warehouseContainer.m_6836_(i, items.get(i));
                }
                // The warehouse grid is sent first, then my listings, inbox, browse, auctions and
                // the warehouse mod's average prices.
                sendUpdateAHWarehouse(player, menu);
                sendMyListings(player);
                sendInbox(player);
                // Resend browse & auctions with player's current filter parameters
                sendBrowse(player, menu.searchText, menu.category, menu.sortBy, menu.sortAscending);
                sendAuctions(player, menu.searchText, menu.category, menu.sortBy, menu.sortAscending);
                ModPackets.sendAveragePrices(player);
            }
        }
    }

    /**
     * Client-side sender; the single int matches the CHANGE_TAB receiver's one readInt.
     */
    public static void requestChangeTab(int tabIndex) {
        FriendlyByteBuf buf = new FriendlyByteBuf(Unpooled.buffer());
        buf.writeInt(tabIndex);
        NetworkManager.sendToServer(CHANGE_TAB, buf);
    }

    /**
     * The client decoder for SHOW_TOAST must read title, description and icon in this order.
     */
    public static void sendToast(ServerPlayer player, Component title, Component description, ItemStack icon) {
        FriendlyByteBuf buf = new FriendlyByteBuf(Unpooled.buffer());
        buf.m_130083_(title);
        buf.m_130083_(description);
        buf.m_130055_(icon);
        NetworkManager.sendToPlayer(player, SHOW_TOAST, buf);
    }

    /**
     * Produces the display name sent with listings and auctions, or the fallback "Player" when
     * server or uuid is null or no name is found.
     */
    public static String resolvePlayerName(MinecraftServer server, UUID uuid) {
        if (server == null || uuid == null) return "Player";
        // Online players are checked first. Only then does the lookup go through
        // server.m_129927_(), whose Optional result falls back to "Player" when empty.
        ServerPlayer onlinePlayer = server.m_6846_().m_11259_(uuid);
        if (onlinePlayer != null) {
            return onlinePlayer.m_36316_().getName();
        }
        Optional<GameProfile> profile = server.m_129927_().m_11002_(uuid);
        return profile.isPresent() ? profile.get().getName() : "Player";
    }
}
