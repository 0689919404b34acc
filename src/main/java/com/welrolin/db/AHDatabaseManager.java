/*
 * Persists a trading house in one SQLite database under the world folder and carries out its
 * trades: fixed-price listings, player buy orders, admin-defined server orders, timed auctions,
 * per-player inboxes, categories, audit logs and backups. All state lives in the static connection
 * that init opens, so init must run before anything else, and most methods return an empty, false
 * or error result while isReady is false. Apart from claims, proceeds, refunds and purchased goods
 * are never handed over directly: matchListing, matchBuyOrder, fulfillBuyOrder, the cancel methods
 * and the expiry sweeps write inbox rows, and claimInboxMessage later moves them into the player's
 * warehouse or balance through IWarehouseAPI. Listed goods sit in a locked warehouse slot. Each
 * settlement adjusts that slot, unlocks it when the listing or auction ends, and appends a
 * transactions row that getAveragePrices later aggregates.
 */
package com.welrolin.db;

import com.rpgwarehouse.storage.RPGWarehouseMod;
import com.rpgwarehouse.storage.api.IWarehouseAPI;
import com.rpgwarehouse.storage.utils.SearchUtils;

import java.io.File;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.world.item.ItemStack;

public class AHDatabaseManager {
    /**
     * The single shared connection, opened by init and closed by close. Every query in the class
     * runs on it. importPlayerAH switches its auto-commit off for one transaction and turns it
     * back on afterwards, so nothing else should expect the setting to change.
     */
    private static Connection connection;
    /**
     * Path of the database file, kept so that backupCompleteDatabase can copy it. It stays null
     * until init reaches the point where it is assigned, and while it is null no complete backup
     * is made.
     */
    private static File dbFile;

    /**
     * A row of the listings table. getActiveListings also uses this type to show buy orders and
     * server orders on the same market screen. For a buy order shown this way, sellerUuid holds
     * the buyer and soldQuantity holds the filled amount.
     */
    public static class Listing {
        public final String id;
        public final UUID sellerUuid;
        public final boolean anonymous;
        public final String itemSnbt;
        public final int quantity;
        public final int soldQuantity;
        public final long priceEach;
        public final String currencyGroup;
        public final Timestamp startTime;
        public final Timestamp endTime;
        public final String status; // ACTIVE, SOLD, EXPIRED, CANCELLED
        public final int tabIndex;
        public final int slotIndex;
        /**
         * isBuyOrder and isServerOrder are mutable and stay false for rows read from listings.
         * Only getActiveListings sets them, when it presents buy and server orders as listings.
         * sellerName starts as "Player", and nothing in this class assigns it.
         */
        public boolean isBuyOrder = false;
        public boolean isServerOrder = false;
        public final boolean autoRefill;
        public String sellerName = "Player";

        public Listing(String id, UUID sellerUuid, boolean anonymous, String itemSnbt, int quantity, int soldQuantity, long priceEach, String currencyGroup, Timestamp startTime, Timestamp endTime, String status, int tabIndex, int slotIndex, boolean autoRefill) {
            this.id = id;
            this.sellerUuid = sellerUuid;
            this.anonymous = anonymous;
            this.itemSnbt = itemSnbt;
            this.quantity = quantity;
            this.soldQuantity = soldQuantity;
            this.priceEach = priceEach;
            this.currencyGroup = currencyGroup;
            this.startTime = startTime;
            this.endTime = endTime;
            this.status = status;
            this.tabIndex = tabIndex;
            this.slotIndex = slotIndex;
            this.autoRefill = autoRefill;
        }

        /**
         * Parses the stored SNBT on every call and passes quantity minus soldQuantity to m_41764_;
         * for example, 64 listed with 10 sold passes 54. getActiveListings runs its search filter
         * on this stack, so the search sees the unsold count and the seller's full item data.
         */
        public ItemStack getItemStack() {
            ItemStack stack = snbtToItem(itemSnbt);
            stack.m_41764_(quantity - soldQuantity);
            return stack;
        }
    }

    /**
     * A row of the buy_orders table. Unlike a listing, it names the wanted item only by its id
     * string, so the matchers and fulfillBuyOrder accept any stack whose registry id equals
     * itemId. filledQuantity counts up toward quantity, and the order becomes FILLED when it gets
     * there.
     */
    public static class BuyOrder {
        public final String id;
        public final UUID buyerUuid;
        public final String itemId;
        public final int quantity;
        public final int filledQuantity;
        public final long priceEach;
        public final String currencyGroup;
        public final Timestamp createdAt;
        public final String status; // ACTIVE, FILLED, CANCELLED

        public BuyOrder(String id, UUID buyerUuid, String itemId, int quantity, int filledQuantity, long priceEach, String currencyGroup, Timestamp createdAt, String status) {
            this.id = id;
            this.buyerUuid = buyerUuid;
            this.itemId = itemId;
            this.quantity = quantity;
            this.filledQuantity = filledQuantity;
            this.priceEach = priceEach;
            this.currencyGroup = currencyGroup;
            this.createdAt = createdAt;
            this.status = status;
        }
    }

    /**
     * A row of the auctions table. currentBid is the whole amount offered for all quantity items,
     * not a per-item price. It stays 0, with currentBidderUuid null, until placeBid accepts a
     * first bid. checkExpiredAuctions and getAveragePrices divide it by quantity wherever they
     * need a price per item.
     */
    public static class AuctionListing {
        public final String id;
        public final UUID sellerUuid;
        public final boolean anonymous;
        public final String itemSnbt;
        public final int quantity;
        public final long startPrice;
        public final String currencyGroup;
        public final long currentBid;
        public final UUID currentBidderUuid;
        public final Timestamp startTime;
        public final Timestamp endTime;
        public final String status; // ACTIVE, SOLD, EXPIRED, CANCELLED
        public final int tabIndex;
        public final int slotIndex;
        public String sellerName = "Player";

        public AuctionListing(String id, UUID sellerUuid, boolean anonymous, String itemSnbt, int quantity, long startPrice, String currencyGroup, long currentBid, UUID currentBidderUuid, Timestamp startTime, Timestamp endTime, String status, int tabIndex, int slotIndex) {
            this.id = id;
            this.sellerUuid = sellerUuid;
            this.anonymous = anonymous;
            this.itemSnbt = itemSnbt;
            this.quantity = quantity;
            this.startPrice = startPrice;
            this.currencyGroup = currencyGroup;
            this.currentBid = currentBid;
            this.currentBidderUuid = currentBidderUuid;
            this.startTime = startTime;
            this.endTime = endTime;
            this.status = status;
            this.tabIndex = tabIndex;
            this.slotIndex = slotIndex;
        }

        /**
         * Unlike Listing.getItemStack, this returns the parsed stack without applying quantity,
         * because an auction has no sold count and is always settled as a whole.
         */
        public ItemStack getItemStack() {
            return snbtToItem(itemSnbt);
        }

        /**
         * Returns the whole seconds left before endTime, truncated and never negative. For
         * example, an end 90,500 ms ahead gives 90, and an end already passed gives 0.
         */
        public long getSecondsRemaining() {
            long diff = endTime.getTime() - System.currentTimeMillis();
            return diff <= 0 ? 0 : diff / 1000;
        }
    }

    /**
     * An immutable snapshot of one inbox_messages row, as read by getInboxMessages. A message can
     * carry an item, currency, both or neither, and isClaimed turns true only after
     * claimInboxMessage has delivered everything the message holds.
     */
    public static class InboxMessage {
        public final int id;
        public final String messageText;
        public final String itemSnbt; // Null if none
        public final long currencyAmount; // 0 if none
        public final String currencyGroup; // Null if none
        public final boolean isClaimed;
        public final Timestamp createdAt;

        public InboxMessage(int id, String messageText, String itemSnbt, long currencyAmount, String currencyGroup, boolean isClaimed, Timestamp createdAt) {
            this.id = id;
            this.messageText = messageText;
            this.itemSnbt = itemSnbt;
            this.currencyAmount = currencyAmount;
            this.currencyGroup = currencyGroup;
            this.isClaimed = isClaimed;
            this.createdAt = createdAt;
        }
    }

    /**
     * Loads the driver through the warehouse mod's DatabaseManager, creates the rpg_auction_house
     * folder under the world path, connects to auction_db.db inside it and makes sure the schema
     * exists. Any failure is printed and swallowed. A failure before the connection is assigned
     * leaves it null, so isReady stays false; a failure inside createTables leaves an open
     * connection with only part of the schema.
     */
    public static void init(Path worldPath) {
        try {
            com.rpgwarehouse.storage.db.DatabaseManager.ensureDriverLoaded(worldPath);
            File dbDir = new File(worldPath.toFile(), "rpg_auction_house");
            if (!dbDir.exists()) {
                dbDir.mkdirs();
            }
            dbFile = new File(dbDir, "auction_db.db");
            String url = "jdbc:sqlite:" + dbFile.getAbsolutePath();
            connection = com.rpgwarehouse.storage.db.DatabaseManager.getSQLiteConnection(url);
            createTables();
            System.out.println("[RPG Auction House] SQLite Database initialized successfully.");
        } catch (Exception e) {
            System.err.println("[RPG Auction House] Failed to initialize database:");
            e.printStackTrace();
        }
    }

    /**
     * Returns true only for a connection that exists and is open; an error while asking counts as
     * not ready. Most public methods check this first, so after a failed init they return empty
     * lists, 0, false or "DATABASE_ERROR" instead of throwing.
     */
    public static boolean isReady() {
        try {
            return connection != null && !connection.isClosed();
        } catch (SQLException e) {
            return false;
        }
    }

    /**
     * Closes the shared connection if it is open. The field is not cleared, so afterwards isReady
     * returns false through isClosed, and a later init replaces the field.
     */
    public static void close() {
        try {
            if (connection != null && !connection.isClosed()) {
                connection.close();
                System.out.println("[RPG Auction House] SQLite Database connection closed.");
            }
        } catch (SQLException e) {
            System.err.println("[RPG Auction House] Error closing database:");
            e.printStackTrace();
        }
    }

    /**
     * Creates each table with CREATE TABLE IF NOT EXISTS, so it runs on every init against both
     * new and existing files. Listings, buy orders, server orders and auctions use 8-character
     * string ids from generateUniqueId. Transactions, bids, inbox messages, categories and audit
     * logs use SQLite auto-increment integers instead.
     */
    private static void createTables() throws SQLException {
        try (Statement stmt = connection.createStatement()) {
            stmt.execute("CREATE TABLE IF NOT EXISTS listings (" +
                    "id VARCHAR(8) PRIMARY KEY, " +
                    "seller_uuid VARCHAR(36), " +
                    "anonymous BOOLEAN, " +
                    "item_snbt TEXT, " +
                    "quantity INT, " +
                    "sold_quantity INT, " +
                    "price_each BIGINT, " +
                    "currency_group VARCHAR(32), " +
                    "start_time TIMESTAMP, " +
                    "end_time TIMESTAMP, " +
                    "status VARCHAR(16), " +
                    "tab_index INT, " +
                    "slot_index INT" +
                    ")");

            // Ensure auto_refill column exists (migration)
            try {
                // The CREATE above has no auto_refill column, so this ALTER adds the column to new
                // and older files alike. Where the column already exists, SQLite rejects the ALTER
                // and the empty catch ignores the error. Rows that never received a value read as
                // FALSE through the default.
                stmt.execute("ALTER TABLE listings ADD COLUMN auto_refill BOOLEAN DEFAULT FALSE");
            } catch (SQLException e) {
                // Column already exists
            }
            
            stmt.execute("CREATE TABLE IF NOT EXISTS buy_orders (" +
                    "id VARCHAR(8) PRIMARY KEY, " +
                    "buyer_uuid VARCHAR(36), " +
                    "item_id VARCHAR(256), " +
                    "quantity INT, " +
                    "filled_quantity INT, " +
                    "price_each BIGINT, " +
                    "currency_group VARCHAR(32), " +
                    "created_at TIMESTAMP, " +
                    "status VARCHAR(16)" +
                    ")");
            
            // Server orders have no quantity and no owner column. They stand for unlimited demand
            // or supply at a fixed price and stay in use until removeServerOrder sets their status
            // to something other than ACTIVE.
            stmt.execute("CREATE TABLE IF NOT EXISTS server_orders (" +
                    "id VARCHAR(8) PRIMARY KEY, " +
                    "item_id VARCHAR(256), " +
                    "type VARCHAR(4), " + // BUY or SELL
                    "price BIGINT, " +
                    "currency_group VARCHAR(32), " +
                    "created_by_admin VARCHAR(255), " +
                    "status VARCHAR(16) DEFAULT 'ACTIVE'" +
                    ")");
                    
            // Holds one row per settled trade. price is the price per item and quantity_sold the
            // count, which is why getAveragePrices weights each row by price times quantity.
            // listing_id, buyer_uuid and seller_uuid are left null where a server order or a
            // direct fulfilment stands on that side.
            stmt.execute("CREATE TABLE IF NOT EXISTS transactions (" +
                    "id INTEGER PRIMARY KEY AUTOINCREMENT, " +
                    "listing_id VARCHAR(8), " + // nullable
                    "buyer_uuid VARCHAR(36), " +
                    "seller_uuid VARCHAR(36), " +
                    "item_snbt TEXT, " +
                    "price BIGINT, " +
                    "currency_group VARCHAR(32), " +
                    "quantity_sold INT, " +
                    "sold_at TIMESTAMP DEFAULT CURRENT_TIMESTAMP" +
                    ")");
            
            stmt.execute("CREATE TABLE IF NOT EXISTS auctions (" +
                    "id VARCHAR(8) PRIMARY KEY, " +
                    "seller_uuid VARCHAR(36), " +
                    "anonymous BOOLEAN, " +
                    "item_snbt TEXT, " +
                    "quantity INT, " +
                    "start_price BIGINT, " +
                    "currency_group VARCHAR(32), " +
                    "current_bid BIGINT DEFAULT 0, " +
                    "current_bidder_uuid VARCHAR(36), " +
                    "start_time TIMESTAMP, " +
                    "end_time TIMESTAMP, " +
                    "status VARCHAR(16), " + // ACTIVE, SOLD, EXPIRED, CANCELLED
                    "tab_index INT, " +
                    "slot_index INT" +
                    ")");

            // Holds the full bid history, one row per accepted bid. determineAuctionWinner picks
            // the winner from this table rather than from auctions.current_bidder_uuid, and
            // cancelAuction refuses to act once any row exists for the auction.
            stmt.execute("CREATE TABLE IF NOT EXISTS auction_bids (" +
                    "id INTEGER PRIMARY KEY AUTOINCREMENT, " +
                    "auction_id VARCHAR(8), " +
                    "bidder_uuid VARCHAR(36), " +
                    "bid_amount BIGINT, " +
                    "bid_time TIMESTAMP DEFAULT CURRENT_TIMESTAMP" +
                    ")");
                    
            // Each row is a pending delivery for one player, written by addInboxMessage or
            // importPlayerAH. Claimed rows are kept and only flagged through is_claimed.
            // importPlayerAH is the only method that deletes them.
            stmt.execute("CREATE TABLE IF NOT EXISTS inbox_messages (" +
                    "id INTEGER PRIMARY KEY AUTOINCREMENT, " +
                    "player_uuid VARCHAR(36), " +
                    "message_text VARCHAR(255), " +
                    "item_snbt TEXT, " + // Null if none
                    "currency_amount BIGINT DEFAULT 0, " +
                    "currency_group VARCHAR(32), " +
                    "is_claimed BOOLEAN DEFAULT FALSE, " +
                    "created_at TIMESTAMP DEFAULT CURRENT_TIMESTAMP" +
                    ")");
            
            stmt.execute("CREATE TABLE IF NOT EXISTS categories (" +
                    "id INTEGER PRIMARY KEY AUTOINCREMENT, " +
                    "name VARCHAR(64) UNIQUE" +
                    ")");
            
            // item_id is the primary key, so an item belongs to at most one category, and
            // assignCategory overwrites the row when an item is reassigned. The category filters
            // in getActiveListings and getActiveAuctions join through this table.
            stmt.execute("CREATE TABLE IF NOT EXISTS category_assignments (" +
                    "item_id VARCHAR(256) PRIMARY KEY, " +
                    "category_id INT, " +
                    "FOREIGN KEY (category_id) REFERENCES categories(id) ON DELETE CASCADE" +
                    ")");
                    
            // Written by logAudit and read newest first, one page at a time, by getAuditLogs and
            // getPlayerAuditLogs.
            stmt.execute("CREATE TABLE IF NOT EXISTS ah_audit_logs (" +
                    "id INTEGER PRIMARY KEY AUTOINCREMENT, " +
                    "admin_name VARCHAR(255), " +
                    "action VARCHAR(255), " +
                    "timestamp TIMESTAMP DEFAULT CURRENT_TIMESTAMP" +
                    ")");

        }
    }

    /**
     * Shared SecureRandom used to draw id symbols. With 31 symbols in six positions there are
     * 31^6, about 887 million, suffixes for each prefix.
     */
    private static final java.security.SecureRandom random = new java.security.SecureRandom();
    /**
     * Holds 31 symbols: the capital letters without I, L and O, followed by the digits 2 to 9.
     */
    private static final char[] ID_CHARS = "ABCDEFGHJKMNPQRSTUVWXYZ23456789".toCharArray();

    /**
     * Returns an 8-character id, made of a two-letter prefix and six random symbols from ID_CHARS,
     * which fits the VARCHAR(8) id columns. Only "PS" and "AS" are kept as prefixes; null or any
     * other value becomes "PS". addServerOrder passes "AS". A candidate that clashes is redrawn,
     * so the id is unique across listings, buy orders, server orders and auctions at the moment it
     * is returned.
     */
    public static String generateUniqueId(String prefix) {
        if (prefix == null || (!prefix.equals("PS") && !prefix.equals("AS"))) {
            prefix = "PS";
        }
        while (true) {
            StringBuilder sb = new StringBuilder(8);
            sb.append(prefix);
            for (int i = 0; i < 6; i++) {
                sb.append(ID_CHARS[random.nextInt(ID_CHARS.length)]);
            }
            String candidate = sb.toString();
            if (!idExists(candidate)) {
                return candidate;
            }
        }
    }

    /**
     * One UNION query covers all four tables, so every order kind shares one id space. A database
     * that is not ready, or a query that fails, counts as a clash; generateUniqueId then keeps
     * drawing instead of returning an id it could not check.
     */
    private static boolean idExists(String id) {
        if (!isReady()) return true;
        try {
            String query = "SELECT 1 FROM listings WHERE id = ? UNION " +
                           "SELECT 1 FROM buy_orders WHERE id = ? UNION " +
                           "SELECT 1 FROM server_orders WHERE id = ? UNION " +
                           "SELECT 1 FROM auctions WHERE id = ?";
            try (PreparedStatement ps = connection.prepareStatement(query)) {
                ps.setString(1, id);
                ps.setString(2, id);
                ps.setString(3, id);
                ps.setString(4, id);
                try (ResultSet rs = ps.executeQuery()) {
                    return rs.next();
                }
            }
        } catch (SQLException e) {
            e.printStackTrace();
            return true;
        }
    }

    /**
     * Inserts an ACTIVE listing with nothing sold yet. The caller supplies the id and the
     * warehouse slot (tabIndex, slotIndex) that holds the goods. The stack's SNBT is stored as the
     * item, while quantity is stored separately and applied later by Listing.getItemStack. Returns
     * false when the database is not ready or the insert fails, for example on a duplicate id.
     */
    public static boolean createListing(String id, UUID sellerUuid, boolean anonymous, ItemStack stack, int quantity, long priceEach, String currencyGroup, int durationHours, int tabIndex, int slotIndex, boolean autoRefill) {
        if (!isReady()) return false;
        Timestamp startTime = new Timestamp(System.currentTimeMillis());
        // The cast to long comes before the multiplications. In int arithmetic, durationHours *
        // 3600 * 1000 overflows beyond about 596 hours, whereas 24 hours gives 86,400,000 ms
        // either way.
        Timestamp endTime = new Timestamp(System.currentTimeMillis() + (long) durationHours * 3600 * 1000);

        String query = "INSERT INTO listings (id, seller_uuid, anonymous, item_snbt, quantity, sold_quantity, price_each, currency_group, start_time, end_time, status, tab_index, slot_index, auto_refill) " +
                "VALUES (?, ?, ?, ?, ?, 0, ?, ?, ?, ?, 'ACTIVE', ?, ?, ?)";
        try (PreparedStatement ps = connection.prepareStatement(query)) {
            ps.setString(1, id);
            ps.setString(2, sellerUuid.toString());
            ps.setBoolean(3, anonymous);
            ps.setString(4, itemToSnbt(stack));
            ps.setInt(5, quantity);
            ps.setLong(6, priceEach);
            ps.setString(7, currencyGroup);
            ps.setTimestamp(8, startTime);
            ps.setTimestamp(9, endTime);
            ps.setInt(10, tabIndex);
            ps.setInt(11, slotIndex);
            ps.setBoolean(12, autoRefill);
            ps.executeUpdate();
            return true;
        } catch (SQLException e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Inserts an ACTIVE buy order with nothing filled; SQLite supplies created_at. No currency
     * moves here. cancelBuyOrder and the matchers later return either the unfilled quantity times
     * price_each or the spread above the trade price, which fits a buyer who has already paid the
     * full bid.
     */
    public static boolean createBuyOrder(String id, UUID buyerUuid, String itemId, int quantity, long priceEach, String currencyGroup) {
        if (!isReady()) return false;
        String query = "INSERT INTO buy_orders (id, buyer_uuid, item_id, quantity, filled_quantity, price_each, currency_group, created_at, status) " +
                "VALUES (?, ?, ?, ?, 0, ?, ?, CURRENT_TIMESTAMP, 'ACTIVE')";
        try (PreparedStatement ps = connection.prepareStatement(query)) {
            ps.setString(1, id);
            ps.setString(2, buyerUuid.toString());
            ps.setString(3, itemId);
            ps.setInt(4, quantity);
            ps.setLong(5, priceEach);
            ps.setString(6, currencyGroup);
            ps.executeUpdate();
            return true;
        } catch (SQLException e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Counts only the seller's ACTIVE rows. It returns 0 both when there are none and when the
     * database is not ready or the query fails, so callers cannot tell those cases apart.
     */
    public static int activeListingsCount(UUID sellerUuid) {
        if (!isReady()) return 0;
        String query = "SELECT COUNT(*) FROM listings WHERE seller_uuid = ? AND status = 'ACTIVE'";
        try (PreparedStatement ps = connection.prepareStatement(query)) {
            ps.setString(1, sellerUuid.toString());
            try (ResultSet rs = ps.executeQuery()) {
                if (rs.next()) return rs.getInt(1);
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return 0;
    }

    /**
     * Follows the same contract as activeListingsCount, applied to buy_orders: ACTIVE rows only,
     * and 0 when the database is not ready or the query fails.
     */
    public static int activeBuyOrdersCount(UUID buyerUuid) {
        if (!isReady()) return 0;
        String query = "SELECT COUNT(*) FROM buy_orders WHERE buyer_uuid = ? AND status = 'ACTIVE'";
        try (PreparedStatement ps = connection.prepareStatement(query)) {
            ps.setString(1, buyerUuid.toString());
            try (ResultSet rs = ps.executeQuery()) {
                if (rs.next()) return rs.getInt(1);
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return 0;
    }

    /**
     * Lets a seller withdraw their own ACTIVE listing. It returns false for another player's
     * listing, a listing that is not ACTIVE or an unknown id. The unsold remainder, quantity minus
     * sold_quantity, goes to the seller's inbox as a stack, and the same count is passed to
     * m_41774_ on the listing slot's stack. Returns true once the status has changed, even if
     * nothing remained.
     */
    public static boolean cancelListing(String id, UUID playerUuid) {
        if (!isReady()) return false;

        // Check listing ownership and items
        String query = "SELECT seller_uuid, item_snbt, quantity, sold_quantity, tab_index, slot_index, status FROM listings WHERE id = ?";
        try (PreparedStatement ps = connection.prepareStatement(query)) {
            ps.setString(1, id);
            try (ResultSet rs = ps.executeQuery()) {
                if (rs.next()) {
                    UUID seller = UUID.fromString(rs.getString("seller_uuid"));
                    if (!seller.equals(playerUuid)) return false; // Not your listing!
                    String status = rs.getString("status");
                    if (!status.equals("ACTIVE")) return false; // Not active
                    
                    int qty = rs.getInt("quantity");
                    int sold = rs.getInt("sold_quantity");
                    int remaining = qty - sold;
                    int tab = rs.getInt("tab_index");
                    int slot = rs.getInt("slot_index");
                    String snbt = rs.getString("item_snbt");

                    // Update status first
                    updateListingStatus(id, "CANCELLED");

                    IWarehouseAPI whApi = RPGWarehouseMod.getAPI();
                    // Unlock slot in Warehouse
                    whApi.unlockSlot(playerUuid, tab, slot);

                    // Return remaining items to inbox
                    if (remaining > 0) {
                        ItemStack stack = snbtToItem(snbt);
                        stack.m_41764_(remaining);
                        addInboxMessage(playerUuid, "Cancelled listing " + id + ". Returned " + stack.m_41786_().getString() + " x" + remaining + " to inbox.", stack, 0, null);
                        // Also remove the remaining item from the slot in warehouse so we don't have double items!
                        ItemStack currentWHItem = whApi.getItemInSlot(playerUuid, tab, slot);
                        // The slot's stack is adjusted only when m_41619_ is false for it. The
                        // inbox copy above is written in every case.
                        if (!currentWHItem.m_41619_()) {
                            currentWHItem.m_41774_(remaining);
                            whApi.setItemInSlot(playerUuid, tab, slot, currentWHItem);
                        }
                    }
                    return true;
                }
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Cancels the caller's own ACTIVE buy order and refunds the unfilled part at the order's price
     * through the inbox. For example, 10 ordered and 7 filled at 40 each refunds 3 × 40 = 120.
     * remaining is an int and price a long, so the product is computed as a long. When nothing is
     * left to refund, no message is written.
     */
    public static boolean cancelBuyOrder(String id, UUID playerUuid) {
        if (!isReady()) return false;

        // Check buy order ownership
        String query = "SELECT buyer_uuid, item_id, quantity, filled_quantity, price_each, currency_group, status FROM buy_orders WHERE id = ?";
        try (PreparedStatement ps = connection.prepareStatement(query)) {
            ps.setString(1, id);
            try (ResultSet rs = ps.executeQuery()) {
                if (rs.next()) {
                    UUID buyer = UUID.fromString(rs.getString("buyer_uuid"));
                    if (!buyer.equals(playerUuid)) return false;
                    String status = rs.getString("status");
                    if (!status.equals("ACTIVE")) return false;

                    int qty = rs.getInt("quantity");
                    int filled = rs.getInt("filled_quantity");
                    int remaining = qty - filled;
                    long price = rs.getLong("price_each");
                    String currency = rs.getString("currency_group");

                    String update = "UPDATE buy_orders SET status = 'CANCELLED' WHERE id = ?";
                    try (PreparedStatement psUp = connection.prepareStatement(update)) {
                        psUp.setString(1, id);
                        psUp.executeUpdate();
                    }

                    if (remaining > 0) {
                        long refund = remaining * price;
                        addInboxMessage(playerUuid, "Cancelled buy order " + id + ". Refunded " + refund + " " + currency + ".", ItemStack.f_41583_, refund, currency);
                    }
                    return true;
                }
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Builds SNBT for an item known only by its id: the id plus a Count byte of 1. Buy orders and
     * server orders store no SNBT, and this lets them be displayed and searched through the same
     * snbtToItem path as listings.
     */
    public static String makeSimpleItemSnbt(String itemId) {
        net.minecraft.nbt.CompoundTag tag = new net.minecraft.nbt.CompoundTag();
        tag.m_128359_("id", itemId);
        tag.m_128344_("Count", (byte) 1);
        return tag.toString();
    }

    /**
     * Merges three sources into one list for the market screen: ACTIVE player listings, ACTIVE buy
     * orders and ACTIVE server orders, each read by its own query and turned into a Listing. When
     * category is non-empty and not "All", each query gets an EXISTS clause on
     * category_assignments. The text search runs afterwards in Java through
     * SearchUtils.matchesSearch. A failing query is printed and only its own source is left out.
     */
    public static List<Listing> getActiveListings(String search, String category, String sortBy, boolean ascending) {
        List<Listing> list = new ArrayList<>();
        if (!isReady()) return list;

        // 1. List active player listings
        StringBuilder listingsQuery = new StringBuilder("SELECT id, seller_uuid, anonymous, item_snbt, quantity, sold_quantity, price_each, currency_group, start_time, end_time, status, tab_index, slot_index, auto_refill FROM listings WHERE status = 'ACTIVE'");
        if (category != null && !category.isEmpty() && !category.equalsIgnoreCase("All")) {
            // Listings keep only SNBT, so the item id used for the category join is cut out of
            // item_snbt with a regular expression that keeps the first quoted value after id:. Buy
            // orders and server orders compare their item_id column directly instead.
            listingsQuery.append(" AND EXISTS (SELECT 1 FROM category_assignments ca JOIN categories c ON ca.category_id = c.id WHERE c.name = ? AND ca.item_id = REGEXP_REPLACE(item_snbt, '.*?id:\"([^\"]+)\".*', '$1'))");
        }

        try (PreparedStatement ps = connection.prepareStatement(listingsQuery.toString())) {
            // paramIndex starts at 1 because the category is the only placeholder in this query.
            int paramIndex = 1;
            if (category != null && !category.isEmpty() && !category.equalsIgnoreCase("All")) {
                ps.setString(paramIndex++, category);
            }
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    Listing l = new Listing(
                            rs.getString("id"),
                            UUID.fromString(rs.getString("seller_uuid")),
                            rs.getBoolean("anonymous"),
                            rs.getString("item_snbt"),
                            rs.getInt("quantity"),
                            rs.getInt("sold_quantity"),
                            rs.getLong("price_each"),
                            rs.getString("currency_group"),
                            rs.getTimestamp("start_time"),
                            rs.getTimestamp("end_time"),
                            rs.getString("status"),
                            rs.getInt("tab_index"),
                            rs.getInt("slot_index"),
                            rs.getBoolean("auto_refill")
                    );
                    l.isBuyOrder = false;

                    // The search runs on getItemStack, so it tests the unsold count and the
                    // seller's exact item data. A row whose SNBT fails to parse is tested as
                    // ItemStack.f_41583_.
                    if (!SearchUtils.matchesSearch(l.getItemStack(), search)) continue;
                    list.add(l);
                }
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }

        // 2. List active player buy orders
        StringBuilder buyOrdersQuery = new StringBuilder("SELECT id, buyer_uuid, item_id, quantity, filled_quantity, price_each, currency_group, created_at, status FROM buy_orders WHERE status = 'ACTIVE'");
        if (category != null && !category.isEmpty() && !category.equalsIgnoreCase("All")) {
            buyOrdersQuery.append(" AND EXISTS (SELECT 1 FROM category_assignments ca JOIN categories c ON ca.category_id = c.id WHERE c.name = ? AND ca.item_id = buy_orders.item_id)");
        }

        try (PreparedStatement ps = connection.prepareStatement(buyOrdersQuery.toString())) {
            int paramIndex = 1;
            if (category != null && !category.isEmpty() && !category.equalsIgnoreCase("All")) {
                ps.setString(paramIndex++, category);
            }
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    String itemId = rs.getString("item_id");
                    String snbt = makeSimpleItemSnbt(itemId);
                    // A buy order is shown as a Listing. The buyer sits in sellerUuid and
                    // filled_quantity in soldQuantity. It has no warehouse slot (0, 0), and
                    // auto-refill is off.
                    Listing l = new Listing(
                            rs.getString("id"),
                            UUID.fromString(rs.getString("buyer_uuid")),
                            false,
                            snbt,
                            rs.getInt("quantity"),
                            rs.getInt("filled_quantity"),
                            rs.getLong("price_each"),
                            rs.getString("currency_group"),
                            rs.getTimestamp("created_at"),
                            new Timestamp(rs.getTimestamp("created_at").getTime() + 24 * 3600 * 1000), // Pretend expiration
                            rs.getString("status"),
                            0, 0, false
                    );
                    // The end time given to a buy order is created_at plus 24 hours (86,400,000
                    // ms, within int range). It is used only for display and the time sort;
                    // nothing in this class expires buy orders.
                    l.isBuyOrder = true;

                    if (!SearchUtils.matchesSearch(l.getItemStack(), search)) continue;
                    list.add(l);
                }
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }

        // 3. Server Orders
        StringBuilder serverOrdersQuery = new StringBuilder("SELECT id, item_id, type, price, currency_group FROM server_orders WHERE status = 'ACTIVE'");
        if (category != null && !category.isEmpty() && !category.equalsIgnoreCase("All")) {
            serverOrdersQuery.append(" AND EXISTS (SELECT 1 FROM category_assignments ca JOIN categories c ON ca.category_id = c.id WHERE c.name = ? AND ca.item_id = server_orders.item_id)");
        }
        try (PreparedStatement stmt = connection.prepareStatement(serverOrdersQuery.toString())) {
            if (category != null && !category.isEmpty() && !category.equalsIgnoreCase("All")) {
                stmt.setString(1, category);
            }
            try (ResultSet rs = stmt.executeQuery()) {
                while (rs.next()) {
                    String type = rs.getString("type");
                    // type is compared with "BUY" case-insensitively. Any other value, normally
                    // "SELL" because addServerOrder upper-cases the type, is shown as a sell
                    // offer.
                    boolean isBuy = type.equalsIgnoreCase("BUY");
                    String itemId = rs.getString("item_id");
                    String snbt = makeSimpleItemSnbt(itemId);
                    // A server_orders row has no owner, stock or dates. The entry is therefore
                    // given new UUID(0, 0) as seller, quantity 9999 with none sold, and a start of
                    // now, which puts it first under the default newest-first sort. The end uses a
                    // long literal because 365 days is 31,536,000,000 ms, which is beyond int
                    // range.
                    Listing l = new Listing(
                            rs.getString("id"),
                            new UUID(0, 0), // System nil UUID
                            false,
                            snbt,
                            9999, // High qty representation
                            0,
                            rs.getLong("price"),
                            rs.getString("currency_group"),
                            new Timestamp(System.currentTimeMillis()),
                            new Timestamp(System.currentTimeMillis() + 365 * 24 * 3600 * 1000L), // 1 year lifespan
                            "ACTIVE",
                            0, 0, false
                    );
                    // For server orders, isBuyOrder follows the type. A server BUY therefore
                    // appears like a player buy order and a server SELL like a listing, while
                    // isServerOrder tells both apart from player entries.
                    l.isBuyOrder = isBuy;
                    l.isServerOrder = true;
                    if (!SearchUtils.matchesSearch(l.getItemStack(), search)) continue;
                    list.add(l);
                }
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }

        // Sort
        if (sortBy == null || sortBy.isEmpty()) {
            // With no sortBy, the list is newest first by startTime and ascending is ignored.
            // "price" sorts by priceEach, "time" by endTime, and any other value by startTime in
            // the direction ascending gives. Buy orders and server orders sort on the same fields
            // as listings.
            list.sort((a, b) -> b.startTime.compareTo(a.startTime));
        } else if (sortBy.equalsIgnoreCase("price")) {
            list.sort((a, b) -> ascending ? Long.compare(a.priceEach, b.priceEach) : Long.compare(b.priceEach, a.priceEach));
        } else if (sortBy.equalsIgnoreCase("time")) {
            list.sort((a, b) -> ascending ? a.endTime.compareTo(b.endTime) : b.endTime.compareTo(a.endTime));
        } else { // Default recent
            list.sort((a, b) -> ascending ? a.startTime.compareTo(b.startTime) : b.startTime.compareTo(a.startTime));
        }

        return list;
    }

    /**
     * Returns the seller's ACTIVE listings, newest first, straight from the listings table, with
     * no buy orders, server orders or search applied. An empty list can mean there are none, the
     * database is not ready or the query failed.
     */
    public static List<Listing> getPlayerActiveListings(UUID playerUuid) {
        List<Listing> list = new ArrayList<>();
        if (!isReady()) return list;
        String query = "SELECT id, seller_uuid, anonymous, item_snbt, quantity, sold_quantity, price_each, currency_group, start_time, end_time, status, tab_index, slot_index, auto_refill FROM listings WHERE seller_uuid = ? AND status = 'ACTIVE' ORDER BY start_time DESC";
        try (PreparedStatement ps = connection.prepareStatement(query)) {
            ps.setString(1, playerUuid.toString());
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    list.add(new Listing(
                            rs.getString("id"),
                            UUID.fromString(rs.getString("seller_uuid")),
                            rs.getBoolean("anonymous"),
                            rs.getString("item_snbt"),
                            rs.getInt("quantity"),
                            rs.getInt("sold_quantity"),
                            rs.getLong("price_each"),
                            rs.getString("currency_group"),
                            rs.getTimestamp("start_time"),
                            rs.getTimestamp("end_time"),
                            rs.getString("status"),
                            rs.getInt("tab_index"),
                            rs.getInt("slot_index"),
                            rs.getBoolean("auto_refill")
                    ));
                }
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return list;
    }

    /**
     * Does the same for buy orders, returning BuyOrder rows newest first by created_at.
     */
    public static List<BuyOrder> getPlayerActiveBuyOrders(UUID playerUuid) {
        List<BuyOrder> list = new ArrayList<>();
        if (!isReady()) return list;
        String query = "SELECT id, buyer_uuid, item_id, quantity, filled_quantity, price_each, currency_group, created_at, status FROM buy_orders WHERE buyer_uuid = ? AND status = 'ACTIVE' ORDER BY created_at DESC";
        try (PreparedStatement ps = connection.prepareStatement(query)) {
            ps.setString(1, playerUuid.toString());
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    list.add(new BuyOrder(
                            rs.getString("id"),
                            UUID.fromString(rs.getString("buyer_uuid")),
                            rs.getString("item_id"),
                            rs.getInt("quantity"),
                            rs.getInt("filled_quantity"),
                            rs.getLong("price_each"),
                            rs.getString("currency_group"),
                            rs.getTimestamp("created_at"),
                            rs.getString("status")
                    ));
                }
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return list;
    }

    /**
     * Queues one unclaimed delivery for a player. The item is stored as SNBT, or as null when
     * m_41619_ is true for it; callers pass ItemStack.f_41583_ for money-only messages and 0 with
     * a null group for item-only ones. The method returns nothing, so a failed insert is only
     * printed and the caller is not told.
     */
    public static void addInboxMessage(UUID playerUuid, String messageText, ItemStack item, long currencyAmount, String currencyGroup) {
        if (!isReady()) return;
        String query = "INSERT INTO inbox_messages (player_uuid, message_text, item_snbt, currency_amount, currency_group, is_claimed) VALUES (?, ?, ?, ?, ?, FALSE)";
        try (PreparedStatement ps = connection.prepareStatement(query)) {
            ps.setString(1, playerUuid.toString());
            ps.setString(2, messageText);
            ps.setString(3, item.m_41619_() ? null : itemToSnbt(item));
            ps.setLong(4, currencyAmount);
            ps.setString(5, currencyGroup);
            ps.executeUpdate();
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns all of a player's messages, claimed ones included, newest first by created_at;
     * filtering on isClaimed is left to the caller.
     */
    public static List<InboxMessage> getInboxMessages(UUID playerUuid) {
        List<InboxMessage> list = new ArrayList<>();
        if (!isReady()) return list;
        String query = "SELECT id, message_text, item_snbt, currency_amount, currency_group, is_claimed, created_at FROM inbox_messages WHERE player_uuid = ? ORDER BY created_at DESC";
        try (PreparedStatement ps = connection.prepareStatement(query)) {
            ps.setString(1, playerUuid.toString());
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    list.add(new InboxMessage(
                            rs.getInt("id"),
                            rs.getString("message_text"),
                            rs.getString("item_snbt"),
                            rs.getLong("currency_amount"),
                            rs.getString("currency_group"),
                            rs.getBoolean("is_claimed"),
                            rs.getTimestamp("created_at")
                    ));
                }
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return list;
    }

    /**
     * Delivers one inbox message to its owner and returns a status code: "SUCCESS",
     * "MESSAGE_NOT_FOUND", "ALREADY_CLAIMED", "WAREHOUSE_FULL" or "DATABASE_ERROR". The item is
     * deposited first. If the deposit reports -1, the method returns before paying currency or
     * flagging the row, so the whole message can be claimed again later. is_claimed is set only
     * after both deliveries.
     */
    public static String claimInboxMessage(int messageId, net.minecraft.server.level.ServerPlayer player) {
        if (!isReady()) return "DATABASE_ERROR";
        // Matching on player_uuid as well as id stops a player from claiming another player's
        // message; that case returns MESSAGE_NOT_FOUND.
        String query = "SELECT item_snbt, currency_amount, currency_group, is_claimed FROM inbox_messages WHERE id = ? AND player_uuid = ?";
        String itemSnbt = null;
        long currencyAmount = 0;
        String currencyGroup = null;
        boolean isClaimed = false;

        try (PreparedStatement ps = connection.prepareStatement(query)) {
            ps.setInt(1, messageId);
            ps.setString(2, player.m_20148_().toString());
            try (ResultSet rs = ps.executeQuery()) {
                if (rs.next()) {
                    itemSnbt = rs.getString("item_snbt");
                    currencyAmount = rs.getLong("currency_amount");
                    currencyGroup = rs.getString("currency_group");
                    isClaimed = rs.getBoolean("is_claimed");
                } else {
                    return "MESSAGE_NOT_FOUND";
                }
            }
        } catch (SQLException e) {
            e.printStackTrace();
            return "DATABASE_ERROR";
        }

        if (isClaimed) return "ALREADY_CLAIMED";

        IWarehouseAPI whApi = RPGWarehouseMod.getAPI();
        // Null and empty SNBT both mean there is no item, which matches the null that
        // addInboxMessage stores for a stack where m_41619_ is true.
        if (itemSnbt != null && !itemSnbt.isEmpty()) {
            ItemStack stack = snbtToItem(itemSnbt);
            if (!stack.m_41619_()) {
                int res = whApi.depositItemToWarehouse(player, stack);
                if (res == -1) return "WAREHOUSE_FULL";
            }
        }
        // Currency is given only when the amount is positive and a group is present, so item-only
        // messages, stored with 0 and null, skip this step.
        if (currencyAmount > 0 && currencyGroup != null) {
            whApi.giveCurrency(player.m_20148_(), currencyGroup, currencyAmount);
        }

        String update = "UPDATE inbox_messages SET is_claimed = TRUE WHERE id = ?";
        try (PreparedStatement ps = connection.prepareStatement(update)) {
            ps.setInt(1, messageId);
            ps.executeUpdate();
        } catch (SQLException e) {
            e.printStackTrace();
            return "DATABASE_ERROR";
        }
        return "SUCCESS";
    }

    /**
     * Sweeps ACTIVE listings whose end_time is at or before now. Each one is marked EXPIRED and
     * its warehouse slot unlocked. Its unsold remainder goes to the seller's inbox, the same count
     * is passed to m_41774_ on the slot's stack, and an online seller gets a toast. A listing with
     * nothing left gets a text-only message instead.
     */
    public static void checkExpiredListings() {
        if (!isReady()) return;
        String query = "SELECT id, seller_uuid, item_snbt, quantity, sold_quantity, tab_index, slot_index FROM listings WHERE status = 'ACTIVE' AND end_time <= ?";
        try (PreparedStatement ps = connection.prepareStatement(query)) {
            ps.setTimestamp(1, new Timestamp(System.currentTimeMillis()));
            try (ResultSet rs = ps.executeQuery()) {
                IWarehouseAPI whApi = RPGWarehouseMod.getAPI();
                while (rs.next()) {
                    String id = rs.getString("id");
                    UUID sellerUuid = UUID.fromString(rs.getString("seller_uuid"));
                    String snbt = rs.getString("item_snbt");
                    int qty = rs.getInt("quantity");
                    int sold = rs.getInt("sold_quantity");
                    int remaining = qty - sold;
                    int tab = rs.getInt("tab_index");
                    int slot = rs.getInt("slot_index");

                    // Mark expired
                    updateListingStatus(id, "EXPIRED");

                    // Unlock slot in Warehouse
                    whApi.unlockSlot(sellerUuid, tab, slot);

                    // Return remaining items to seller's inbox
                    if (remaining > 0) {
                        ItemStack returnStack = snbtToItem(snbt);
                        returnStack.m_41764_(remaining);
                        addInboxMessage(sellerUuid, "Your listing " + id + " (" + returnStack.m_41786_().getString() + " x" + remaining + ") expired. Claim it here.", returnStack, 0, null);

                        // Remove remaining from WH item
                        ItemStack currentWHItem = whApi.getItemInSlot(sellerUuid, tab, slot);
                        if (!currentWHItem.m_41619_()) {
                            currentWHItem.m_41774_(remaining);
                            whApi.setItemInSlot(sellerUuid, tab, slot, currentWHItem);
                        }

                        // Alert player if online
                        if (com.welrolin.WelroLinMod.currentServer != null) {
                            net.minecraft.server.level.ServerPlayer seller = com.welrolin.WelroLinMod.currentServer.m_6846_().m_11259_(sellerUuid);
                            if (seller != null) {
                                com.welrolin.network.AHPackets.sendToast(seller,
                                        net.minecraft.network.chat.Component.m_237113_("§eListing Expired"),
                                        net.minecraft.network.chat.Component.m_237110_("welrolin.toast.listing_expired_desc", returnStack.m_41786_()),
                                        returnStack);
                            }
                        }
                    } else {
                        addInboxMessage(sellerUuid, "Your listing " + id + " expired and was fully sold.", ItemStack.f_41583_, 0, null);
                    }
                }
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
        // The refresh sits outside the try, so open menus are refreshed once even when the sweep's
        // query fails.
        com.welrolin.network.AHPackets.refreshAllOpenAHMenus();
    }

    /**
     * Writes a status without reading or checking the current one, and without the isReady test;
     * every caller has already done its own check.
     */
    private static void updateListingStatus(String id, String status) {
        String query = "UPDATE listings SET status = ? WHERE id = ?";
        try (PreparedStatement ps = connection.prepareStatement(query)) {
            ps.setString(1, status);
            ps.setString(2, id);
            ps.executeUpdate();
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /**
     * Tries to sell the unsold part of an ACTIVE listing against standing demand. A server BUY
     * order at or above the ask takes the whole remainder at the server's price, and the method
     * returns. Otherwise, player buy orders for the same item id and currency are filled one by
     * one, best price first and oldest first among equal prices, until the listing or the orders
     * run out.
     */
    public static void matchListing(String listingId) {
        if (!isReady()) return;
        try {
            // 1. Fetch listing details
            String queryListing = "SELECT seller_uuid, item_snbt, quantity, sold_quantity, price_each, currency_group, status, tab_index, slot_index FROM listings WHERE id = ? AND status = 'ACTIVE'";
            UUID sellerUuid;
            ItemStack sellStack;
            int totalQty;
            int soldQty;
            long priceEach;
            String currencyGroup;
            int tabIndex;
            int slotIndex;

            try (PreparedStatement ps = connection.prepareStatement(queryListing)) {
                ps.setString(1, listingId);
                try (ResultSet rs = ps.executeQuery()) {
                    if (rs.next()) {
                        sellerUuid = UUID.fromString(rs.getString("seller_uuid"));
                        sellStack = snbtToItem(rs.getString("item_snbt"));
                        totalQty = rs.getInt("quantity");
                        soldQty = rs.getInt("sold_quantity");
                        priceEach = rs.getLong("price_each");
                        currencyGroup = rs.getString("currency_group");
                        tabIndex = rs.getInt("tab_index");
                        slotIndex = rs.getInt("slot_index");
                    } else {
                        return;
                    }
                }
            }

            int remainingSell = totalQty - soldQty;
            // A listing with nothing left to sell is left untouched.
            if (remainingSell <= 0) return;

            // STEP 1: Match with Server Buy Orders first
            String queryServer = "SELECT id, price, created_by_admin FROM server_orders WHERE item_id = ? AND type = 'BUY' AND price >= ? AND currency_group = ? AND status = 'ACTIVE' ORDER BY price DESC";
            try (PreparedStatement psServer = connection.prepareStatement(queryServer)) {
                // The listing's SNBT is turned back into an item id through BuiltInRegistries, so
                // it can be compared with item_id, which server orders and buy orders store as
                // plain id strings.
                psServer.setString(1, net.minecraft.core.registries.BuiltInRegistries.f_257033_.m_7981_(sellStack.m_41720_()).toString());
                psServer.setLong(2, priceEach);
                psServer.setString(3, currencyGroup);
                try (ResultSet rsServer = psServer.executeQuery()) {
                    // Only the best-priced server order is used. It has no quantity limit, so it
                    // absorbs everything that is left.
                    if (rsServer.next()) {
                        long serverPrice = rsServer.getLong("price");
                        String serverId = rsServer.getString("id");

                        int matchQty = remainingSell;
                        // The seller is paid the server's price, which is at least the ask. For
                        // example, 12 items left with an ask of 10, matched against a server price
                        // of 15, pay 12 × 15 = 180.
                        long payout = matchQty * serverPrice;

                        addInboxMessage(sellerUuid, "Sold " + sellStack.m_41786_().getString() + " x" + matchQty + " to Server Buy Order " + serverId + " for " + payout + " " + currencyGroup + ".", ItemStack.f_41583_, payout, currencyGroup);
                        // Alert seller
                        if (com.welrolin.WelroLinMod.currentServer != null) {
                            net.minecraft.server.level.ServerPlayer seller = com.welrolin.WelroLinMod.currentServer.m_6846_().m_11259_(sellerUuid);
                            if (seller != null) {
                                com.welrolin.network.AHPackets.sendToast(seller,
                                        net.minecraft.network.chat.Component.m_237113_("§aListing Sold"),
                                        net.minecraft.network.chat.Component.m_237110_("welrolin.toast.listing_sold_server_desc", sellStack.m_41786_(), matchQty),
                                        sellStack);
                            }
                        }


                        // Remove matching quantity; updateListingProgress unlocks the slot only if
                        // the listing is SOLD, since an auto-refill keeps it ACTIVE
                        IWarehouseAPI whApi = RPGWarehouseMod.getAPI();
                        ItemStack currentWHItem = whApi.getItemInSlot(sellerUuid, tabIndex, slotIndex);
                        if (!currentWHItem.m_41619_()) {
                            currentWHItem.m_41774_(matchQty);
                            whApi.setItemInSlot(sellerUuid, tabIndex, slotIndex, currentWHItem);
                        }

                        // Record transaction
                        recordTransaction(listingId, null, sellerUuid, sellStack, serverPrice, currencyGroup, matchQty);

                        // Update listing status
                        updateListingProgress(listingId, totalQty);
                        // Passing totalQty to updateListingProgress marks every unit sold,
                        // although tryRefillListing inside it may lower sold_quantity again for an
                        // auto-refill listing. The return then skips player buy orders entirely.
                        return;
                    }
                }
            }

            // STEP 2: Match with Player Buy Orders
            String queryBuy = "SELECT id, buyer_uuid, quantity, filled_quantity, price_each FROM buy_orders WHERE item_id = ? AND currency_group = ? AND price_each >= ? AND status = 'ACTIVE' ORDER BY price_each DESC, created_at ASC";
            try (PreparedStatement psBuy = connection.prepareStatement(queryBuy)) {
                psBuy.setString(1, net.minecraft.core.registries.BuiltInRegistries.f_257033_.m_7981_(sellStack.m_41720_()).toString());
                psBuy.setString(2, currencyGroup);
                psBuy.setLong(3, priceEach);
                try (ResultSet rsBuy = psBuy.executeQuery()) {
                    IWarehouseAPI whApi = RPGWarehouseMod.getAPI();
                    // Both conditions are checked on every pass, so the loop stops when the
                    // listing is exhausted or when no candidate orders remain.
                    while (rsBuy.next() && remainingSell > 0) {
                        String buyOrderId = rsBuy.getString("id");
                        UUID buyerUuid = UUID.fromString(rsBuy.getString("buyer_uuid"));
                        int buyQty = rsBuy.getInt("quantity");
                        int filledQty = rsBuy.getInt("filled_quantity");
                        long buyPriceEach = rsBuy.getLong("price_each");

                        int remainingBuy = buyQty - filledQty;
                        // matchQty is the smaller of the two open amounts. For example, 20 left to
                        // sell against an order that still needs 5 fills 5 and continues with 15.
                        int matchQty = Math.min(remainingSell, remainingBuy);

                        // Split price evenly (matching mechanism)
                        long transactionPrice = (priceEach + buyPriceEach) / 2;
                        long sellerPayout = matchQty * transactionPrice;
                        // The buyer escrowed at their own bid, so the spread above the trade price
                        // is refunded. For example, a bid of 30 against an ask of 8 trades at 19 and
                        // refunds 11 per item; with an odd sum the seller loses the rounded-down half
                        // unit.
                        long buyerRefund = matchQty * (buyPriceEach - transactionPrice); // leftover spread

                        // Decrement seller's item
                        ItemStack currentWHItem = whApi.getItemInSlot(sellerUuid, tabIndex, slotIndex);
                        if (!currentWHItem.m_41619_()) {
                            currentWHItem.m_41774_(matchQty);
                            whApi.setItemInSlot(sellerUuid, tabIndex, slotIndex, currentWHItem);
                        }

                        // Give seller their cut to their inbox
                        addInboxMessage(sellerUuid, "Sold " + sellStack.m_41786_().getString() + " x" + matchQty + " to player for " + sellerPayout + " " + currencyGroup + ".", ItemStack.f_41583_, sellerPayout, currencyGroup);

                        // Give item to buyer's inbox
                        ItemStack deliveryStack = sellStack.m_41777_();
                        // The delivery is a copy of the listing's item with matchQty passed to
                        // m_41764_, so the buyer receives the seller's exact item data rather than
                        // a plain item with the same id.
                        deliveryStack.m_41764_(matchQty);
                        addInboxMessage(buyerUuid, "Buy order " + buyOrderId + " filled: Received " + sellStack.m_41786_().getString() + " x" + matchQty + ".", deliveryStack, 0, null);

                        // Refund spread to buyer
                        if (buyerRefund > 0) {
                            addInboxMessage(buyerUuid, "Buy order " + buyOrderId + " matched at a lower price. Refunded " + buyerRefund + " " + currencyGroup + ".", ItemStack.f_41583_, buyerRefund, currencyGroup);
                        }

                        // Alert seller and buyer
                        if (com.welrolin.WelroLinMod.currentServer != null) {
                            net.minecraft.server.level.ServerPlayer sellerPlayer = com.welrolin.WelroLinMod.currentServer.m_6846_().m_11259_(sellerUuid);
                            if (sellerPlayer != null) {
                                com.welrolin.network.AHPackets.sendToast(sellerPlayer,
                                        net.minecraft.network.chat.Component.m_237113_("§aListing Sold"),
                                        net.minecraft.network.chat.Component.m_237110_("welrolin.toast.listing_sold_desc", sellStack.m_41786_(), matchQty, sellerPayout, currencyGroup),
                                        sellStack);
                            }
                            net.minecraft.server.level.ServerPlayer buyerPlayer = com.welrolin.WelroLinMod.currentServer.m_6846_().m_11259_(buyerUuid);
                            if (buyerPlayer != null) {
                                com.welrolin.network.AHPackets.sendToast(buyerPlayer,
                                        net.minecraft.network.chat.Component.m_237113_("§aPurchased Item"),
                                        net.minecraft.network.chat.Component.m_237110_("welrolin.toast.purchased_item_desc", sellStack.m_41786_(), matchQty),
                                        deliveryStack);
                            }
                        }

                        // Update Buy Order progress
                        updateBuyOrderProgress(buyOrderId, filledQty + matchQty, buyQty);

                        // Record transaction
                        recordTransaction(listingId, buyerUuid, sellerUuid, sellStack, transactionPrice, currencyGroup, matchQty);

                        // sold_quantity is not written inside this loop. soldQty accumulates here,
                        // and one updateListingProgress call after the loop stores the total, even
                        // when nothing matched. Each buy order, by contrast, is updated as soon as
                        // it fills.
                        remainingSell -= matchQty;
                        soldQty += matchQty;
                    }
                }
            }

            // Update listing progress
            updateListingProgress(listingId, soldQty);

        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /**
     * Mirrors matchListing for a buy order. A server SELL order at or below the bid fills the
     * whole remainder at the server's price. Otherwise, ACTIVE listings in the same currency
     * priced at or below the bid are consumed cheapest first, oldest first among equal prices.
     * Goods go to the buyer's inbox, proceeds to each seller's inbox, and any gap between bid and
     * trade price back to the buyer.
     */
    public static void matchBuyOrder(String buyOrderId) {
        if (!isReady()) return;
        try {
            // 1. Fetch Buy Order details
            String queryBuy = "SELECT buyer_uuid, item_id, quantity, filled_quantity, price_each, currency_group, status FROM buy_orders WHERE id = ? AND status = 'ACTIVE'";
            UUID buyerUuid;
            String itemId;
            int totalQty;
            int filledQty;
            long priceEach;
            String currencyGroup;

            try (PreparedStatement ps = connection.prepareStatement(queryBuy)) {
                ps.setString(1, buyOrderId);
                try (ResultSet rs = ps.executeQuery()) {
                    if (rs.next()) {
                        buyerUuid = UUID.fromString(rs.getString("buyer_uuid"));
                        itemId = rs.getString("item_id");
                        totalQty = rs.getInt("quantity");
                        filledQty = rs.getInt("filled_quantity");
                        priceEach = rs.getLong("price_each");
                        currencyGroup = rs.getString("currency_group");
                    } else {
                        return;
                    }
                }
            }

            int remainingBuy = totalQty - filledQty;
            if (remainingBuy <= 0) return;

            // STEP 1: Match with Server Sell Orders first
            String queryServer = "SELECT id, price, created_by_admin FROM server_orders WHERE item_id = ? AND type = 'SELL' AND price <= ? AND currency_group = ? AND status = 'ACTIVE' ORDER BY price ASC";
            try (PreparedStatement psServer = connection.prepareStatement(queryServer)) {
                psServer.setString(1, itemId);
                psServer.setLong(2, priceEach);
                psServer.setString(3, currencyGroup);
                try (ResultSet rsServer = psServer.executeQuery()) {
                    if (rsServer.next()) {
                        long serverPrice = rsServer.getLong("price");
                        String serverId = rsServer.getString("id");

                        int matchQty = remainingBuy;
                        // The refund is the gap between the bid and the server price. For example,
                        // 4 items bid at 50 against a server price of 40 refund 4 × 10 = 40.
                        long refund = matchQty * (priceEach - serverPrice);

                        // A server sale has no stored item. The item is therefore looked up in
                        // BuiltInRegistries by a ResourceLocation built from itemId, m_7968_ is
                        // called on the result, and matchQty is passed to m_41764_.
                        ItemStack item = net.minecraft.core.registries.BuiltInRegistries.f_257033_.m_7745_(new net.minecraft.resources.ResourceLocation(itemId)).m_7968_();
                        item.m_41764_(matchQty);

                        addInboxMessage(buyerUuid, "Buy order " + buyOrderId + " filled: Bought " + item.m_41786_().getString() + " x" + matchQty + " from Server Sell Order " + serverId + ".", item, 0, null);

                        // Refund spread to buyer
                        if (refund > 0) {
                            addInboxMessage(buyerUuid, "Buy order " + buyOrderId + " matched at server ceiling. Refunded " + refund + " " + currencyGroup + ".", ItemStack.f_41583_, refund, currencyGroup);
                        }
                        // Alert buyer
                        if (com.welrolin.WelroLinMod.currentServer != null) {
                            net.minecraft.server.level.ServerPlayer buyerPlayer = com.welrolin.WelroLinMod.currentServer.m_6846_().m_11259_(buyerUuid);
                            if (buyerPlayer != null) {
                                com.welrolin.network.AHPackets.sendToast(buyerPlayer,
                                        net.minecraft.network.chat.Component.m_237113_("§aBuy Order Filled"),
                                        net.minecraft.network.chat.Component.m_237110_("welrolin.toast.buy_order_filled_server_desc", item.m_41786_(), matchQty),
                                        item);
                            }
                        }


                        // Record transaction
                        recordTransaction(null, buyerUuid, null, item, serverPrice, currencyGroup, matchQty);

                        // Update buy order progress
                        updateBuyOrderProgress(buyOrderId, totalQty, totalQty);
                        // The order is written as fully filled by passing totalQty twice, and the
                        // method stops. recordTransaction received no listing and no seller,
                        // because the server stands on the selling side.
                        return;
                    }
                }
            }

            // STEP 2: Match with Player Seller Listings
            String querySellAll = "SELECT id, seller_uuid, item_snbt, quantity, sold_quantity, price_each, tab_index, slot_index FROM listings WHERE status = 'ACTIVE' AND currency_group = ? AND price_each <= ? ORDER BY price_each ASC, start_time ASC";
            // Listings store SNBT rather than an item id, so this query cannot filter by item. It
            // returns every ACTIVE listing in the currency at or below the bid, and the loop
            // discards rows for other items.
            try (PreparedStatement psSell = connection.prepareStatement(querySellAll)) {
                psSell.setString(1, currencyGroup);
                psSell.setLong(2, priceEach);
                try (ResultSet rsSell = psSell.executeQuery()) {
                    IWarehouseAPI whApi = RPGWarehouseMod.getAPI();
                    while (rsSell.next() && remainingBuy > 0) {
                        String listingId = rsSell.getString("id");
                        UUID sellerUuid = UUID.fromString(rsSell.getString("seller_uuid"));
                        String snbt = rsSell.getString("item_snbt");
                        ItemStack sellStack = snbtToItem(snbt);

                        String registryId = net.minecraft.core.registries.BuiltInRegistries.f_257033_.m_7981_(sellStack.m_41720_()).toString();
                        // Skipped rows do not consume remainingBuy, so the loop keeps walking the
                        // cheapest-first rows until the order is filled or the rows run out.
                        if (!registryId.equals(itemId)) continue;

                        int sellQty = rsSell.getInt("quantity");
                        int soldQty = rsSell.getInt("sold_quantity");
                        long sellPriceEach = rsSell.getLong("price_each");
                        int tabIndex = rsSell.getInt("tab_index");
                        int slotIndex = rsSell.getInt("slot_index");

                        int remainingSell = sellQty - soldQty;
                        int matchQty = Math.min(remainingBuy, remainingSell);

                        // Split price evenly
                        long transactionPrice = (sellPriceEach + priceEach) / 2;
                        long sellerPayout = matchQty * transactionPrice;
                        long buyerRefund = matchQty * (priceEach - transactionPrice);

                        // Decrement seller's item
                        ItemStack currentWHItem = whApi.getItemInSlot(sellerUuid, tabIndex, slotIndex);
                        if (!currentWHItem.m_41619_()) {
                            currentWHItem.m_41774_(matchQty);
                            whApi.setItemInSlot(sellerUuid, tabIndex, slotIndex, currentWHItem);
                        }

                        // Seller cut to inbox
                        addInboxMessage(sellerUuid, "Sold " + sellStack.m_41786_().getString() + " x" + matchQty + " to player for " + sellerPayout + " " + currencyGroup + ".", ItemStack.f_41583_, sellerPayout, currencyGroup);

                        // Buyer item cut to inbox
                        ItemStack deliveryStack = sellStack.m_41777_();
                        deliveryStack.m_41764_(matchQty);
                        addInboxMessage(buyerUuid, "Buy order " + buyOrderId + " filled: Received " + sellStack.m_41786_().getString() + " x" + matchQty + ".", deliveryStack, 0, null);

                        // Buyer spread refund
                        if (buyerRefund > 0) {
                            addInboxMessage(buyerUuid, "Buy order " + buyOrderId + " matched at a lower price. Refunded " + buyerRefund + " " + currencyGroup + ".", ItemStack.f_41583_, buyerRefund, currencyGroup);
                        }

                        // Alert seller and buyer
                        if (com.welrolin.WelroLinMod.currentServer != null) {
                            net.minecraft.server.level.ServerPlayer sellerPlayer = com.welrolin.WelroLinMod.currentServer.m_6846_().m_11259_(sellerUuid);
                            if (sellerPlayer != null) {
                                com.welrolin.network.AHPackets.sendToast(sellerPlayer,
                                        net.minecraft.network.chat.Component.m_237113_("§aListing Sold"),
                                        net.minecraft.network.chat.Component.m_237110_("welrolin.toast.listing_sold_desc", sellStack.m_41786_(), matchQty, sellerPayout, currencyGroup),
                                        sellStack);
                            }
                            net.minecraft.server.level.ServerPlayer buyerPlayer = com.welrolin.WelroLinMod.currentServer.m_6846_().m_11259_(buyerUuid);
                            if (buyerPlayer != null) {
                                com.welrolin.network.AHPackets.sendToast(buyerPlayer,
                                        net.minecraft.network.chat.Component.m_237113_("§aBuy Order Filled"),
                                        net.minecraft.network.chat.Component.m_237110_("welrolin.toast.purchased_item_desc", sellStack.m_41786_(), matchQty),
                                        deliveryStack);
                            }
                        }

                        // Update Listing progress
                        updateListingProgress(listingId, soldQty + matchQty);

                        // Record transaction
                        recordTransaction(listingId, buyerUuid, sellerUuid, sellStack, transactionPrice, currencyGroup, matchQty);

                        // Each listing's progress is written inside the loop because every pass
                        // touches a different listing. The buy order's filled count only
                        // accumulates here and is written once, after the loop.
                        remainingBuy -= matchQty;
                        filledQty += matchQty;
                    }
                }
            }

            // Update Buy Order progress
            updateBuyOrderProgress(buyOrderId, filledQty, totalQty);

        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /**
     * Stores the new sold count, then lets tryRefillListing restock the slot and lower
     * sold_quantity if auto_refill is on, then re-reads the row and sets SOLD or ACTIVE.
     * tryRefillListing acts only on ACTIVE rows, so it has to run before the status can turn to
     * SOLD. For example, quantity 10, soldQty 10 and 4 found elsewhere leave sold_quantity at 6
     * and the listing ACTIVE.
     */
    private static void updateListingProgress(String listingId, int soldQty) {
        try {
            String updateQuery = "UPDATE listings SET sold_quantity = ? WHERE id = ?";
            try (PreparedStatement ps = connection.prepareStatement(updateQuery)) {
                ps.setInt(1, soldQty);
                ps.setString(2, listingId);
                ps.executeUpdate();
            }

            // Try to refill the listing if auto_refill is active
            tryRefillListing(listingId);

            // Get total quantity to determine status
            String checkQuery = "SELECT quantity, sold_quantity, seller_uuid, tab_index, slot_index FROM listings WHERE id = ?";
            int total = 0;
            int finalSold = 0;
            UUID sellerUuid = null;
            int tabIndex = 0;
            int slotIndex = 0;
            try (PreparedStatement ps = connection.prepareStatement(checkQuery)) {
                ps.setString(1, listingId);
                try (ResultSet rs = ps.executeQuery()) {
                    if (rs.next()) {
                        total = rs.getInt("quantity");
                        finalSold = rs.getInt("sold_quantity");
                        sellerUuid = UUID.fromString(rs.getString("seller_uuid"));
                        tabIndex = rs.getInt("tab_index");
                        slotIndex = rs.getInt("slot_index");
                    }
                }
            }

            // A missing row leaves total and finalSold at 0, which this comparison counts as sold.
            String status = finalSold >= total ? "SOLD" : "ACTIVE";
            String updateStatusQuery = "UPDATE listings SET status = ? WHERE id = ?";
            try (PreparedStatement ps = connection.prepareStatement(updateStatusQuery)) {
                ps.setString(1, status);
                ps.setString(2, listingId);
                ps.executeUpdate();
            }

            // The slot is unlocked only when the listing is SOLD; an ACTIVE listing keeps its slot
            // reserved for the units still on sale.
            if (status.equals("SOLD")) {
                IWarehouseAPI whApi = RPGWarehouseMod.getAPI();
                whApi.unlockSlot(sellerUuid, tabIndex, slotIndex);
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /**
     * Writes the absolute filled count, not an increment, and derives the status from it: 10 of 10
     * becomes FILLED, and 7 of 10 stays ACTIVE. Callers pass a count computed from the row they
     * read earlier.
     */
    private static void updateBuyOrderProgress(String buyOrderId, int filledQty, int totalQty) {
        String query = "UPDATE buy_orders SET filled_quantity = ?, status = ? WHERE id = ?";
        try (PreparedStatement ps = connection.prepareStatement(query)) {
            ps.setInt(1, filledQty);
            ps.setString(2, filledQty >= totalQty ? "FILLED" : "ACTIVE");
            ps.setString(3, buyOrderId);
            ps.executeUpdate();
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /**
     * Appends a sale to transactions, with price as the price per item and qty as the count. Null
     * buyer or seller UUIDs are written as SQL NULL for server-side trades, and SQLite fills in
     * sold_at. A failure is only printed; the trade it describes has already happened and is not
     * undone.
     */
    private static void recordTransaction(String listingId, UUID buyerUuid, UUID sellerUuid, ItemStack stack, long price, String currencyGroup, int qty) {
        String query = "INSERT INTO transactions (listing_id, buyer_uuid, seller_uuid, item_snbt, price, currency_group, quantity_sold) VALUES (?, ?, ?, ?, ?, ?, ?)";
        try (PreparedStatement ps = connection.prepareStatement(query)) {
            ps.setString(1, listingId);
            ps.setString(2, buyerUuid == null ? null : buyerUuid.toString());
            ps.setString(3, sellerUuid == null ? null : sellerUuid.toString());
            ps.setString(4, itemToSnbt(stack));
            ps.setLong(5, price);
            ps.setString(6, currencyGroup);
            ps.setInt(7, qty);
            ps.executeUpdate();
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /**
     * Creates an ACTIVE server order with an "AS" id. type is upper-cased, so "buy" and "BUY" both
     * meet the 'BUY' and 'SELL' filters used by the matchers and fulfillBuyOrder. Nothing here
     * stops two active orders for the same item and type from existing.
     */
    public static boolean addServerOrder(String itemId, String type, long price, String currencyGroup, String adminName) {
        if (!isReady()) return false;
        String id = generateUniqueId("AS");
        String query = "INSERT INTO server_orders (id, item_id, type, price, currency_group, created_by_admin) VALUES (?, ?, ?, ?, ?, ?)";
        try (PreparedStatement ps = connection.prepareStatement(query)) {
            ps.setString(1, id);
            ps.setString(2, itemId);
            ps.setString(3, type.toUpperCase());
            ps.setLong(4, price);
            ps.setString(5, currencyGroup);
            ps.setString(6, adminName);
            ps.executeUpdate();
            return true;
        } catch (SQLException e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Deactivates every server order for the item and type, not one order by id. The update does
     * not filter on status, so rows that are already INACTIVE count as affected and a repeated
     * call still returns true.
     */
    public static boolean removeServerOrder(String itemId, String type) {
        if (!isReady()) return false;
        String query = "UPDATE server_orders SET status = 'INACTIVE' WHERE item_id = ? AND type = ?";
        try (PreparedStatement ps = connection.prepareStatement(query)) {
            ps.setString(1, itemId);
            ps.setString(2, type.toUpperCase());
            int affected = ps.executeUpdate();
            return affected > 0;
        } catch (SQLException e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Serialises the stack through m_41739_ into a fresh CompoundTag and returns its text. When
     * m_41619_ is true it returns the empty string, which snbtToItem maps back to
     * ItemStack.f_41583_.
     */
    public static String itemToSnbt(ItemStack stack) {
        if (stack.m_41619_()) return "";
        net.minecraft.nbt.CompoundTag tag = new net.minecraft.nbt.CompoundTag();
        stack.m_41739_(tag);
        return tag.toString();
    }

    /**
     * Copies the live database file into "RPG Auction House Backups", a folder resolved against
     * the process working directory rather than the world. Files.copy without options refuses an
     * existing target, so a second backup with the same serverTime returns false. The copy is
     * taken while the connection stays open.
     */
    public static boolean backupCompleteDatabase(String serverTime) {
        try {
            File backupFolder = new File("RPG Auction House Backups");
            if (!backupFolder.exists()) backupFolder.mkdirs();
            File backupFile = new File(backupFolder, "Player-AH-Backup-complete-" + serverTime + ".db");
            if (dbFile == null || !dbFile.exists()) return false;
            java.nio.file.Files.copy(dbFile.toPath(), backupFile.toPath());
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * The inverse of itemToSnbt, and it never throws. Null, empty or unparsable text returns
     * ItemStack.f_41583_, and the unparsable case also prints a line to standard error. Callers
     * therefore check the result with m_41619_ instead of catching.
     */
    public static ItemStack snbtToItem(String snbt) {
        if (snbt == null || snbt.isEmpty()) return ItemStack.f_41583_;
        try {
            net.minecraft.nbt.CompoundTag tag = net.minecraft.nbt.TagParser.m_129359_(snbt);
            return ItemStack.m_41712_(tag);
        } catch (Exception e) {
            System.err.println("[RPG Auction House] Failed to parse item SNBT: " + e.getMessage());
            return ItemStack.f_41583_;
        }
    }

    /**
     * Appends one admin action, with the timestamp supplied by the column default. Nothing is
     * written when the database is not ready.
     */
    public static void logAudit(String adminName, String action) {
        if (!isReady()) return;
        String query = "INSERT INTO ah_audit_logs (admin_name, action) VALUES (?, ?)";
        try (PreparedStatement ps = connection.prepareStatement(query)) {
            ps.setString(1, adminName);
            ps.setString(2, action);
            ps.executeUpdate();
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns one page of formatted lines, newest first. Pages count from 1, so page 3 with
     * pageSize 10 skips 20 rows. Each line has the form "[yyyy-MM-dd HH:mm:ss] Admin <name>:
     * <action>", with the time shown in the JVM's default time zone.
     */
    public static List<String> getAuditLogs(int page, int pageSize) {
        List<String> logs = new ArrayList<>();
        if (!isReady()) return logs;
        int offset = (page - 1) * pageSize;
        String query = "SELECT admin_name, action, timestamp FROM ah_audit_logs ORDER BY timestamp DESC LIMIT ? OFFSET ?";
        try (PreparedStatement ps = connection.prepareStatement(query)) {
            ps.setInt(1, pageSize);
            ps.setInt(2, offset);
            try (ResultSet rs = ps.executeQuery()) {
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                while (rs.next()) {
                    String admin = rs.getString("admin_name");
                    String action = rs.getString("action");
                    Timestamp ts = rs.getTimestamp("timestamp");
                    logs.add(String.format("[%s] Admin %s: %s", sdf.format(new Date(ts.getTime())), admin, action));
                }
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return logs;
    }

    /**
     * Finds entries that mention the player anywhere in the action text or were made by an admin
     * of that name, both compared in lower case. The name goes into the LIKE pattern unescaped, so
     * any % or _ in it acts as a wildcard; in particular, _ matches any single character.
     */
    public static List<String> getPlayerAuditLogs(String playerName, int page, int pageSize) {
        List<String> logs = new ArrayList<>();
        if (!isReady()) return logs;
        int offset = (page - 1) * pageSize;
        String query = "SELECT admin_name, action, timestamp FROM ah_audit_logs WHERE LOWER(action) LIKE ? OR LOWER(admin_name) = ? ORDER BY timestamp DESC LIMIT ? OFFSET ?";
        try (PreparedStatement ps = connection.prepareStatement(query)) {
            ps.setString(1, "%" + playerName.toLowerCase() + "%");
            ps.setString(2, playerName.toLowerCase());
            ps.setInt(3, pageSize);
            ps.setInt(4, offset);
            try (ResultSet rs = ps.executeQuery()) {
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                while (rs.next()) {
                    String admin = rs.getString("admin_name");
                    String action = rs.getString("action");
                    Timestamp ts = rs.getTimestamp("timestamp");
                    logs.add(String.format("[%s] Admin %s: %s", sdf.format(new Date(ts.getTime())), admin, action));
                }
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return logs;
    }


    // --- Category Engine ---
    public static boolean createCategory(String name) {
        // Any SQLException returns false. The UNIQUE name column makes duplicates fail here, and
        // other failures end the same way without printing anything.
        if (!isReady()) return false;
        String query = "INSERT INTO categories (name) VALUES (?)";
        try (PreparedStatement ps = connection.prepareStatement(query)) {
            ps.setString(1, name);
            ps.executeUpdate();
            return true;
        } catch (SQLException e) {
            // Already exists
            return false;
        }
    }

    /**
     * Returns true only when a row was removed. The schema declares assignments to the category
     * with ON DELETE CASCADE.
     */
    public static boolean deleteCategory(String name) {
        if (!isReady()) return false;
        String query = "DELETE FROM categories WHERE name = ?";
        try (PreparedStatement ps = connection.prepareStatement(query)) {
            ps.setString(1, name);
            int affected = ps.executeUpdate();
            return affected > 0;
        } catch (SQLException e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Puts an item into a category by name, creating the category first if needed. Because item_id
     * is the key, any earlier assignment is replaced: assigning an item to "Gems" after "Ores"
     * leaves only "Gems". Returns false if the category still cannot be found after the create
     * attempt, or if the upsert fails.
     */
    public static boolean assignCategory(String itemId, String categoryName) {
        if (!isReady()) return false;
        try {
            // First find category id
            int categoryId = -1;
            String queryCat = "SELECT id FROM categories WHERE name = ?";
            try (PreparedStatement ps = connection.prepareStatement(queryCat)) {
                ps.setString(1, categoryName);
                try (ResultSet rs = ps.executeQuery()) {
                    if (rs.next()) {
                        categoryId = rs.getInt("id");
                    }
                }
            }
            if (categoryId == -1) {
                // We create it automatically!
                createCategory(categoryName);
                try (PreparedStatement ps = connection.prepareStatement(queryCat)) {
                    ps.setString(1, categoryName);
                    try (ResultSet rs = ps.executeQuery()) {
                        if (rs.next()) {
                            categoryId = rs.getInt("id");
                        }
                    }
                }
            }
            if (categoryId == -1) return false;

            // Note: SQLite supports "INSERT INTO ... ON CONFLICT ... DO UPDATE"
            String merge = "INSERT INTO category_assignments (item_id, category_id) VALUES (?, ?) ON CONFLICT(item_id) DO UPDATE SET category_id = excluded.category_id";
            try (PreparedStatement ps = connection.prepareStatement(merge)) {
                ps.setString(1, itemId);
                ps.setInt(2, categoryId);
                ps.executeUpdate();
                return true;
            }
        } catch (SQLException e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Returns category names only, in alphabetical order.
     */
    public static List<String> getCategories() {
        List<String> list = new ArrayList<>();
        if (!isReady()) return list;
        String query = "SELECT name FROM categories ORDER BY name ASC";
        try (Statement stmt = connection.createStatement();
             ResultSet rs = stmt.executeQuery(query)) {
            while (rs.next()) {
                list.add(rs.getString("name"));
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return list;
    }

    /**
     * Builds one readable line per ACTIVE server order, for admin display. Prices are long values,
     * printed through %d.
     */
    public static List<String> getServerOrdersList() {
        List<String> list = new ArrayList<>();
        if (!isReady()) return list;
        String query = "SELECT id, item_id, type, price, currency_group, created_by_admin FROM server_orders WHERE status = 'ACTIVE'";
        try (Statement stmt = connection.createStatement();
             ResultSet rs = stmt.executeQuery(query)) {
            while (rs.next()) {
                list.add(String.format("ID: %s | Item: %s | Type: %s | Price: %d %s | Admin: %s",
                        rs.getString("id"), rs.getString("item_id"), rs.getString("type"),
                        rs.getLong("price"), rs.getString("currency_group"), rs.getString("created_by_admin")));
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return list;
    }

    /**
     * Returns the distinct item ids that have at least one ACTIVE server order of either type.
     */
    public static List<String> getActiveServerOrderItems() {
        List<String> list = new ArrayList<>();
        if (!isReady()) return list;
        String query = "SELECT DISTINCT item_id FROM server_orders WHERE status = 'ACTIVE'";
        try (Statement stmt = connection.createStatement();
             ResultSet rs = stmt.executeQuery(query)) {
            while (rs.next()) {
                list.add(rs.getString("item_id"));
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return list;
    }

    /**
     * Lets a player sell straight into a chosen buy order, player or server, from an inventory
     * slot (slotIndex) or a warehouse slot (tabIndex, slotIndex). The amount is capped by the
     * stack, by requestedQty and, for player orders, by the order's remainder. The full order
     * price is paid with no midpoint split. Some refusals send a chat message first; others just
     * return false.
     */
    public static boolean fulfillBuyOrder(net.minecraft.server.level.ServerPlayer player, String orderId, boolean isServerOrder, int tabIndex, int slotIndex, boolean isFromInventory, int requestedQty) {
        if (!isReady()) return false;
        
        IWarehouseAPI whApi = RPGWarehouseMod.getAPI();
        ItemStack stack;
        if (isFromInventory) {
            stack = player.m_150109_().m_8020_(slotIndex);
        } else {
            stack = whApi.getItemInSlot(player.m_20148_(), tabIndex, slotIndex);
        }

        if (stack.m_41619_()) return false;
        // A locked warehouse slot is one that the cancel, expiry and sale code later unlocks for a
        // listing or auction, so selling from it is refused. Inventory slots have no such lock.
        if (!isFromInventory && whApi.isSlotLocked(player.m_20148_(), tabIndex, slotIndex)) return false; // Safety lock

        // The stack is identified by registry id only, so extra item data on it does not prevent a
        // match with the order's item_id.
        String registryId = net.minecraft.core.registries.BuiltInRegistries.f_257033_.m_7981_(stack.m_41720_()).toString();
        
        long priceEach = 0;
        String currencyGroup = "";
        UUID buyerUuid = null;
        int qtyToFulfill = 0;

        if (isServerOrder) {
            String query = "SELECT item_id, price, currency_group FROM server_orders WHERE id = ? AND type = 'BUY' AND status = 'ACTIVE'";
            try (PreparedStatement ps = connection.prepareStatement(query)) {
                ps.setString(1, orderId);
                try (ResultSet rs = ps.executeQuery()) {
                    if (rs.next()) {
                        String orderItemId = rs.getString("item_id");
                        if (!orderItemId.equals(registryId)) {
                            player.m_213846_(net.minecraft.network.chat.Component.m_237115_("welrolin.msg.item_mismatch_server"));
                            return false;
                        }
                        priceEach = rs.getLong("price");
                        currencyGroup = rs.getString("currency_group");
                        // Server orders have no remainder, so only the stack and the request cap
                        // the amount. A requestedQty of 0 or less returns false without a message.
                        qtyToFulfill = Math.min(stack.m_41613_(), requestedQty);
                        if (qtyToFulfill <= 0) {
                            return false;
                        }
                    } else {
                        player.m_213846_(net.minecraft.network.chat.Component.m_237115_("welrolin.msg.server_order_inactive"));
                        return false;
                    }
                }
            } catch (SQLException e) {
                e.printStackTrace();
                return false;
            }
        } else {
            String query = "SELECT buyer_uuid, item_id, quantity, filled_quantity, price_each, currency_group FROM buy_orders WHERE id = ? AND status = 'ACTIVE'";
            try (PreparedStatement ps = connection.prepareStatement(query)) {
                ps.setString(1, orderId);
                try (ResultSet rs = ps.executeQuery()) {
                    if (rs.next()) {
                        String orderItemId = rs.getString("item_id");
                        if (!orderItemId.equals(registryId)) {
                            player.m_213846_(net.minecraft.network.chat.Component.m_237115_("welrolin.msg.item_mismatch_buy"));
                            return false;
                        }
                        buyerUuid = UUID.fromString(rs.getString("buyer_uuid"));
                        priceEach = rs.getLong("price_each");
                        currencyGroup = rs.getString("currency_group");
                        int quantity = rs.getInt("quantity");
                        int filledQuantity = rs.getInt("filled_quantity");
                        int remaining = quantity - filledQuantity;
                        
                        // Worked case: 20 in the stack, 7 still wanted and 10 requested gives 7.
                        qtyToFulfill = Math.min(Math.min(stack.m_41613_(), remaining), requestedQty);
                        if (qtyToFulfill <= 0) {
                            player.m_213846_(net.minecraft.network.chat.Component.m_237115_("welrolin.msg.buy_order_filled_invalid"));
                            return false;
                        }
                    } else {
                        player.m_213846_(net.minecraft.network.chat.Component.m_237115_("welrolin.msg.buy_order_inactive"));
                        return false;
                    }
                }
            } catch (SQLException e) {
                e.printStackTrace();
                return false;
            }
        }

        // Perform Fulfillment
        long sellerPayout = qtyToFulfill * priceEach;

        // 1. Remove items from player
        if (isFromInventory) {
            // The stack is copied before m_41774_, so the original still supplies the name used in
            // the messages and the item stored in the transaction below. The inventory slot
            // receives the copy, or ItemStack.f_41583_ when m_41619_ is true for it, and m_38946_
            // is then called on f_36096_.
            ItemStack copy = stack.m_41777_();
            copy.m_41774_(qtyToFulfill);
            player.m_150109_().m_6836_(slotIndex, copy.m_41619_() ? ItemStack.f_41583_ : copy);
            player.f_36096_.m_38946_();
        } else {
            ItemStack copy = stack.m_41777_();
            copy.m_41774_(qtyToFulfill);
            whApi.setItemInSlot(player.m_20148_(), tabIndex, slotIndex, copy);
        }

        // 2. Give player the cut
        addInboxMessage(player.m_20148_(), "Sold " + stack.m_41786_().getString() + " x" + qtyToFulfill + " for " + sellerPayout + " " + currencyGroup + ".", ItemStack.f_41583_, sellerPayout, currencyGroup);

        // 3. Update records
        if (isServerOrder) {
            // No need to update server orders quantity since it's infinite, 
            // but we can log the transaction.
            recordTransaction(null, null, player.m_20148_(), stack, priceEach, currencyGroup, qtyToFulfill);
            player.m_213846_(net.minecraft.network.chat.Component.m_237110_("welrolin.msg.sold_server_success", qtyToFulfill, stack.m_41786_()));
            com.welrolin.network.AHPackets.sendToast(player,
                    net.minecraft.network.chat.Component.m_237115_("welrolin.toast.listing_sold_title"),
                    net.minecraft.network.chat.Component.m_237110_("welrolin.toast.listing_sold_server_desc", stack.m_41786_(), qtyToFulfill),
                    stack);
            player.m_6330_(net.minecraft.sounds.SoundEvents.f_11871_, net.minecraft.sounds.SoundSource.PLAYERS, 1f, 1f);
        } else {
            // Give buyer the item in inbox
            ItemStack deliveryStack = stack.m_41777_();
            deliveryStack.m_41764_(qtyToFulfill);
            addInboxMessage(buyerUuid, "Buy order " + orderId + " filled: Received " + stack.m_41786_().getString() + " x" + qtyToFulfill + ".", deliveryStack, 0, null);
            
            // Update buy order filled quantity
            try {
                // filled_quantity is re-read just before the write instead of reused from the
                // earlier query, and the new count is that value plus qtyToFulfill. For example,
                // 10 ordered, 7 filled and 3 sold here gives 10, so the order becomes FILLED.
                String selectQuery = "SELECT quantity, filled_quantity FROM buy_orders WHERE id = ?";
                int total = 0;
                int filled = 0;
                try (PreparedStatement ps = connection.prepareStatement(selectQuery)) {
                    ps.setString(1, orderId);
                    try (ResultSet rs = ps.executeQuery()) {
                        if (rs.next()) {
                            total = rs.getInt("quantity");
                            filled = rs.getInt("filled_quantity");
                        }
                    }
                }
                int newFilled = filled + qtyToFulfill;
                String status = (newFilled >= total) ? "FILLED" : "ACTIVE";
                String updateQuery = "UPDATE buy_orders SET filled_quantity = ?, status = ? WHERE id = ?";
                try (PreparedStatement ps = connection.prepareStatement(updateQuery)) {
                    ps.setInt(1, newFilled);
                    ps.setString(2, status);
                    ps.setString(3, orderId);
                    ps.executeUpdate();
                }
            } catch (SQLException e) {
                e.printStackTrace();
            }

            // listing_id is null because no listing is involved; the seller recorded is the player
            // who filled the order.
            recordTransaction(null, buyerUuid, player.m_20148_(), stack, priceEach, currencyGroup, qtyToFulfill);
            player.m_213846_(net.minecraft.network.chat.Component.m_237110_("welrolin.msg.sold_player_success", qtyToFulfill, stack.m_41786_()));
            com.welrolin.network.AHPackets.sendToast(player,
                    net.minecraft.network.chat.Component.m_237115_("welrolin.toast.listing_sold_title"),
                    net.minecraft.network.chat.Component.m_237110_("welrolin.toast.listing_sold_player_desc", stack.m_41786_(), qtyToFulfill),
                    stack);
            player.m_6330_(net.minecraft.sounds.SoundEvents.f_11871_, net.minecraft.sounds.SoundSource.PLAYERS, 1f, 1f);

            // Alert buyer
            if (com.welrolin.WelroLinMod.currentServer != null) {
                net.minecraft.server.level.ServerPlayer buyerPlayer = com.welrolin.WelroLinMod.currentServer.m_6846_().m_11259_(buyerUuid);
                if (buyerPlayer != null) {
                    com.welrolin.network.AHPackets.sendToast(buyerPlayer,
                            net.minecraft.network.chat.Component.m_237115_("welrolin.toast.purchased_item_title"),
                            net.minecraft.network.chat.Component.m_237110_("welrolin.toast.purchased_item_desc", stack.m_41786_(), qtyToFulfill),
                            deliveryStack);
                    buyerPlayer.m_6330_(net.minecraft.sounds.SoundEvents.f_12216_.m_203334_(), net.minecraft.sounds.SoundSource.PLAYERS, 1f, 1f);
                }
            }
        }

        return true;
    }

    /**
     * The admin version of cancelListing. It has the same effect on status, slot, inbox and
     * warehouse, but skips the ownership check, and the seller's message says an admin cancelled
     * the listing.
     */
    public static boolean forceCancelListingAdmin(String id) {
        if (!isReady()) return false;
        String query = "SELECT seller_uuid, item_snbt, quantity, sold_quantity, tab_index, slot_index, status FROM listings WHERE id = ?";
        try (PreparedStatement ps = connection.prepareStatement(query)) {
            ps.setString(1, id);
            try (ResultSet rs = ps.executeQuery()) {
                if (rs.next()) {
                    UUID seller = UUID.fromString(rs.getString("seller_uuid"));
                    String status = rs.getString("status");
                    if (!status.equals("ACTIVE")) return false;
                    
                    int qty = rs.getInt("quantity");
                    int sold = rs.getInt("sold_quantity");
                    int remaining = qty - sold;
                    int tab = rs.getInt("tab_index");
                    int slot = rs.getInt("slot_index");
                    String snbt = rs.getString("item_snbt");

                    updateListingStatus(id, "CANCELLED");

                    IWarehouseAPI whApi = RPGWarehouseMod.getAPI();
                    whApi.unlockSlot(seller, tab, slot);

                    if (remaining > 0) {
                        ItemStack stack = snbtToItem(snbt);
                        stack.m_41764_(remaining);
                        addInboxMessage(seller, "Admin cancelled listing " + id + ". Returned " + stack.m_41786_().getString() + " x" + remaining + " to inbox.", stack, 0, null);
                        ItemStack currentWHItem = whApi.getItemInSlot(seller, tab, slot);
                        if (!currentWHItem.m_41619_()) {
                            currentWHItem.m_41774_(remaining);
                            whApi.setItemInSlot(seller, tab, slot, currentWHItem);
                        }
                    }
                    return true;
                }
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Pays the seller for the unsold remainder at the listing's own price, as if the server had
     * bought it. For example, 6 left at 25 each pays 150 to the inbox and records a transaction
     * with no buyer. updateListingProgress runs before the slot is adjusted, so tryRefillListing
     * may restock an auto-refill listing and keep it ACTIVE. A listing with nothing left returns
     * true unchanged.
     */
    public static boolean forceCompleteListingAdmin(String id) {
        if (!isReady()) return false;
        String query = "SELECT seller_uuid, item_snbt, quantity, sold_quantity, price_each, currency_group, tab_index, slot_index, status FROM listings WHERE id = ?";
        try (PreparedStatement ps = connection.prepareStatement(query)) {
            ps.setString(1, id);
            try (ResultSet rs = ps.executeQuery()) {
                if (rs.next()) {
                    UUID seller = UUID.fromString(rs.getString("seller_uuid"));
                    String status = rs.getString("status");
                    if (!status.equals("ACTIVE")) return false;
                    
                    int qty = rs.getInt("quantity");
                    int sold = rs.getInt("sold_quantity");
                    int remaining = qty - sold;
                    int tab = rs.getInt("tab_index");
                    int slot = rs.getInt("slot_index");
                    long priceEach = rs.getLong("price_each");
                    String currencyGroup = rs.getString("currency_group");
                    String snbt = rs.getString("item_snbt");

                    if (remaining > 0) {
                        // Update listing progress; it unlocks the slot only if the listing is SOLD,
                        // since an auto-refill keeps it ACTIVE
                        updateListingProgress(id, qty);

                        IWarehouseAPI whApi = RPGWarehouseMod.getAPI();
                        ItemStack currentWHItem = whApi.getItemInSlot(seller, tab, slot);
                        if (!currentWHItem.m_41619_()) {
                            currentWHItem.m_41774_(remaining);
                            whApi.setItemInSlot(seller, tab, slot, currentWHItem);
                        }

                        long payout = remaining * priceEach;
                        ItemStack stack = snbtToItem(snbt);
                        addInboxMessage(seller, "Admin force-completed listing " + id + ". Sold remaining " + stack.m_41786_().getString() + " x" + remaining + " to Server for " + payout + " " + currencyGroup + ".", ItemStack.f_41583_, payout, currencyGroup);
                        recordTransaction(id, null, seller, stack, priceEach, currencyGroup, remaining);
                    }
                    return true;
                }
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Changes the ask of an ACTIVE listing only; false means no ACTIVE row had that id. Matching
     * against existing buy orders is not run again here.
     */
    public static boolean changeListingPriceAdmin(String id, long newPriceEach) {
        if (!isReady()) return false;
        String query = "UPDATE listings SET price_each = ? WHERE id = ? AND status = 'ACTIVE'";
        try (PreparedStatement ps = connection.prepareStatement(query)) {
            ps.setLong(1, newPriceEach);
            ps.setString(2, id);
            int affected = ps.executeUpdate();
            return affected > 0;
        } catch (SQLException e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Looks up the seller whatever the listing's status. Returns null for an unknown id, a
     * database that is not ready, or a query error.
     */
    public static UUID getListingSellerAdmin(String id) {
        if (!isReady()) return null;
        String query = "SELECT seller_uuid FROM listings WHERE id = ?";
        try (PreparedStatement ps = connection.prepareStatement(query)) {
            ps.setString(1, id);
            try (ResultSet rs = ps.executeQuery()) {
                if (rs.next()) {
                    return UUID.fromString(rs.getString("seller_uuid"));
                }
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Writes a pretty-printed JSON snapshot of one player's listings, buy orders and inbox
     * messages, in every status, to a file named from the player, uuid and serverTime. Timestamps
     * are written with Timestamp.toString so that importPlayerAH can parse them with
     * Timestamp.valueOf. serializeNulls keeps null SNBT and currency fields as JSON nulls, which
     * the import tests with isJsonNull. auto_refill and inbox message ids are not saved.
     */
    public static boolean backupPlayerAH(UUID playerUuid, String playerName, String serverTime) {
        try {
            File backupFolder = new File("RPG Auction House Backups");
            if (!backupFolder.exists()) backupFolder.mkdirs();
            File backupFile = new File(backupFolder, playerName + "-" + playerUuid.toString() + "-Player-AH-Backup-" + serverTime + ".json");
            
            com.google.gson.JsonObject backupJson = new com.google.gson.JsonObject();
            backupJson.addProperty("uuid", playerUuid.toString());
            backupJson.addProperty("name", playerName);
            backupJson.addProperty("backup_time", serverTime);
            
            // Listings
            com.google.gson.JsonArray listingsArray = new com.google.gson.JsonArray();
            String queryListings = "SELECT id, anonymous, item_snbt, quantity, sold_quantity, price_each, currency_group, start_time, end_time, status, tab_index, slot_index FROM listings WHERE seller_uuid = ?";
            try (PreparedStatement ps = connection.prepareStatement(queryListings)) {
                ps.setString(1, playerUuid.toString());
                try (ResultSet rs = ps.executeQuery()) {
                    while (rs.next()) {
                        com.google.gson.JsonObject obj = new com.google.gson.JsonObject();
                        obj.addProperty("id", rs.getString("id"));
                        obj.addProperty("anonymous", rs.getBoolean("anonymous"));
                        obj.addProperty("item_snbt", rs.getString("item_snbt"));
                        obj.addProperty("quantity", rs.getInt("quantity"));
                        obj.addProperty("sold_quantity", rs.getInt("sold_quantity"));
                        obj.addProperty("price_each", rs.getLong("price_each"));
                        obj.addProperty("currency_group", rs.getString("currency_group"));
                        obj.addProperty("start_time", rs.getTimestamp("start_time").toString());
                        obj.addProperty("end_time", rs.getTimestamp("end_time").toString());
                        obj.addProperty("status", rs.getString("status"));
                        obj.addProperty("tab_index", rs.getInt("tab_index"));
                        obj.addProperty("slot_index", rs.getInt("slot_index"));
                        listingsArray.add(obj);
                    }
                }
            }
            backupJson.add("listings", listingsArray);
            
            // Buy Orders
            com.google.gson.JsonArray buyOrdersArray = new com.google.gson.JsonArray();
            String queryBuy = "SELECT id, item_id, quantity, filled_quantity, price_each, currency_group, created_at, status FROM buy_orders WHERE buyer_uuid = ?";
            try (PreparedStatement ps = connection.prepareStatement(queryBuy)) {
                ps.setString(1, playerUuid.toString());
                try (ResultSet rs = ps.executeQuery()) {
                    while (rs.next()) {
                        com.google.gson.JsonObject obj = new com.google.gson.JsonObject();
                        obj.addProperty("id", rs.getString("id"));
                        obj.addProperty("item_id", rs.getString("item_id"));
                        obj.addProperty("quantity", rs.getInt("quantity"));
                        obj.addProperty("filled_quantity", rs.getInt("filled_quantity"));
                        obj.addProperty("price_each", rs.getLong("price_each"));
                        obj.addProperty("currency_group", rs.getString("currency_group"));
                        obj.addProperty("created_at", rs.getTimestamp("created_at").toString());
                        obj.addProperty("status", rs.getString("status"));
                        buyOrdersArray.add(obj);
                    }
                }
            }
            backupJson.add("buy_orders", buyOrdersArray);
            
            // Inbox Messages
            com.google.gson.JsonArray inboxArray = new com.google.gson.JsonArray();
            String queryInbox = "SELECT message_text, item_snbt, currency_amount, currency_group, is_claimed, created_at FROM inbox_messages WHERE player_uuid = ?";
            try (PreparedStatement ps = connection.prepareStatement(queryInbox)) {
                ps.setString(1, playerUuid.toString());
                try (ResultSet rs = ps.executeQuery()) {
                    while (rs.next()) {
                        com.google.gson.JsonObject obj = new com.google.gson.JsonObject();
                        obj.addProperty("message_text", rs.getString("message_text"));
                        obj.addProperty("item_snbt", rs.getString("item_snbt"));
                        obj.addProperty("currency_amount", rs.getLong("currency_amount"));
                        obj.addProperty("currency_group", rs.getString("currency_group"));
                        obj.addProperty("is_claimed", rs.getBoolean("is_claimed"));
                        obj.addProperty("created_at", rs.getTimestamp("created_at").toString());
                        inboxArray.add(obj);
                    }
                }
            }
            backupJson.add("inbox_messages", inboxArray);
            
            try (java.io.FileWriter writer = new java.io.FileWriter(backupFile)) {
                com.google.gson.Gson gson = new com.google.gson.GsonBuilder().setPrettyPrinting().serializeNulls().create();
                gson.toJson(backupJson, writer);
            }
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Replaces everything stored for expectedUuid with the contents of a backup file. It returns
     * "SUCCESS", "UUID_MISMATCH" or an error message. Unless force is set, the file's uuid must
     * equal expectedUuid. With force, one player's backup is loaded under another player, because
     * every delete and insert uses expectedUuid. A malformed field throws inside the transaction,
     * which rolls back and leaves the old rows in place.
     */
    public static String importPlayerAH(UUID expectedUuid, File backupFile, boolean force) {
        if (!backupFile.exists()) return "File does not exist.";
        try {
            String content = new String(java.nio.file.Files.readAllBytes(backupFile.toPath()));
            // Gson returns null for empty content, so an empty file is reported the same way as a
            // JSON object with no uuid.
            com.google.gson.JsonObject obj = new com.google.gson.Gson().fromJson(content, com.google.gson.JsonObject.class);
            if (obj == null || !obj.has("uuid")) return "Invalid backup JSON structure.";
            
            UUID fileUuid = UUID.fromString(obj.get("uuid").getAsString());
            if (!force && !fileUuid.equals(expectedUuid)) {
                return "UUID_MISMATCH";
            }
            
            // Replace the player's rows in a single transaction
            connection.setAutoCommit(false);
            try {
                // Delete old entries
                try (PreparedStatement ps = connection.prepareStatement("DELETE FROM listings WHERE seller_uuid = ?")) {
                    ps.setString(1, expectedUuid.toString());
                    ps.executeUpdate();
                }
                try (PreparedStatement ps = connection.prepareStatement("DELETE FROM buy_orders WHERE buyer_uuid = ?")) {
                    ps.setString(1, expectedUuid.toString());
                    ps.executeUpdate();
                }
                try (PreparedStatement ps = connection.prepareStatement("DELETE FROM inbox_messages WHERE player_uuid = ?")) {
                    ps.setString(1, expectedUuid.toString());
                    ps.executeUpdate();
                }
                
                // Insert listings
                if (obj.has("listings")) {
                    com.google.gson.JsonArray arr = obj.getAsJsonArray("listings");
                    // The insert leaves out auto_refill, so restored listings take the column
                    // default FALSE. Status, sold quantity and slot come back exactly as saved,
                    // and the warehouse itself is not touched.
                    String insert = "INSERT INTO listings (id, seller_uuid, anonymous, item_snbt, quantity, sold_quantity, price_each, currency_group, start_time, end_time, status, tab_index, slot_index) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)";
                    try (PreparedStatement ps = connection.prepareStatement(insert)) {
                        for (int i = 0; i < arr.size(); i++) {
                            com.google.gson.JsonObject itemObj = arr.get(i).getAsJsonObject();
                            ps.setString(1, itemObj.get("id").getAsString());
                            ps.setString(2, expectedUuid.toString());
                            ps.setBoolean(3, itemObj.get("anonymous").getAsBoolean());
                            ps.setString(4, itemObj.get("item_snbt").isJsonNull() ? null : itemObj.get("item_snbt").getAsString());
                            ps.setInt(5, itemObj.get("quantity").getAsInt());
                            ps.setInt(6, itemObj.get("sold_quantity").getAsInt());
                            ps.setLong(7, itemObj.get("price_each").getAsLong());
                            ps.setString(8, itemObj.get("currency_group").getAsString());
                            ps.setTimestamp(9, Timestamp.valueOf(itemObj.get("start_time").getAsString()));
                            ps.setTimestamp(10, Timestamp.valueOf(itemObj.get("end_time").getAsString()));
                            ps.setString(11, itemObj.get("status").getAsString());
                            ps.setInt(12, itemObj.get("tab_index").getAsInt());
                            ps.setInt(13, itemObj.get("slot_index").getAsInt());
                            ps.addBatch();
                        }
                        ps.executeBatch();
                    }
                }
                
                // Insert buy orders
                if (obj.has("buy_orders")) {
                    com.google.gson.JsonArray arr = obj.getAsJsonArray("buy_orders");
                    String insert = "INSERT INTO buy_orders (id, buyer_uuid, item_id, quantity, filled_quantity, price_each, currency_group, created_at, status) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?)";
                    try (PreparedStatement ps = connection.prepareStatement(insert)) {
                        for (int i = 0; i < arr.size(); i++) {
                            com.google.gson.JsonObject itemObj = arr.get(i).getAsJsonObject();
                            ps.setString(1, itemObj.get("id").getAsString());
                            ps.setString(2, expectedUuid.toString());
                            ps.setString(3, itemObj.get("item_id").getAsString());
                            ps.setInt(4, itemObj.get("quantity").getAsInt());
                            ps.setInt(5, itemObj.get("filled_quantity").getAsInt());
                            ps.setLong(6, itemObj.get("price_each").getAsLong());
                            ps.setString(7, itemObj.get("currency_group").getAsString());
                            ps.setTimestamp(8, Timestamp.valueOf(itemObj.get("created_at").getAsString()));
                            ps.setString(9, itemObj.get("status").getAsString());
                            ps.addBatch();
                        }
                        ps.executeBatch();
                    }
                }
                
                // Insert inbox messages
                if (obj.has("inbox_messages")) {
                    com.google.gson.JsonArray arr = obj.getAsJsonArray("inbox_messages");
                    // Inbox ids are not in the backup, so restored messages get new auto-increment
                    // ids while keeping their created_at and claimed flag.
                    String insert = "INSERT INTO inbox_messages (player_uuid, message_text, item_snbt, currency_amount, currency_group, is_claimed, created_at) VALUES (?, ?, ?, ?, ?, ?, ?)";
                    try (PreparedStatement ps = connection.prepareStatement(insert)) {
                        for (int i = 0; i < arr.size(); i++) {
                            com.google.gson.JsonObject itemObj = arr.get(i).getAsJsonObject();
                            ps.setString(1, expectedUuid.toString());
                            ps.setString(2, itemObj.get("message_text").getAsString());
                            ps.setString(3, itemObj.get("item_snbt").isJsonNull() ? null : itemObj.get("item_snbt").getAsString());
                            ps.setLong(4, itemObj.get("currency_amount").getAsLong());
                            ps.setString(5, itemObj.get("currency_group").isJsonNull() ? null : itemObj.get("currency_group").getAsString());
                            ps.setBoolean(6, itemObj.get("is_claimed").getAsBoolean());
                            ps.setTimestamp(7, Timestamp.valueOf(itemObj.get("created_at").getAsString()));
                            ps.addBatch();
                        }
                        ps.executeBatch();
                    }
                }
                
                connection.commit();
            } catch (Exception e) {
                connection.rollback();
                throw e;
            } finally {
                // Auto-commit is restored after both a commit and a rollback, because every other
                // method goes on using the same shared connection.
                connection.setAutoCommit(true);
            }
            return "SUCCESS";
        } catch (Exception e) {
            e.printStackTrace();
            return "Error reading/applying backup: " + e.getMessage();
        }
    }

    /**
     * Builds a map from item id to currency group to average price per item, using every recorded
     * transaction plus the standing bid of each ACTIVE auction that has a bidder. Transactions are
     * weighted by quantity: 5 sold at 10 and 5 at 20 give 150 / 10 = 15. Items are keyed by
     * registry id, so stacks that differ only in item data share one average.
     */
    public static Map<String, Map<String, Double>> getAveragePrices() {
        Map<String, Map<String, Double>> map = new HashMap<>();
        if (!isReady()) return map;

        // Running sums for one item and currency. Each product is formed as a double and added to
        // the double totalCost, so large price times quantity values do not wrap around the way a
        // long sum could.
        class PriceStats {
            double totalCost;
            long totalQty;
        }
        Map<String, Map<String, PriceStats>> statsMap = new HashMap<>();

        String query = "SELECT item_snbt, price, currency_group, quantity_sold FROM transactions";
        try (Statement stmt = connection.createStatement();
             ResultSet rs = stmt.executeQuery(query)) {
            while (rs.next()) {
                String snbt = rs.getString("item_snbt");
                if (snbt == null || snbt.isEmpty()) continue;

                ItemStack stack = snbtToItem(snbt);
                if (stack.m_41619_()) continue;

                String itemId = net.minecraft.core.registries.BuiltInRegistries.f_257033_.m_7981_(stack.m_41720_()).toString();
                long price = rs.getLong("price");
                String currency = rs.getString("currency_group");
                int qty = rs.getInt("quantity_sold");

                // Rows with no positive quantity are ignored, so every total that reaches the
                // division below has a positive count.
                if (qty <= 0) continue;

                statsMap.computeIfAbsent(itemId, k -> new HashMap<>())
                        .computeIfAbsent(currency, k -> new PriceStats());

                PriceStats stats = statsMap.get(itemId).get(currency);
                stats.totalCost += (double) price * qty;
                stats.totalQty += qty;
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }

        // Include current bids of active auctions
        String queryAuctions = "SELECT item_snbt, current_bid, currency_group, quantity FROM auctions WHERE status = 'ACTIVE' AND current_bidder_uuid IS NOT NULL";
        try (Statement stmt = connection.createStatement();
             ResultSet rs = stmt.executeQuery(queryAuctions)) {
            while (rs.next()) {
                String snbt = rs.getString("item_snbt");
                if (snbt == null || snbt.isEmpty()) continue;

                ItemStack stack = snbtToItem(snbt);
                if (stack.m_41619_()) continue;

                String itemId = net.minecraft.core.registries.BuiltInRegistries.f_257033_.m_7981_(stack.m_41720_()).toString();
                long currentBid = rs.getLong("current_bid");
                String currency = rs.getString("currency_group");
                int qty = rs.getInt("quantity");

                // An auction bid is a total for its whole quantity, so it is added once, not
                // multiplied. A bid of 100 on 4 items adds 100 to the cost and 4 to the count,
                // which counts as 25 per item.
                if (qty > 0 && currentBid > 0) {
                    statsMap.computeIfAbsent(itemId, k -> new HashMap<>())
                            .computeIfAbsent(currency, k -> new PriceStats());
                    PriceStats stats = statsMap.get(itemId).get(currency);
                    stats.totalCost += currentBid;
                    stats.totalQty += qty;
                }
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }

        // Compute final averages
        for (Map.Entry<String, Map<String, PriceStats>> entry : statsMap.entrySet()) {
            String itemId = entry.getKey();
            Map<String, Double> innerMap = new HashMap<>();
            for (Map.Entry<String, PriceStats> innerEntry : entry.getValue().entrySet()) {
                PriceStats stats = innerEntry.getValue();
                if (stats.totalQty > 0) {
                    innerMap.put(innerEntry.getKey(), stats.totalCost / stats.totalQty);
                }
            }
            map.put(itemId, innerMap);
        }

        return map;
    }

    // --- AUCTION SYSTEM ---

    public static boolean createAuction(String id, UUID sellerUuid, boolean anonymous, ItemStack stack, int quantity, long startPrice, String currencyGroup, int durationHours, int tabIndex, int slotIndex) {
        // Inserts an ACTIVE auction with no bid yet: current_bid 0 and no bidder. start_price is
        // the lowest first bid placeBid accepts. durationHours is widened to long before
        // multiplying, as in createListing.
        if (!isReady()) return false;
        Timestamp startTime = new Timestamp(System.currentTimeMillis());
        Timestamp endTime = new Timestamp(System.currentTimeMillis() + (long) durationHours * 3600 * 1000);

        String query = "INSERT INTO auctions (id, seller_uuid, anonymous, item_snbt, quantity, start_price, currency_group, current_bid, current_bidder_uuid, start_time, end_time, status, tab_index, slot_index) " +
                "VALUES (?, ?, ?, ?, ?, ?, ?, 0, NULL, ?, ?, 'ACTIVE', ?, ?)";
        try (PreparedStatement ps = connection.prepareStatement(query)) {
            ps.setString(1, id);
            ps.setString(2, sellerUuid.toString());
            ps.setBoolean(3, anonymous);
            ps.setString(4, itemToSnbt(stack));
            ps.setInt(5, quantity);
            ps.setLong(6, startPrice);
            ps.setString(7, currencyGroup);
            ps.setTimestamp(8, startTime);
            ps.setTimestamp(9, endTime);
            ps.setInt(10, tabIndex);
            ps.setInt(11, slotIndex);
            ps.executeUpdate();
            return true;
        } catch (SQLException e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * The auction counterpart of getActiveListings. It returns ACTIVE auctions only, adds the same
     * category clause cut from item_snbt, applies the search in Java and offers the same sortBy
     * choices.
     */
    public static List<AuctionListing> getActiveAuctions(String search, String category, String sortBy, boolean ascending) {
        List<AuctionListing> list = new ArrayList<>();
        if (!isReady()) return list;

        StringBuilder sb = new StringBuilder("SELECT id, seller_uuid, anonymous, item_snbt, quantity, start_price, currency_group, current_bid, current_bidder_uuid, start_time, end_time, status, tab_index, slot_index FROM auctions WHERE status = 'ACTIVE'");
        if (category != null && !category.isEmpty() && !category.equalsIgnoreCase("All")) {
            sb.append(" AND EXISTS (SELECT 1 FROM category_assignments ca JOIN categories c ON ca.category_id = c.id WHERE c.name = ? AND ca.item_id = REGEXP_REPLACE(item_snbt, '.*?id:\"([^\"]+)\".*', '$1'))");
        }

        try (PreparedStatement ps = connection.prepareStatement(sb.toString())) {
            int paramIndex = 1;
            if (category != null && !category.isEmpty() && !category.equalsIgnoreCase("All")) {
                ps.setString(paramIndex++, category);
            }
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    String bidderStr = rs.getString("current_bidder_uuid");
                    // current_bidder_uuid is NULL until the first accepted bid, so it is parsed
                    // only when present.
                    UUID bidder = bidderStr == null ? null : UUID.fromString(bidderStr);
                    AuctionListing al = new AuctionListing(
                            rs.getString("id"),
                            UUID.fromString(rs.getString("seller_uuid")),
                            rs.getBoolean("anonymous"),
                            rs.getString("item_snbt"),
                            rs.getInt("quantity"),
                            rs.getLong("start_price"),
                            rs.getString("currency_group"),
                            rs.getLong("current_bid"),
                            bidder,
                            rs.getTimestamp("start_time"),
                            rs.getTimestamp("end_time"),
                            rs.getString("status"),
                            rs.getInt("tab_index"),
                            rs.getInt("slot_index")
                    );
                    if (!SearchUtils.matchesSearch(al.getItemStack(), search)) continue;
                    list.add(al);
                }
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }

        if (sortBy == null || sortBy.isEmpty()) {
            list.sort((a, b) -> b.startTime.compareTo(a.startTime));
        } else if (sortBy.equalsIgnoreCase("price")) {
            list.sort((a, b) -> {
                // The price sort uses the standing bid once there is one and the start price
                // before that; for example, an auction starting at 50 with a bid of 80 sorts as
                // 80.
                long priceA = a.currentBid > 0 ? a.currentBid : a.startPrice;
                long priceB = b.currentBid > 0 ? b.currentBid : b.startPrice;
                return ascending ? Long.compare(priceA, priceB) : Long.compare(priceB, priceA);
            });
        } else if (sortBy.equalsIgnoreCase("time")) {
            list.sort((a, b) -> ascending ? a.endTime.compareTo(b.endTime) : b.endTime.compareTo(a.endTime));
        } else { // Default recent
            list.sort((a, b) -> ascending ? a.startTime.compareTo(b.startTime) : b.startTime.compareTo(a.startTime));
        }

        return list;
    }

    /**
     * Returns a seller's ACTIVE auctions, newest first.
     */
    public static List<AuctionListing> getPlayerAuctions(UUID sellerUuid) {
        List<AuctionListing> list = new ArrayList<>();
        if (!isReady()) return list;
        String query = "SELECT id, seller_uuid, anonymous, item_snbt, quantity, start_price, currency_group, current_bid, current_bidder_uuid, start_time, end_time, status, tab_index, slot_index FROM auctions WHERE seller_uuid = ? AND status = 'ACTIVE' ORDER BY start_time DESC";
        try (PreparedStatement ps = connection.prepareStatement(query)) {
            ps.setString(1, sellerUuid.toString());
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    String bidderStr = rs.getString("current_bidder_uuid");
                    UUID bidder = bidderStr == null ? null : UUID.fromString(bidderStr);
                    list.add(new AuctionListing(
                            rs.getString("id"),
                            UUID.fromString(rs.getString("seller_uuid")),
                            rs.getBoolean("anonymous"),
                            rs.getString("item_snbt"),
                            rs.getInt("quantity"),
                            rs.getLong("start_price"),
                            rs.getString("currency_group"),
                            rs.getLong("current_bid"),
                            bidder,
                            rs.getTimestamp("start_time"),
                            rs.getTimestamp("end_time"),
                            rs.getString("status"),
                            rs.getInt("tab_index"),
                            rs.getInt("slot_index")
                    ));
                }
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return list;
    }

    /**
     * Returns ACTIVE auctions the player has bid on at least once, whether or not they still lead,
     * soonest-ending first. DISTINCT folds several bids on one auction into a single row.
     */
    public static List<AuctionListing> getPlayerActiveBids(UUID bidderUuid) {
        List<AuctionListing> list = new ArrayList<>();
        if (!isReady()) return list;
        String query = "SELECT DISTINCT a.id, a.seller_uuid, a.anonymous, a.item_snbt, a.quantity, a.start_price, a.currency_group, a.current_bid, a.current_bidder_uuid, a.start_time, a.end_time, a.status, a.tab_index, a.slot_index FROM auctions a JOIN auction_bids b ON a.id = b.auction_id WHERE b.bidder_uuid = ? AND a.status = 'ACTIVE' ORDER BY a.end_time ASC";
        try (PreparedStatement ps = connection.prepareStatement(query)) {
            ps.setString(1, bidderUuid.toString());
            try (ResultSet rs = ps.executeQuery()) {
                while (rs.next()) {
                    String bidderStr = rs.getString("current_bidder_uuid");
                    UUID bidder = bidderStr == null ? null : UUID.fromString(bidderStr);
                    list.add(new AuctionListing(
                            rs.getString("id"),
                            UUID.fromString(rs.getString("seller_uuid")),
                            rs.getBoolean("anonymous"),
                            rs.getString("item_snbt"),
                            rs.getInt("quantity"),
                            rs.getLong("start_price"),
                            rs.getString("currency_group"),
                            rs.getLong("current_bid"),
                            bidder,
                            rs.getTimestamp("start_time"),
                            rs.getTimestamp("end_time"),
                            rs.getString("status"),
                            rs.getInt("tab_index"),
                            rs.getInt("slot_index")
                    ));
                }
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return list;
    }

    /**
     * Validates and takes a bid, returning "SUCCESS" or the code of the first check that fails.
     * The checks run in this order: not found, not ACTIVE, past end_time, own auction, already
     * leading, too low, insufficient funds, spend failed. The bid is taken from the bidder's
     * balance at once, the previous leader is refunded through the inbox, and the auction row and
     * auction_bids are updated.
     */
    public static String placeBid(net.minecraft.server.level.ServerPlayer bidder, String auctionId, long amount) {
        if (!isReady()) return "DATABASE_ERROR";
        UUID bidderUuid = bidder.m_20148_();

        // Query auction details
        String query = "SELECT seller_uuid, currency_group, start_price, current_bid, current_bidder_uuid, status, end_time FROM auctions WHERE id = ?";
        try (PreparedStatement ps = connection.prepareStatement(query)) {
            ps.setString(1, auctionId);
            try (ResultSet rs = ps.executeQuery()) {
                if (!rs.next()) return "AUCTION_NOT_FOUND";
                String status = rs.getString("status");
                if (!status.equals("ACTIVE")) return "AUCTION_NOT_ACTIVE";
                
                Timestamp endTime = rs.getTimestamp("end_time");
                if (endTime.getTime() <= System.currentTimeMillis()) return "AUCTION_EXPIRED";
                
                UUID sellerUuid = UUID.fromString(rs.getString("seller_uuid"));
                if (sellerUuid.equals(bidderUuid)) return "CANNOT_BID_ON_OWN";

                String currencyGroup = rs.getString("currency_group");
                long startPrice = rs.getLong("start_price");
                long currentBid = rs.getLong("current_bid");
                String currentBidderStr = rs.getString("current_bidder_uuid");
                UUID currentBidderUuid = currentBidderStr == null ? null : UUID.fromString(currentBidderStr);

                if (currentBidderUuid != null && bidderUuid.equals(currentBidderUuid)) return "ALREADY_HIGHEST_BIDDER";

                // Check minimum bid requirement
                int increment = com.rpgwarehouse.storage.config.ModConfig.get().minBidIncrement;
                // The first bid must be at least start_price. Each later bid must exceed the
                // standing bid by the configured increment; for example, a standing 100 with
                // minBidIncrement 5 needs 105.
                long minRequired = currentBidderUuid == null ? startPrice : (currentBid + increment);
                if (amount < minRequired) return "BID_TOO_LOW";

                // Check balance & spend currency
                IWarehouseAPI whApi = RPGWarehouseMod.getAPI();
                long balance = whApi.countCurrency(bidderUuid, currencyGroup);
                if (balance < amount) return "INSUFFICIENT_FUNDS";

                // Currency is taken before anything is written, so a bid that cannot be paid
                // leaves both the auction and the previous leader unchanged.
                if (!whApi.spendCurrency(bidderUuid, currencyGroup, amount)) return "SPEND_FAILED";

                // Refund previous bidder!
                if (currentBidderUuid != null && currentBid > 0) {
                    // The outbid player's full bid is queued in their inbox rather than paid back
                    // directly, so it reaches their balance only once they claim it.
                    addInboxMessage(currentBidderUuid, "You were outbid on auction " + auctionId + ". Refunded " + currentBid + " " + currencyGroup + ".", ItemStack.f_41583_, currentBid, currencyGroup);
                    
                    // Alert them if online
                    if (com.welrolin.WelroLinMod.currentServer != null) {
                        net.minecraft.server.level.ServerPlayer prevPlayer = com.welrolin.WelroLinMod.currentServer.m_6846_().m_11259_(currentBidderUuid);
                        if (prevPlayer != null) {
                            prevPlayer.m_213846_(net.minecraft.network.chat.Component.m_237110_("welrolin.msg.outbid", auctionId, currentBid, currencyGroup));
                            prevPlayer.m_6330_(net.minecraft.sounds.SoundEvents.f_12507_, net.minecraft.sounds.SoundSource.PLAYERS, 1f, 1f);
                        }
                    }
                }

                // Update auction
                String updateQuery = "UPDATE auctions SET current_bid = ?, current_bidder_uuid = ? WHERE id = ?";
                try (PreparedStatement psUp = connection.prepareStatement(updateQuery)) {
                    psUp.setLong(1, amount);
                    psUp.setString(2, bidderUuid.toString());
                    psUp.setString(3, auctionId);
                    psUp.executeUpdate();
                }

                // Save bid history
                String insertBid = "INSERT INTO auction_bids (auction_id, bidder_uuid, bid_amount) VALUES (?, ?, ?)";
                // determineAuctionWinner reads this history row when the auction ends, and
                // cancelAuction checks it, so one must be written for every accepted bid.
                try (PreparedStatement psBid = connection.prepareStatement(insertBid)) {
                    psBid.setString(1, auctionId);
                    psBid.setString(2, bidderUuid.toString());
                    psBid.setLong(3, amount);
                    psBid.executeUpdate();
                }

                bidder.m_6330_(net.minecraft.sounds.SoundEvents.f_11871_, net.minecraft.sounds.SoundSource.PLAYERS, 1f, 1f);
                return "SUCCESS";
            }
        } catch (SQLException e) {
            e.printStackTrace();
            return "DATABASE_ERROR";
        }
    }

    /**
     * Picks the winner from auction_bids rather than from current_bidder_uuid. The highest amount
     * wins. Among bidders tied at that amount, the one with the most bids on the auction wins,
     * then the one who first reached the top amount. For example, if A placed three bids and B
     * two, both peaking at 200, A wins. Returns null when there is no positive bid or the database
     * fails.
     */
    private static UUID determineAuctionWinner(String auctionId) {
        try {
            long maxBid = 0;
            String queryMax = "SELECT MAX(bid_amount) FROM auction_bids WHERE auction_id = ?";
            try (PreparedStatement ps = connection.prepareStatement(queryMax)) {
                ps.setString(1, auctionId);
                try (ResultSet rs = ps.executeQuery()) {
                    if (rs.next()) {
                        maxBid = rs.getLong(1);
                    }
                }
            }
            if (maxBid <= 0) return null;

            List<UUID> topBidders = new ArrayList<>();
            String queryTop = "SELECT DISTINCT bidder_uuid FROM auction_bids WHERE auction_id = ? AND bid_amount = ?";
            try (PreparedStatement ps = connection.prepareStatement(queryTop)) {
                ps.setString(1, auctionId);
                ps.setLong(2, maxBid);
                try (ResultSet rs = ps.executeQuery()) {
                    while (rs.next()) {
                        topBidders.add(UUID.fromString(rs.getString("bidder_uuid")));
                    }
                }
            }

            if (topBidders.isEmpty()) return null;
            if (topBidders.size() == 1) return topBidders.get(0);

            // Tie-breaker: most bids wins, then earliest bid at the top amount
            UUID winner = null;
            int maxBidCount = -1;
            Timestamp earliestBidTime = null;

            for (UUID bidder : topBidders) {
                int bidCount = 0;
                Timestamp firstBidTimeOfMax = null;

                String queryCount = "SELECT COUNT(*) FROM auction_bids WHERE auction_id = ? AND bidder_uuid = ?";
                try (PreparedStatement ps = connection.prepareStatement(queryCount)) {
                    ps.setString(1, auctionId);
                    ps.setString(2, bidder.toString());
                    try (ResultSet rs = ps.executeQuery()) {
                        if (rs.next()) {
                            bidCount = rs.getInt(1);
                        }
                    }
                }

                String queryTime = "SELECT MIN(bid_time) FROM auction_bids WHERE auction_id = ? AND bidder_uuid = ? AND bid_amount = ?";
                try (PreparedStatement ps = connection.prepareStatement(queryTime)) {
                    ps.setString(1, auctionId);
                    ps.setString(2, bidder.toString());
                    ps.setLong(3, maxBid);
                    try (ResultSet rs = ps.executeQuery()) {
                        if (rs.next()) {
                            firstBidTimeOfMax = rs.getTimestamp(1);
                        }
                    }
                }

                if (bidCount > maxBidCount) {
                    maxBidCount = bidCount;
                    winner = bidder;
                    earliestBidTime = firstBidTimeOfMax;
                } else if (bidCount == maxBidCount) {
                    if (earliestBidTime == null || (firstBidTimeOfMax != null && firstBidTimeOfMax.before(earliestBidTime))) {
                        winner = bidder;
                        earliestBidTime = firstBidTimeOfMax;
                    }
                }
            }

            return winner;
        } catch (SQLException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Lets a seller withdraw an ACTIVE auction, but only while it has no bid history; even one bid
     * makes it return false, so no bidder's payment has to be returned here. Otherwise the status
     * becomes CANCELLED, the slot is unlocked, the whole quantity goes to the inbox, and the same
     * count is passed to m_41774_ on the slot's stack.
     */
    public static boolean cancelAuction(UUID playerUuid, String auctionId) {
        if (!isReady()) return false;
        String query = "SELECT seller_uuid, item_snbt, quantity, tab_index, slot_index, status FROM auctions WHERE id = ?";
        try (PreparedStatement ps = connection.prepareStatement(query)) {
            ps.setString(1, auctionId);
            try (ResultSet rs = ps.executeQuery()) {
                if (rs.next()) {
                    UUID seller = UUID.fromString(rs.getString("seller_uuid"));
                    if (!seller.equals(playerUuid)) return false;
                    String status = rs.getString("status");
                    if (!status.equals("ACTIVE")) return false;

                    // Cannot cancel if there are bids
                    String queryBids = "SELECT COUNT(*) FROM auction_bids WHERE auction_id = ?";
                    try (PreparedStatement psBids = connection.prepareStatement(queryBids)) {
                        psBids.setString(1, auctionId);
                        try (ResultSet rsBids = psBids.executeQuery()) {
                            if (rsBids.next()) {
                                int bidCount = rsBids.getInt(1);
                                if (bidCount > 0) return false; // Cannot cancel bidded auctions
                            }
                        }
                    }

                    int qty = rs.getInt("quantity");
                    int tab = rs.getInt("tab_index");
                    int slot = rs.getInt("slot_index");
                    String snbt = rs.getString("item_snbt");

                    String update = "UPDATE auctions SET status = 'CANCELLED' WHERE id = ?";
                    try (PreparedStatement psUp = connection.prepareStatement(update)) {
                        psUp.setString(1, auctionId);
                        psUp.executeUpdate();
                    }

                    IWarehouseAPI whApi = RPGWarehouseMod.getAPI();
                    whApi.unlockSlot(playerUuid, tab, slot);

                    if (qty > 0) {
                        ItemStack stack = snbtToItem(snbt);
                        stack.m_41764_(qty);
                        addInboxMessage(playerUuid, "Cancelled auction " + auctionId + ". Returned " + stack.m_41786_().getString() + " x" + qty + " to inbox.", stack, 0, null);
                        
                        ItemStack currentWHItem = whApi.getItemInSlot(playerUuid, tab, slot);
                        if (!currentWHItem.m_41619_()) {
                            currentWHItem.m_41774_(qty);
                            whApi.setItemInSlot(playerUuid, tab, slot, currentWHItem);
                        }
                    }
                    return true;
                }
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Settles ACTIVE auctions whose end_time has passed. With a winner and a positive current_bid,
     * the auction becomes SOLD with the winner stored as bidder. The goods then go to the winner's
     * inbox and the bid to the seller's inbox, the slot is adjusted and unlocked, and a
     * transaction is recorded. Otherwise the auction becomes EXPIRED and the goods return to the
     * seller's inbox.
     */
    public static void checkExpiredAuctions() {
        if (!isReady()) return;
        String query = "SELECT id, seller_uuid, item_snbt, quantity, start_price, currency_group, current_bid, current_bidder_uuid, tab_index, slot_index FROM auctions WHERE status = 'ACTIVE' AND end_time <= ?";
        try (PreparedStatement ps = connection.prepareStatement(query)) {
            ps.setTimestamp(1, new Timestamp(System.currentTimeMillis()));
            try (ResultSet rs = ps.executeQuery()) {
                IWarehouseAPI whApi = RPGWarehouseMod.getAPI();
                while (rs.next()) {
                    String id = rs.getString("id");
                    UUID sellerUuid = UUID.fromString(rs.getString("seller_uuid"));
                    String snbt = rs.getString("item_snbt");
                    int qty = rs.getInt("quantity");
                    String currency = rs.getString("currency_group");
                    int tab = rs.getInt("tab_index");
                    int slot = rs.getInt("slot_index");

                    ItemStack itemStack = snbtToItem(snbt);
                    itemStack.m_41764_(qty);

                    // The winner comes from the bid history, while the amount paid comes from the
                    // auction row. placeBid writes each accepted amount to both current_bid and
                    // auction_bids, so the top amount in the history equals current_bid.
                    UUID winnerUuid = determineAuctionWinner(id);
                    long winningBid = rs.getLong("current_bid");

                    if (winnerUuid != null && winningBid > 0) {
                        // Update to SOLD
                        String update = "UPDATE auctions SET status = 'SOLD', current_bidder_uuid = ? WHERE id = ?";
                        try (PreparedStatement psUp = connection.prepareStatement(update)) {
                            psUp.setString(1, winnerUuid.toString());
                            psUp.setString(2, id);
                            psUp.executeUpdate();
                        }

                        // Deliver items to winner's inbox
                        addInboxMessage(winnerUuid, "Won auction " + id + "! Received " + itemStack.m_41786_().getString() + " x" + qty + ".", itemStack, 0, null);
                        
                        // Deposit earnings to seller's inbox
                        addInboxMessage(sellerUuid, "Your auction " + id + " sold! Received " + winningBid + " " + currency + ".", ItemStack.f_41583_, winningBid, currency);

                        // Unlock seller's items in Warehouse & Remove items
                        ItemStack currentWHItem = whApi.getItemInSlot(sellerUuid, tab, slot);
                        if (!currentWHItem.m_41619_()) {
                            currentWHItem.m_41774_(qty);
                            whApi.setItemInSlot(sellerUuid, tab, slot, currentWHItem);
                        }
                        whApi.unlockSlot(sellerUuid, tab, slot);

                        // Log transaction
                        long priceEach = winningBid / qty;
                        // The transaction stores a price per item rounded down. For example, a
                        // winning bid of 100 for 3 items records 33 each, while the seller's inbox
                        // receives the full 100.
                        recordTransaction(id, winnerUuid, sellerUuid, itemStack, priceEach, currency, qty);

                        // Alert online players
                        if (com.welrolin.WelroLinMod.currentServer != null) {
                            net.minecraft.server.level.ServerPlayer seller = com.welrolin.WelroLinMod.currentServer.m_6846_().m_11259_(sellerUuid);
                            if (seller != null) {
                                com.welrolin.network.AHPackets.sendToast(seller,
                                        net.minecraft.network.chat.Component.m_237115_("welrolin.toast.auction_sold_title"),
                                        net.minecraft.network.chat.Component.m_237110_("welrolin.toast.auction_sold_desc", id, winningBid, currency),
                                        itemStack);
                                seller.m_6330_(net.minecraft.sounds.SoundEvents.f_11871_, net.minecraft.sounds.SoundSource.PLAYERS, 1f, 1f);
                            }
                            net.minecraft.server.level.ServerPlayer winner = com.welrolin.WelroLinMod.currentServer.m_6846_().m_11259_(winnerUuid);
                            if (winner != null) {
                                com.welrolin.network.AHPackets.sendToast(winner,
                                        net.minecraft.network.chat.Component.m_237115_("welrolin.toast.auction_won_title"),
                                        net.minecraft.network.chat.Component.m_237110_("welrolin.toast.auction_won_desc", itemStack.m_41786_(), qty),
                                        itemStack);
                                winner.m_6330_(net.minecraft.sounds.SoundEvents.f_12216_.m_203334_(), net.minecraft.sounds.SoundSource.PLAYERS, 1f, 1f);
                            }
                        }

                    } else {
                        // No bids or no bidder, return items
                        String update = "UPDATE auctions SET status = 'EXPIRED' WHERE id = ?";
                        try (PreparedStatement psUp = connection.prepareStatement(update)) {
                            psUp.setString(1, id);
                            psUp.executeUpdate();
                        }

                        addInboxMessage(sellerUuid, "Your auction " + id + " expired with no bids. Returned " + itemStack.m_41786_().getString() + " x" + qty + ".", itemStack, 0, null);
                        
                        ItemStack currentWHItem = whApi.getItemInSlot(sellerUuid, tab, slot);
                        if (!currentWHItem.m_41619_()) {
                            currentWHItem.m_41774_(qty);
                            whApi.setItemInSlot(sellerUuid, tab, slot, currentWHItem);
                        }
                        whApi.unlockSlot(sellerUuid, tab, slot);

                        if (com.welrolin.WelroLinMod.currentServer != null) {
                            net.minecraft.server.level.ServerPlayer seller = com.welrolin.WelroLinMod.currentServer.m_6846_().m_11259_(sellerUuid);
                            if (seller != null) {
                                com.welrolin.network.AHPackets.sendToast(seller,
                                        net.minecraft.network.chat.Component.m_237115_("welrolin.toast.auction_expired_title"),
                                        net.minecraft.network.chat.Component.m_237110_("welrolin.toast.auction_expired_desc", id),
                                        itemStack);
                            }
                        }
                    }
                }
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
        com.welrolin.network.AHPackets.refreshAllOpenAHMenus();
    }

    /**
     * Follows the same counting contract as activeListingsCount, applied to auctions.
     */
    public static int activeAuctionsCount(UUID sellerUuid) {
        if (!isReady()) return 0;
        String query = "SELECT COUNT(*) FROM auctions WHERE seller_uuid = ? AND status = 'ACTIVE'";
        try (PreparedStatement ps = connection.prepareStatement(query)) {
            ps.setString(1, sellerUuid.toString());
            try (ResultSet rs = ps.executeQuery()) {
                if (rs.next()) return rs.getInt(1);
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return 0;
    }

    /**
     * For an ACTIVE auto-refill listing, moves as many units as are marked sold from the seller's
     * other warehouse slots into the listing's slot, then lowers sold_quantity by the number
     * moved. It scans unlocked tabs in order, skipping the listing's own slot and any locked slot,
     * and takes from stacks that m_150942_ pairs with the listing's item. For example, with 5
     * sold, 3 are taken from one slot and 2 from a later one.
     */
    public static void tryRefillListing(String listingId) {
        if (!isReady()) return;
        try {
            String query = "SELECT seller_uuid, item_snbt, quantity, sold_quantity, tab_index, slot_index, auto_refill FROM listings WHERE id = ? AND status = 'ACTIVE'";
            try (PreparedStatement ps = connection.prepareStatement(query)) {
                ps.setString(1, listingId);
                try (ResultSet rs = ps.executeQuery()) {
                    if (rs.next()) {
                        boolean autoRefill = rs.getBoolean("auto_refill");
                        if (!autoRefill) return;

                        UUID sellerUuid = UUID.fromString(rs.getString("seller_uuid"));
                        String snbt = rs.getString("item_snbt");
                        int soldQuantity = rs.getInt("sold_quantity");
                        int tabIndex = rs.getInt("tab_index");
                        int slotIndex = rs.getInt("slot_index");

                        // With no units sold there is nothing to replace.
                        if (soldQuantity <= 0) return; // Nothing to refill

                        ItemStack matchItem = snbtToItem(snbt);
                        if (matchItem.m_41619_()) return;

                        IWarehouseAPI whApi = RPGWarehouseMod.getAPI();
                        int needed = soldQuantity;

                        // Scan warehouse for matching items
                        int unlockedTabs = com.rpgwarehouse.storage.db.DatabaseManager.getUnlockedTabs(sellerUuid);
                        // Slots per tab are columns times rows from the warehouse config; a 9 by 6
                        // layout, for example, gives 54.
                        int totalSlots = com.rpgwarehouse.storage.config.ModConfig.get().columns * com.rpgwarehouse.storage.config.ModConfig.get().rows;

                        for (int t = 0; t < unlockedTabs && needed > 0; t++) {
                            for (int s = 0; s < totalSlots && needed > 0; s++) {
                                // The listing's own slot is skipped so stock is never moved onto
                                // itself, and locked slots are skipped as well.
                                if (t == tabIndex && s == slotIndex) continue;
                                if (whApi.isSlotLocked(sellerUuid, t, s)) continue;

                                ItemStack otherStack = whApi.getItemInSlot(sellerUuid, t, s);
                                if (!otherStack.m_41619_() && ItemStack.m_150942_(otherStack, matchItem)) {
                                    int available = otherStack.m_41613_();
                                    int take = Math.min(available, needed);
                                    
                                    // Deduct from candidate slot
                                    otherStack.m_41774_(take);
                                    // The source slot is written back as ItemStack.f_41583_ when
                                    // m_41619_ is true for it after m_41774_. The listing slot is
                                    // then read fresh on every pass, because an earlier pass may
                                    // already have changed it.
                                    whApi.setItemInSlot(sellerUuid, t, s, otherStack.m_41619_() ? ItemStack.f_41583_ : otherStack);

                                    // Add to locked slot
                                    ItemStack lockedStack = whApi.getItemInSlot(sellerUuid, tabIndex, slotIndex);
                                    if (lockedStack.m_41619_()) {
                                        lockedStack = matchItem.m_41777_();
                                        lockedStack.m_41764_(take);
                                    } else {
                                        lockedStack.m_41769_(take);
                                    }
                                    whApi.setItemInSlot(sellerUuid, tabIndex, slotIndex, lockedStack);
                                    
                                    needed -= take;
                                }
                            }
                        }

                        // refilled is less than soldQuantity when the warehouse runs short. Only
                        // what was actually moved comes off sold_quantity, so 5 sold with 3 found
                        // leaves 2 sold.
                        int refilled = soldQuantity - needed;
                        if (refilled > 0) {
                            // Subtract from sold_quantity in DB
                            int newSoldQuantity = soldQuantity - refilled;
                            String updateQuery = "UPDATE listings SET sold_quantity = ? WHERE id = ?";
                            try (PreparedStatement psUp = connection.prepareStatement(updateQuery)) {
                                psUp.setInt(1, newSoldQuantity);
                                psUp.setString(2, listingId);
                                psUp.executeUpdate();
                            }
                        }
                    }
                }
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }
}
