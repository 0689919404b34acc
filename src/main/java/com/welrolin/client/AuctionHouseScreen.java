/*
 * Client screen that pairs the warehouse slot grid on the left with a 240-pixel auction panel on
 * the right, holding browse, auctions, my-listings and inbox tabs plus numbered modal overlays.
 * Server replies arrive through the public receive methods, which replace the cached lists and
 * point kept selections at the fresh objects; requestDataSync asks for all of them again. Click,
 * key, character and scroll handlers open overlays, check numeric fields and send AHPackets, while
 * the drawing methods read the same shared fields (currentTab, activeOverlay, selections,
 * browseScrollIndex). The click handler repeats the pixel rectangles used when drawing, so a
 * layout change must be made in both places.
 */
package com.welrolin.client;

import com.welrolin.db.AHDatabaseManager;
import com.welrolin.inventory.AuctionHouseMenu;
import com.welrolin.network.AHPackets;
import com.rpgwarehouse.storage.client.ClientAveragePriceCache;
import com.rpgwarehouse.storage.client.ClientCurrencyCache;
import com.rpgwarehouse.storage.client.WarehouseTheme;
import com.rpgwarehouse.storage.config.ModConfig;

import dev.architectury.networking.NetworkManager;

import io.netty.buffer.Unpooled;

import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

import org.jetbrains.annotations.NotNull;

/**
 * Screen over an AuctionHouseMenu; the menu's rows, columns, slot list, activeTab,
 * totalWarehouseSlots, unlockedTabs, tabNames and clientLockedSlots drive the layout, the slot
 * ranges and the lock checks throughout this class.
 */
public class AuctionHouseScreen extends AbstractContainerScreen<AuctionHouseMenu> {

    private final Inventory playerInventory;
    /**
     * Holds the menu's slots only for the length of one draw call while an overlay is open; the
     * draw method fills it, lets the superclass draw with an empty slot list, then moves the slots
     * back and clears it, so it is empty between frames.
     */
    private final List<Slot> tempSlots = new ArrayList<>();

    // Interactive Widgets
    private int currentTab = 0; // 0: Browse, 1: Auctions, 2: My Listings, 3: Inbox
    
    // Warehouse tab scrolling and layout
    private int tabScrollOffset = 0;
    /**
     * Fixed in the constructor from the column count: with 9 columns, 162 / 38 gives 4 visible
     * warehouse tabs, and narrow grids still get 3; the tab drawing, the arrow enable checks and
     * the tab click loop all cap on this value.
     */
    private final int maxVisibleTabs;
    /**
     * Pixel width of the left panel, 16 plus 18 per column, so 9 columns give 178; every
     * auction-panel x coordinate is the left origin f_97735_ plus this width, in drawing and in
     * hit tests alike.
     */
    private final int warehouseWidth;
    
    // Browse Pagination & Currency
    private int browseScrollIndex = 0;
    /**
     * Currency group used by the listing, buy-order and auction setup overlays; each setup opener
     * resets it to the first entry of getCurrencyTypes, and a pick in the currency dropdown
     * overwrites it before the confirm step sends it.
     */
    private String selectedCurrency = "c";
    /**
     * Honoured only while overlay 1, 4 or 8 is open; while it is true the next click inside the
     * overlay goes to the dropdown, which closes it and swallows the click whether or not an entry
     * was hit.
     */
    private boolean currencyDropdownOpen = false;
    
    // Search and filters
    private EditBox searchField;
    private Button btnCategoryFilter;
    private Button btnSortCycle;
    /**
     * btnBuyNow and btnPlaceBid share one rectangle; the draw method shows only the one that
     * belongs to the current tab, so they never both take a click.
     */
    private Button btnBuyNow;
    private Button btnPlaceBid;

    /**
     * Filter names in display order; after the constructor or updateCategories index 0 is All, and
     * the name at activeCategoryIndex is sent as the category in both browse and auction requests.
     */
    private final List<String> categories = new ArrayList<>();
    /**
     * Index into categories; updateCategories keeps it on the same name after a rebuild, or resets
     * it to 0 when that name is gone.
     */
    private int activeCategoryIndex = 0;
    /**
     * cycleSort steps it 0, 1, 2, 0 and requestDataSync turns it into the sort key start_time,
     * price or time.
     */
    private int activeSortIndex = 0; // 0: Recent, 1: Price Low to High, 2: Expiring Soon
    /**
     * Set together with the sort index by cycleSort: false for the recent order, true for the
     * price and expiry orders, and sent as the last field of both list requests.
     */
    private boolean sortAscending = false;
    /**
     * Opened and closed by the category button; the draw code renders the list and the click
     * handler tests it first, and changeTab closes it.
     */
    private boolean categoryDropdownOpen = false;

    // Inbox options
    private Button btnClaimInbox;
    /**
     * Enabled by the draw method only while at least one inbox message is unclaimed.
     */
    private Button btnClaimAllInbox;

    // Overlay Setups
    private int activeOverlay = 0; // 0: None, 1: Listing Setup, 2: Confirm Listing, 3: Confirm Purchase, 4: Buy Order Setup, 5: Confirm Buy Order, 6: Action Choice, 7: Fulfill Buy Order, 8: Auction Setup, 9: Confirm Auction, 10: Place Bid
    /**
     * Browse-tab selection; receiveBrowseListings swaps it for the object with the same id in each
     * new list, or clears it, so the highlight's indexOf lookup keeps finding it.
     */
    private AHDatabaseManager.Listing selectedListing;
    /**
     * Inbox selection; only unclaimed rows can become selected, and a refresh that reports it
     * claimed or missing clears it.
     */
    private AHDatabaseManager.InboxMessage selectedInboxMessage;
    /**
     * Slot the setup, confirm and fulfil overlays act on; set by the right-click choice modal, the
     * setup openers and openConfirmFulfillOverlay, and left in place by cancelOverlay.
     */
    private Slot selectedListingSlot;
    
    /**
     * Shared by the listing setup (1), auction setup (8) and place-bid (10) overlays; each opener
     * rewrites its text, so a value typed in one flow never carries into another.
     */
    private EditBox priceInput;
    private Button btnDurationCycle;
    private Button btnAnonymousToggle;
    /**
     * Cycled by cycleListingDuration through 1, 4, 6, 12, 24, 72 and 168; reset to 24 when a
     * listing or auction setup opens, and multiplied by listingFeePerHour for the fee shown on the
     * confirm overlays.
     */
    private int listingDurationHours = 24;
    /**
     * Reset to false by both setup openers and toggled by the anonymous button; sent with listings
     * and auctions.
     */
    private boolean listAnonymously = false;
    private EditBox buyOrderItemField;
    /**
     * Quantity typed in buy-order setup; its limit of 4 characters and the digits-only character
     * filter keep it between 0 and 9999.
     */
    private EditBox buyOrderQtyField;
    /**
     * Price each for buy-order setup; 9 digits at most, so it always fits the long parse in
     * openConfirmBuyOrderOverlay.
     */
    private EditBox buyOrderPriceField;
    /**
     * Quantity field shared by the confirm-purchase (3) and fulfil (7) overlays; each opener
     * prefills it with the largest amount allowed.
     */
    private EditBox purchaseQtyField;

    // Cached lists from server response
    private List<AHDatabaseManager.Listing> browseListings = new ArrayList<>();
    private List<AHDatabaseManager.Listing> myListings = new ArrayList<>();
    private List<AHDatabaseManager.BuyOrder> myBuyOrders = new ArrayList<>();
    private List<AHDatabaseManager.InboxMessage> inboxMessages = new ArrayList<>();
    /**
     * Preformatted lines, one per server order, split on " | " both when drawn and when their
     * cancel button is clicked, so the two places rely on the same field layout.
     */
    private List<String> serverOrders = new ArrayList<>();

    // Auctions variables
    private List<AHDatabaseManager.AuctionListing> activeAuctionsList = new ArrayList<>();
    /**
     * Auctions started by this player, shown on the my-listings tab after listings and buy orders.
     */
    private List<AHDatabaseManager.AuctionListing> myAuctions = new ArrayList<>();
    /**
     * Auctions this player has bid on, shown last on the my-listings tab; their rows carry no
     * cancel action.
     */
    private List<AHDatabaseManager.AuctionListing> myBids = new ArrayList<>();
    /**
     * Auctions-tab selection; a refresh points it at the new object with the same id or clears it,
     * and the place-bid button depends on it.
     */
    private AHDatabaseManager.AuctionListing selectedAuction;

    // Auto-refill toggle for market listings
    private boolean autoRefill = false;

    /**
     * Fixes the layout from the menu size: with 9 columns and 6 rows the screen is 178 + 240 = 418
     * pixels wide and 116 + 108 = 224 tall, and those values are later used to centre every
     * overlay.
     */
    public AuctionHouseScreen(AuctionHouseMenu menu, Inventory playerInventory, Component title) {
        super(menu, playerInventory, title);
        this.playerInventory = playerInventory;
        this.warehouseWidth = 16 + (menu.columns * 18);
        this.maxVisibleTabs = Math.max(3, (menu.columns * 18) / 38);
        this.f_97726_ = warehouseWidth + 240; // extra width for Auction House panel!
        this.f_97727_ = 116 + (menu.rows * 18);

        // Fill default categories
        categories.add("All");
        // These seven names are the ones later drawn from translation keys; any other category
        // name from the server is shown as literal text.
        categories.add("Weapons");
        categories.add("Armor");
        categories.add("Tools");
        categories.add("Resources");
        categories.add("Blocks");
        categories.add("Uncategorized");
    }

    @Override
    protected void m_7856_() {
        // Runs after the superclass set-up, so f_97735_ and f_97736_ already hold the panel
        // origin; every widget below is anchored at ahX, the auction panel's left edge, and the
        // init ends by requesting fresh data.
        super.m_7856_();
        int ahX = f_97735_ + warehouseWidth;

        // Search field
        this.searchField = new EditBox(f_96547_, ahX + 8, f_97736_ + 18, 100, 12, Component.m_237115_("welrolin.gui.search_placeholder"));
        this.searchField.m_94199_(32);
        this.searchField.m_94182_(true);
        this.searchField.m_94144_("");
        this.searchField.m_94202_(0xFFFFFF);
        // The search field and the four buttons go through m_142416_, while the overlay fields
        // further down use m_7787_ and are drawn only by renderOverlays, which also moves them
        // each frame.
        this.m_142416_(searchField);

        // Category dropdown button
        this.btnCategoryFilter = Button.m_253074_(Component.m_237115_("welrolin.gui.category_filter_all"), btn -> {
            toggleCategoryDropdown();
        }).m_252987_(ahX + 112, f_97736_ + 18, 60, 12).m_253136_();
        this.m_142416_(btnCategoryFilter);

        // Sort cycle button
        this.btnSortCycle = Button.m_253074_(Component.m_237115_("welrolin.gui.sort_recent"), btn -> {
            cycleSort();
        }).m_252987_(ahX + 176, f_97736_ + 18, 56, 12).m_253136_();
        this.m_142416_(btnSortCycle);

        // Buy Now / Place Bid / Claim
        this.btnBuyNow = Button.m_253074_(Component.m_237115_("welrolin.gui.buy_now"), btn -> {
            openConfirmPurchaseOverlay();
        }).m_252987_(ahX + 60, f_97736_ + f_97727_ - 22, 120, 14).m_253136_();
        btnBuyNow.f_93623_ = false;
        this.m_142416_(btnBuyNow);

        // Placed over the same rectangle as Buy Now; its enabled state is recomputed every frame
        // while the auctions tab is shown.
        this.btnPlaceBid = Button.m_253074_(Component.m_237115_("welrolin.gui.place_bid"), btn -> {
            openPlaceBidOverlay();
        }).m_252987_(ahX + 60, f_97736_ + f_97727_ - 22, 120, 14).m_253136_();
        btnPlaceBid.f_93623_ = false;
        this.m_142416_(btnPlaceBid);

        // Stays disabled until a click on an unclaimed inbox row selects a message.
        this.btnClaimInbox = Button.m_253074_(Component.m_237115_("welrolin.gui.claim_selection"), btn -> {
            claimInboxMessage();
        }).m_252987_(ahX + 15, f_97736_ + f_97727_ - 22, 100, 14).m_253136_();
        btnClaimInbox.f_93623_ = false;
        this.m_142416_(btnClaimInbox);

        this.btnClaimAllInbox = Button.m_253074_(Component.m_237115_("welrolin.gui.claim_all"), btn -> {
            claimAllInbox();
        }).m_252987_(ahX + 125, f_97736_ + f_97727_ - 22, 100, 14).m_253136_();
        btnClaimAllInbox.f_93623_ = false;
        this.m_142416_(btnClaimAllInbox);

        // Setup Overlay fields
        this.priceInput = new EditBox(this.f_96547_, 0, 0, 80, 12, Component.m_237115_("welrolin.gui.price_each_placeholder"));
        this.priceInput.m_94199_(9);
        this.priceInput.m_94182_(true);
        this.priceInput.m_94144_("");
        this.priceInput.m_94194_(false);
        this.m_7787_(priceInput);

        this.buyOrderItemField = new EditBox(this.f_96547_, 0, 0, 120, 12, Component.m_237115_("welrolin.gui.item_id_placeholder"));
        this.buyOrderItemField.m_94199_(64);
        this.buyOrderItemField.m_94182_(true);
        this.buyOrderItemField.m_94144_("");
        this.buyOrderItemField.m_94194_(false);
        this.m_7787_(buyOrderItemField);

        this.buyOrderQtyField = new EditBox(this.f_96547_, 0, 0, 40, 12, Component.m_237115_("welrolin.gui.qty_placeholder"));
        this.buyOrderQtyField.m_94199_(4);
        this.buyOrderQtyField.m_94182_(true);
        this.buyOrderQtyField.m_94144_("1");
        this.buyOrderQtyField.m_94194_(false);
        this.m_7787_(buyOrderQtyField);

        this.buyOrderPriceField = new EditBox(this.f_96547_, 0, 0, 60, 12, Component.m_237115_("welrolin.gui.price_placeholder"));
        this.buyOrderPriceField.m_94199_(9);
        this.buyOrderPriceField.m_94182_(true);
        this.buyOrderPriceField.m_94144_("");
        this.buyOrderPriceField.m_94194_(false);
        this.m_7787_(buyOrderPriceField);

        this.purchaseQtyField = new EditBox(this.f_96547_, 0, 0, 40, 12, Component.m_237115_("welrolin.gui.qty_placeholder"));
        this.purchaseQtyField.m_94199_(4);
        this.purchaseQtyField.m_94182_(true);
        this.purchaseQtyField.m_94144_("1");
        this.purchaseQtyField.m_94194_(false);
        this.m_7787_(purchaseQtyField);

        // Request initial server data
        requestDataSync();
    }

    /**
     * A resize runs init again, which makes new overlay fields; what the open overlay holds in
     * them, and which of them it shows, carries over.
     */
    @Override
    public void m_6574_(Minecraft minecraft, int width, int height) {
        // The superclass call rebuilds the screen and replaces these five fields with new objects;
        // the old ones are captured first and the two arrays use the same order, so entry i pairs
        // each old field with its replacement.
        EditBox[] before = {priceInput, buyOrderItemField, buyOrderQtyField, buyOrderPriceField, purchaseQtyField};
        super.m_6574_(minecraft, width, height);
        EditBox[] after = {priceInput, buyOrderItemField, buyOrderQtyField, buyOrderPriceField, purchaseQtyField};
        for (int i = 0; i < before.length; i++) {
            after[i].m_94144_(before[i].m_94155_());
            after[i].m_94194_(before[i].m_94213_());
        }
    }

    /**
     * Sends up to five requests at once and waits for none; replies come back through the receive
     * methods, which replace the cached lists. It runs on init, tab change, sort change, category
     * pick and every search keystroke.
     */
    private void requestDataSync() {
        // Request active browse listings
        FriendlyByteBuf buf = new FriendlyByteBuf(Unpooled.buffer());
        // The guard sends an empty query if this runs before the search field exists.
        buf.m_130070_(searchField != null ? searchField.m_94155_() : "");
        buf.m_130070_(categories.get(activeCategoryIndex));
        // Sort index 0 maps to start_time, 1 to price and 2 to time; any other value also falls
        // back to start_time.
        String sortBy = "start_time";
        if (activeSortIndex == 1) sortBy = "price";
        if (activeSortIndex == 2) sortBy = "time";
        buf.m_130070_(sortBy);
        buf.writeBoolean(sortAscending);
        NetworkManager.sendToServer(AHPackets.REQUEST_BROWSE, buf);

        // Request auctions list
        FriendlyByteBuf auctionBuf = new FriendlyByteBuf(Unpooled.buffer());
        auctionBuf.m_130070_(searchField != null ? searchField.m_94155_() : "");
        auctionBuf.m_130070_(categories.get(activeCategoryIndex));
        auctionBuf.m_130070_(sortBy);
        auctionBuf.writeBoolean(sortAscending);
        NetworkManager.sendToServer(AHPackets.REQUEST_AUCTIONS, auctionBuf);

        // Request my transactions
        NetworkManager.sendToServer(AHPackets.REQUEST_MY_LISTINGS, new FriendlyByteBuf(Unpooled.buffer()));

        // Request Inbox messages
        NetworkManager.sendToServer(AHPackets.REQUEST_INBOX, new FriendlyByteBuf(Unpooled.buffer()));

        // The server economy's view also lists the server orders
        if (isServerView()) NetworkManager.sendToServer(AHPackets.ADMIN_REQUEST_SERVER_ORDERS, new FriendlyByteBuf(Unpooled.buffer()));
    }

    /** True when this screen shows the server economy rather than the player's own auction house. */
    private boolean isServerView() {
        // The menu's targetUuid decides the mode; when it equals the server-economy id, listings
        // and buy orders become server orders and the my-listings tab shows server orders.
        return AuctionHouseMenu.SERVER_ECONOMY_UUID.equals(f_97732_.targetUuid);
    }

    /**
     * Replaces the browse cache with the list as given, without copying it.
     */
    public void receiveBrowseListings(List<AHDatabaseManager.Listing> listings) {
        this.browseListings = listings;
        // Deselect if listing isn't present
        if (selectedListing != null) {
            boolean exists = false;
            for (AHDatabaseManager.Listing l : listings) {
                // Ids are compared with equals, so a listing re-sent with new quantities still
                // counts as the same selection.
                if (l.id.equals(selectedListing.id)) {
                    // Swapping in the fresh object keeps sold counts current and lets the
                    // highlight code find it with indexOf in the new list.
                    selectedListing = l;
                    exists = true;
                    break;
                }
            }
            if (!exists) {
                selectedListing = null;
                // A vanished selection also disables Buy Now at once, although the draw method
                // recomputes that state each frame anyway.
                btnBuyNow.f_93623_ = false;
            }
        }
    }

    /**
     * Stores all four lists as given; there is no selection to reconcile because the my-listings
     * tab acts on row positions counted at click time.
     */
    public void receiveMyListings(List<AHDatabaseManager.Listing> listings, List<AHDatabaseManager.BuyOrder> buyOrders,
                                  List<AHDatabaseManager.AuctionListing> playerAuctions, List<AHDatabaseManager.AuctionListing> playerBids) {
        this.myListings = listings;
        this.myBuyOrders = buyOrders;
        this.myAuctions = playerAuctions;
        this.myBids = playerBids;
    }

    /**
     * Same reconciliation as browse listings, keyed on the auction id; the place-bid button is not
     * touched here because the draw method sets it each frame.
     */
    public void receiveAuctionListings(List<AHDatabaseManager.AuctionListing> auctions) {
        this.activeAuctionsList = auctions;
        if (selectedAuction != null) {
            boolean exists = false;
            for (AHDatabaseManager.AuctionListing a : auctions) {
                if (a.id.equals(selectedAuction.id)) {
                    selectedAuction = a;
                    exists = true;
                    break;
                }
            }
            if (!exists) {
                selectedAuction = null;
            }
        }
    }

    /**
     * Replaces the inbox cache and reconciles the selected message by its numeric id.
     */
    public void receiveInboxMessages(List<AHDatabaseManager.InboxMessage> messages) {
        this.inboxMessages = messages;
        if (selectedInboxMessage != null) {
            boolean exists = false;
            for (AHDatabaseManager.InboxMessage m : messages) {
                if (m.id == selectedInboxMessage.id) {
                    selectedInboxMessage = m;
                    exists = true;
                    break;
                }
            }
            // The check runs after the swap, so isClaimed reflects the newest copy: a message
            // claimed on the server clears the selection and disables the claim button.
            if (!exists || selectedInboxMessage.isClaimed) {
                selectedInboxMessage = null;
                btnClaimInbox.f_93623_ = false;
            }
        }
    }

    /**
     * Stored as given; the lines are parsed only when drawn or clicked.
     */
    public void receiveServerOrders(List<String> orders) {
        this.serverOrders = orders;
    }

    private void toggleCategoryDropdown() {
        this.categoryDropdownOpen = !this.categoryDropdownOpen;
    }

    /**
     * Rebuilds the filter list while keeping the current choice by name. For example, with Gems
     * selected and a new server list lacking Gems, the index falls back to 0 (All); with Gems
     * still present, it moves to Gems' new position.
     */
    public void updateCategories(List<String> dbCategories) {
        // An out-of-range index is treated as a selection of All.
        String currentSelection = activeCategoryIndex >= 0 && activeCategoryIndex < categories.size() ? categories.get(activeCategoryIndex) : "All";
        categories.clear();
        categories.add("All");
        categories.add("Weapons");
        categories.add("Armor");
        categories.add("Tools");
        categories.add("Resources");
        categories.add("Blocks");
        // Server categories are appended after the six fixed names, skipping duplicates, so a
        // server list that repeats Weapons adds nothing.
        for (String cat : dbCategories) {
            if (!categories.contains(cat)) {
                categories.add(cat);
            }
        }
        // Uncategorized is appended last unless the server list already supplied it, in which case
        // it keeps the server's position.
        if (!categories.contains("Uncategorized")) {
            categories.add("Uncategorized");
        }
        int newIndex = categories.indexOf(currentSelection);
        if (newIndex != -1) {
            activeCategoryIndex = newIndex;
        } else {
            activeCategoryIndex = 0;
        }
        // Update button text
        String catName = categories.get(activeCategoryIndex);
        // Fixed names become translation keys by lower-casing, so Weapons looks up
        // welrolin.category.weapons; other names are shown literally.
        Component displayName = (catName.equals("All") || catName.equals("Weapons") || catName.equals("Armor") || catName.equals("Tools") || catName.equals("Resources") || catName.equals("Blocks") || catName.equals("Uncategorized")) 
                ? Component.m_237115_("welrolin.category." + catName.toLowerCase()) 
                : Component.m_237113_(catName);
        // Only the button label changes here; no new data request is sent.
        btnCategoryFilter.m_93666_(Component.m_237110_("welrolin.gui.category_filter", displayName));
    }

    /**
     * Steps the sort 0 to 1 to 2 and back to 0; at index 2 the modulo wraps (2 + 1) % 3 to 0,
     * which restores the recent order descending.
     */
    private void cycleSort() {
        activeSortIndex = (activeSortIndex + 1) % 3;
        if (activeSortIndex == 0) {
            btnSortCycle.m_93666_(Component.m_237115_("welrolin.gui.sort_recent"));
            sortAscending = false;
        } else if (activeSortIndex == 1) {
            btnSortCycle.m_93666_(Component.m_237115_("welrolin.gui.sort_price"));
            sortAscending = true;
        } else {
            btnSortCycle.m_93666_(Component.m_237115_("welrolin.gui.sort_expiry"));
            sortAscending = true;
        }
        // The new sort takes effect only through this request; the cached lists stay in their old
        // order until the replies arrive.
        requestDataSync();
    }

    /**
     * Plays a UI click through the client sound manager; called on tab changes, warehouse tab
     * scrolling, card picks and inbox picks.
     */
    private void playClickSound() {
        Minecraft.m_91087_().m_91106_().m_120367_(
            SimpleSoundInstance.m_263171_(SoundEvents.f_12490_, 1.0F)
        );
    }

    /**
     * Switching tabs closes any overlay and the category list, drops all three selections and asks
     * the server for fresh data; browseScrollIndex is kept and is clamped by the next draw of the
     * new list.
     */
    private void changeTab(int tabIndex) {
        this.currentTab = tabIndex;
        this.activeOverlay = 0;
        this.categoryDropdownOpen = false;
        this.priceInput.m_94194_(false);
        this.buyOrderItemField.m_94194_(false);
        this.buyOrderQtyField.m_94194_(false);
        this.buyOrderPriceField.m_94194_(false);
        this.purchaseQtyField.m_94194_(false);
        this.selectedListing = null;
        this.selectedInboxMessage = null;
        this.selectedAuction = null;
        playClickSound();
        requestDataSync();
    }

    /**
     * An empty slot leaves everything unchanged, so the choice modal stays open; otherwise the
     * price, anonymity, duration and currency are reset, while autoRefill keeps its last value.
     */
    private void openListingSetupOverlay(Slot slot) {
        if (slot.m_7993_().m_41619_()) return;
        selectedListingSlot = slot;
        activeOverlay = 1;
        priceInput.m_94144_("");
        priceInput.m_94194_(true);
        listAnonymously = false;
        listingDurationHours = 24;
        // get(0) always has an entry because getCurrencyTypes falls back to "c" when both sources
        // are empty.
        selectedCurrency = getCurrencyTypes().get(0);
        currencyDropdownOpen = false;
    }

    /**
     * Moves from setup (1) to confirm (2) only when the price parses as a positive long and, when
     * an average price is known, lies within half to one and a half times that average; any
     * failure keeps the setup open.
     */
    private void openConfirmListingOverlay() {
        long price;
        try {
            // An empty field, or one too long for a long, throws here and the method returns
            // without changing the overlay.
            price = Long.parseLong(priceInput.m_94155_());
        } catch (NumberFormatException e) {
            return;
        }
        if (price <= 0) return;
        
        ItemStack stack = selectedListingSlot.m_7993_();
        String itemId = BuiltInRegistries.f_257033_.m_7981_(stack.m_41720_()).toString();
        // The average is looked up by registry id and the chosen currency, so switching currency
        // can change or remove the allowed range.
        double avgPrice = ClientAveragePriceCache.getAveragePrice(itemId, selectedCurrency);
        
        if (avgPrice > 0.0) {
            // Example: an average of 10.4 gives a minimum of floor(5.2) = 5 and a maximum of
            // ceil(15.6) = 16; an average of 1.0 gives floor(0.5) = 0, raised to 1 by the max, and
            // ceil(1.5) = 2.
            long minPrice = Math.max(1, (long) Math.floor(avgPrice * 0.5));
            long maxPrice = (long) Math.ceil(avgPrice * 1.5);
            
            if (price < minPrice || price > maxPrice) {
                // The player can be null, so the range message is sent only when a local player
                // exists; the return below happens either way.
                if (Minecraft.m_91087_().f_91074_ != null) {
                    Minecraft.m_91087_().f_91074_.m_213846_(
                        Component.m_237113_("§cPrice must be between " + minPrice + " and " + maxPrice + " (" + selectedCurrency + ") for +/- 50% of the average going price (" + String.format("%.1f", avgPrice) + ").")
                    );
                }
                return;
            }
        }
        
        // Priced listings reach overlay 2 only through this line, which is why confirmListing can
        // parse the price without a try block.
        priceInput.m_94194_(false);
        activeOverlay = 2;
    }

    /**
     * The Buy Now button routes here; on a buy-order listing it opens the fulfil flow instead of
     * the purchase confirmation.
     */
    private void openConfirmPurchaseOverlay() {
        if (selectedListing == null) return;
        if (selectedListing.isBuyOrder) {
            // Wanted mode
            openConfirmFulfillOverlay();
        } else {
            activeOverlay = 3;
            // Prefills the remaining amount: a listing of 10 with 3 sold offers 7.
            int maxQty = selectedListing.quantity - selectedListing.soldQuantity;
            purchaseQtyField.m_94144_(String.valueOf(maxQty));
            purchaseQtyField.m_94194_(true);
        }
    }

    /**
     * Opens buy-order setup for the item in the clicked slot, with quantity 1, an empty price and
     * the first currency.
     */
    private void openBuyOrderSetupOverlay(Slot slot) {
        if (slot.m_7993_().m_41619_()) return;
        selectedListingSlot = slot;
        activeOverlay = 4;
        buyOrderQtyField.m_94144_("1");
        buyOrderQtyField.m_94194_(true);
        buyOrderPriceField.m_94144_("");
        buyOrderPriceField.m_94194_(true);
        selectedCurrency = getCurrencyTypes().get(0);
        currencyDropdownOpen = false;
    }

    /**
     * Moves from setup (4) to confirm (5) only when both fields parse and both are positive; the
     * quantity field's 4-digit limit keeps the int parse within range.
     */
    private void openConfirmBuyOrderOverlay() {
        int qty;
        long price;
        try {
            qty = Integer.parseInt(buyOrderQtyField.m_94155_());
            price = Long.parseLong(buyOrderPriceField.m_94155_());
        } catch (NumberFormatException e) {
            return;
        }
        if (qty <= 0 || price <= 0) return;
        buyOrderQtyField.m_94194_(false);
        buyOrderPriceField.m_94194_(false);
        activeOverlay = 5;
    }

    /**
     * Looks for a stack of the wanted item the player can give; without one it shows a chat
     * message and leaves the overlay closed.
     */
    private void openConfirmFulfillOverlay() {
        if (selectedListing == null) return;
        Slot matchSlot = findMatchingItemSlot(selectedListing.getItemStack());
        if (matchSlot == null) {
            Minecraft.m_91087_().f_91074_.m_213846_(Component.m_237115_("welrolin.message.no_item_to_sell"));
            return;
        }
        selectedListingSlot = matchSlot;
        activeOverlay = 7;
        // Server orders are capped only by the stack size; player orders also by what is still
        // wanted, so a stack of 64 against an order for 20 with 5 filled offers 15.
        int maxAvailable = selectedListing.isServerOrder ? matchSlot.m_7993_().m_41613_() : Math.min(matchSlot.m_7993_().m_41613_(), selectedListing.quantity - selectedListing.soldQuantity);
        purchaseQtyField.m_94144_(String.valueOf(maxAvailable));
        purchaseQtyField.m_94194_(true);
    }

    /**
     * Returns the first usable slot holding the target item, searching unlocked warehouse slots of
     * the active tab first and the player's inventory second, or null when neither has one.
     */
    private Slot findMatchingItemSlot(ItemStack target) {
        // Try unlocked warehouse slots first
        for (Slot slot : f_97732_.f_38839_) {
            // Slot indexes below totalWarehouseSlots belong to the warehouse; the lock key has the
            // form activeTab:index, matching the keys in clientLockedSlots.
            if (slot.f_40219_ < f_97732_.totalWarehouseSlots) {
                ItemStack stack = slot.m_7993_();
                // ItemStack.m_150942_ compares each non-empty stack against the target.
                if (!stack.m_41619_() && ItemStack.m_150942_(stack, target)) {
                    String key = f_97732_.activeTab + ":" + slot.f_40219_;
                    if (!f_97732_.clientLockedSlots.containsKey(key)) {
                        return slot;
                    }
                }
            }
        }
        // Try inventory slots
        for (Slot slot : f_97732_.f_38839_) {
            // The 36 indexes right after the warehouse slots are searched as the player's
            // inventory; locks are not checked there because lock keys only cover warehouse
            // indexes.
            if (slot.f_40219_ >= f_97732_.totalWarehouseSlots && slot.f_40219_ < f_97732_.totalWarehouseSlots + 36) {
                ItemStack stack = slot.m_7993_();
                if (!stack.m_41619_() && ItemStack.m_150942_(stack, target)) {
                    return slot;
                }
            }
        }
        return null;
    }

    /**
     * Prefers the currency groups with a known balance, then the configured groups, then the
     * single name "c", so the result is never empty and index 0 always exists.
     */
    private List<String> getCurrencyTypes() {
        List<String> list = new ArrayList<>(ClientCurrencyCache.getBalances().keySet());
        if (list.isEmpty()) {
            list.addAll(ModConfig.get().currencyGroups.keySet());
        }
        if (list.isEmpty()) {
            list.add("c");
        }
        return list;
    }

    /**
     * Same reset as the listing setup, but opens overlay 8 and leaves autoRefill untouched because
     * auctions do not send it.
     */
    private void openAuctionSetupOverlay(Slot slot) {
        if (slot.m_7993_().m_41619_()) return;
        selectedListingSlot = slot;
        activeOverlay = 8;
        priceInput.m_94144_("");
        priceInput.m_94194_(true);
        listAnonymously = false;
        listingDurationHours = 24;
        selectedCurrency = getCurrencyTypes().get(0);
        currencyDropdownOpen = false;
    }

    /**
     * Moves from auction setup (8) to confirm (9) under the same checks as a fixed-price listing:
     * a positive price, within half to one and a half times the known average for that currency.
     */
    private void openConfirmAuctionOverlay() {
        long price;
        try {
            price = Long.parseLong(priceInput.m_94155_());
        } catch (NumberFormatException e) {
            return;
        }
        if (price <= 0) return;
        
        ItemStack stack = selectedListingSlot.m_7993_();
        String itemId = BuiltInRegistries.f_257033_.m_7981_(stack.m_41720_()).toString();
        double avgPrice = ClientAveragePriceCache.getAveragePrice(itemId, selectedCurrency);
        
        if (avgPrice > 0.0) {
            // The start price range uses the same formula as listings: an average of 40 allows 20
            // to 60.
            long minPrice = Math.max(1, (long) Math.floor(avgPrice * 0.5));
            long maxPrice = (long) Math.ceil(avgPrice * 1.5);
            
            if (price < minPrice || price > maxPrice) {
                if (Minecraft.m_91087_().f_91074_ != null) {
                    Minecraft.m_91087_().f_91074_.m_213846_(
                        Component.m_237113_("§cPrice must be between " + minPrice + " and " + maxPrice + " (" + selectedCurrency + ") for +/- 50% of the average going price (" + String.format("%.1f", avgPrice) + ").")
                    );
                }
                return;
            }
        }
        
        priceInput.m_94194_(false);
        // Overlay 9 is reachable only here, after a successful parse, so confirmAuction can read
        // the price directly.
        activeOverlay = 9;
    }

    /**
     * Prefills the lowest bid the overlay will display: with a current bid of 100 and a configured
     * increment of 5 the field shows 105; with no bid yet it shows the start price.
     */
    private void openPlaceBidOverlay() {
        if (selectedAuction == null) return;
        activeOverlay = 10;
        long minBid = selectedAuction.currentBid > 0 ? selectedAuction.currentBid + ModConfig.get().minBidIncrement : selectedAuction.startPrice;
        priceInput.m_94144_(String.valueOf(minBid));
        priceInput.m_94194_(true);
    }

    /**
     * Closes every overlay and the currency list; selections and selectedListingSlot are left as
     * they were, so the next opener decides what to reset.
     */
    private void cancelOverlay() {
        activeOverlay = 0;
        priceInput.m_94194_(false);
        buyOrderItemField.m_94194_(false);
        buyOrderQtyField.m_94194_(false);
        buyOrderPriceField.m_94194_(false);
        purchaseQtyField.m_94194_(false);
        currencyDropdownOpen = false;
    }

    /**
     * The price text was checked before overlay 2 opened, and no key or character reaches
     * priceInput while overlay 2 is shown, so this parse sees the same digits.
     */
    private void confirmListing() {
        if (selectedListingSlot == null) return;
        long price = Long.parseLong(priceInput.m_94155_());
        // In the server economy's view the listing becomes a SELL server order, and none of the
        // fields below are sent.
        if (isServerView()) {
            createServerOrder("SELL", price);
            return;
        }

        // Fields are written in a fixed order (tab, slot, price, currency, hours, anonymous,
        // player-slot flag, auto-refill), and the receiver must read them back in the same order.
        FriendlyByteBuf buf = new FriendlyByteBuf(Unpooled.buffer());
        buf.writeInt(f_97732_.activeTab);
        // m_150661_ is the slot value the server receives; f_40219_ is used only for the screen's
        // own range checks, like the flag two lines below.
        buf.writeInt(selectedListingSlot.m_150661_());
        buf.writeLong(price);
        buf.m_130070_(selectedCurrency);
        buf.writeInt(listingDurationHours); // HOURS
        buf.writeBoolean(listAnonymously);
        // True when the slot index falls past the warehouse range, marking the item as coming from
        // the player's inventory.
        buf.writeBoolean(selectedListingSlot.f_40219_ >= f_97732_.totalWarehouseSlots); // is player slot
        buf.writeBoolean(autoRefill);

        NetworkManager.sendToServer(AHPackets.CREATE_LISTING, buf);
        cancelOverlay();
    }

    /**
     * Same packet layout as a listing minus the auto-refill flag; there is no server-view branch
     * because the choice modal offers no auction in that view.
     */
    private void confirmAuction() {
        if (selectedListingSlot == null) return;
        long price = Long.parseLong(priceInput.m_94155_());

        FriendlyByteBuf buf = new FriendlyByteBuf(Unpooled.buffer());
        buf.writeInt(f_97732_.activeTab);
        buf.writeInt(selectedListingSlot.m_150661_());
        buf.writeLong(price);
        buf.m_130070_(selectedCurrency);
        buf.writeInt(listingDurationHours);
        buf.writeBoolean(listAnonymously);
        buf.writeBoolean(selectedListingSlot.f_40219_ >= f_97732_.totalWarehouseSlots);

        NetworkManager.sendToServer(AHPackets.CREATE_AUCTION, buf);
        cancelOverlay();
    }

    /**
     * Sends the typed amount as it is; the minimum shown in the overlay is not checked here, and
     * text that does not parse leaves the overlay open.
     */
    private void confirmPlaceBid() {
        if (selectedAuction == null) return;
        long bidAmount;
        try {
            bidAmount = Long.parseLong(priceInput.m_94155_());
        } catch (NumberFormatException e) {
            return;
        }

        FriendlyByteBuf buf = new FriendlyByteBuf(Unpooled.buffer());
        buf.m_130070_(selectedAuction.id);
        buf.writeLong(bidAmount);
        NetworkManager.sendToServer(AHPackets.PLACE_BID, buf);
        cancelOverlay();
    }

    /**
     * Sends an empty request; the inbox list updates only when the next inbox reply arrives.
     */
    private void claimAllInbox() {
        NetworkManager.sendToServer(AHPackets.CLAIM_ALL_INBOX, new FriendlyByteBuf(Unpooled.buffer()));
    }

    /**
     * Only called for auctions with no bid and time left, checked at the click site.
     */
    private void cancelAuction(String auctionId) {
        FriendlyByteBuf buf = new FriendlyByteBuf(Unpooled.buffer());
        buf.m_130070_(auctionId);
        NetworkManager.sendToServer(AHPackets.CANCEL_AUCTION, buf);
    }

    /**
     * Clamps the quantity to between 1 and the remaining amount, in that order: "abc" becomes 1,
     * 50 against 7 remaining becomes 7, and 0 remaining still ends at 1 because the lower bound is
     * applied last.
     */
    private void confirmPurchase() {
        if (selectedListing == null) return;
        
        int qtyToBuy = 1;
        try {
            qtyToBuy = Integer.parseInt(purchaseQtyField.m_94155_());
        } catch (NumberFormatException e) {
            qtyToBuy = 1;
        }
        int maxAvailable = selectedListing.quantity - selectedListing.soldQuantity;
        if (qtyToBuy > maxAvailable) qtyToBuy = maxAvailable;
        if (qtyToBuy < 1) qtyToBuy = 1;

        // The purchase goes out as a CREATE_BUY_ORDER packet carrying the listing's item id, the
        // quantity, the listing's own price each and its currency group.
        String registryId = BuiltInRegistries.f_257033_.m_7981_(selectedListing.getItemStack().m_41720_()).toString();
        FriendlyByteBuf buyBuf = new FriendlyByteBuf(Unpooled.buffer());
        buyBuf.m_130070_(registryId);
        buyBuf.writeInt(qtyToBuy);
        buyBuf.writeLong(selectedListing.priceEach);
        buyBuf.m_130070_(selectedListing.currencyGroup);
        NetworkManager.sendToServer(AHPackets.CREATE_BUY_ORDER, buyBuf);
        
        cancelOverlay();
    }

    /**
     * Both fields were checked before overlay 5 opened and are hidden and unreachable for typing
     * while it shows, so the unguarded parses see validated digits.
     */
    private void confirmBuyOrder() {
        if (selectedListingSlot == null) return;
        String itemId = BuiltInRegistries.f_257033_.m_7981_(selectedListingSlot.m_7993_().m_41720_()).toString();
        int qty = Integer.parseInt(buyOrderQtyField.m_94155_());
        long price = Long.parseLong(buyOrderPriceField.m_94155_());
        // In the server economy's view only the price and currency go out, as a BUY server order;
        // the quantity is not sent.
        if (isServerView()) {
            createServerOrder("BUY", price);
            return;
        }

        FriendlyByteBuf buf = new FriendlyByteBuf(Unpooled.buffer());
        buf.m_130070_(itemId);
        buf.writeInt(qty);
        buf.writeLong(price);
        buf.m_130070_(selectedCurrency);
        NetworkManager.sendToServer(AHPackets.CREATE_BUY_ORDER, buf);
        cancelOverlay();
    }

    /** In the server economy's view a listing or buy order becomes a server order for the item. */
    private void createServerOrder(String type, long price) {
        FriendlyByteBuf buf = new FriendlyByteBuf(Unpooled.buffer());
        // The item comes from selectedListingSlot, so a server order always names the item the
        // player right-clicked.
        buf.m_130070_(BuiltInRegistries.f_257033_.m_7981_(selectedListingSlot.m_7993_().m_41720_()).toString());
        buf.m_130070_(type);
        buf.writeLong(price);
        buf.m_130070_(selectedCurrency);
        NetworkManager.sendToServer(AHPackets.ADMIN_CREATE_SERVER_ORDER, buf);
        cancelOverlay();
    }

    /**
     * Sends the order id, whether it is a server order, the source slot and the amount to give;
     * the packet layout must match the reader on the server.
     */
    private void confirmFulfillBuyOrder() {
        if (selectedListing == null || selectedListingSlot == null) return;
        
        int qtyToFulfill = 1;
        try {
            // Text that does not parse sends 1; values above the maximum were already rewritten in
            // the field by the overlay drawing each frame.
            qtyToFulfill = Integer.parseInt(purchaseQtyField.m_94155_());
        } catch (NumberFormatException e) {
            qtyToFulfill = 1;
        }

        FriendlyByteBuf buf = new FriendlyByteBuf(Unpooled.buffer());
        buf.m_130070_(selectedListing.id);
        buf.writeBoolean(selectedListing.isServerOrder);
        buf.writeInt(f_97732_.activeTab);
        buf.writeInt(selectedListingSlot.m_150661_());
        buf.writeBoolean(selectedListingSlot.f_40219_ >= f_97732_.totalWarehouseSlots);
        buf.writeInt(qtyToFulfill);
        NetworkManager.sendToServer(AHPackets.FULFILL_BUY_ORDER, buf);
        cancelOverlay();
    }

    private void cancelListing(String listingId) {
        FriendlyByteBuf buf = new FriendlyByteBuf(Unpooled.buffer());
        buf.m_130070_(listingId);
        NetworkManager.sendToServer(AHPackets.CANCEL_LISTING, buf);
    }

    private void cancelBuyOrder(String orderId) {
        FriendlyByteBuf buf = new FriendlyByteBuf(Unpooled.buffer());
        buf.m_130070_(orderId);
        NetworkManager.sendToServer(AHPackets.CANCEL_BUY_ORDER, buf);
    }

    /**
     * Sends only the message id; the claim button stays enabled until an inbox reply marks the
     * message claimed or removes it.
     */
    private void claimInboxMessage() {
        if (selectedInboxMessage == null) return;
        FriendlyByteBuf buf = new FriendlyByteBuf(Unpooled.buffer());
        buf.writeInt(selectedInboxMessage.id);
        NetworkManager.sendToServer(AHPackets.CLAIM_INBOX, buf);
    }

    /**
     * Draws in a fixed order: slots hidden during overlays, background and superclass contents,
     * selection highlights, tooltips, then widget visibility and overlays on top.
     */
    @Override
    public void m_88315_(@NotNull GuiGraphics guiGraphics, int mouseX, int mouseY, float partialTick) {
        if (activeOverlay != 0) {
            // Save slots to temp list and clear to prevent hovering or rendering covered slots
            tempSlots.addAll(f_97732_.f_38839_);
            f_97732_.f_38839_.clear();
        }

        this.m_280273_(guiGraphics);

        super.m_88315_(guiGraphics, mouseX, mouseY, partialTick);

        if (activeOverlay != 0) {
            // Restore slots
            f_97732_.f_38839_.addAll(tempSlots);
            tempSlots.clear();
        }

        // Render selection highlights
        int ahX = f_97735_ + warehouseWidth;
        // Example: selected listing at index 5 with scroll 1 gives visibleStart 2, so k = 3, row
        // 1, column 1, and the highlight lands at ahX + 118 and 74 pixels below the card area's
        // top.
        if (currentTab == 0 && selectedListing != null) {
            int idx = browseListings.indexOf(selectedListing);
            if (idx >= 0) {
                int visibleStart = browseScrollIndex * 2;
                int visibleEnd = visibleStart + 8;
                if (idx >= visibleStart && idx < visibleEnd) {
                    int k = idx - visibleStart;
                    int row = k / 2;
                    int col = k % 2;
                    int cardX = col == 0 ? ahX + 6 : ahX + 6 + 112;
                    int cardY = f_97736_ + 36 + row * 38;
                    guiGraphics.m_280509_(cardX, cardY, cardX + 108, cardY + 36, 0x30FFFFFF); // translucent highlight
                }
            }
        }
        if (currentTab == 1 && selectedAuction != null) {
            int idx = activeAuctionsList.indexOf(selectedAuction);
            if (idx >= 0) {
                int visibleStart = browseScrollIndex * 2;
                int visibleEnd = visibleStart + 8;
                if (idx >= visibleStart && idx < visibleEnd) {
                    int k = idx - visibleStart;
                    int row = k / 2;
                    int col = k % 2;
                    int cardX = col == 0 ? ahX + 6 : ahX + 6 + 112;
                    int cardY = f_97736_ + 36 + row * 38;
                    guiGraphics.m_280509_(cardX, cardY, cardX + 108, cardY + 36, 0x30FFFFFF); // translucent highlight
                }
            }
        }
        if (currentTab == 3 && selectedInboxMessage != null) {
            int idx = inboxMessages.indexOf(selectedInboxMessage);
            // Inbox rows are not scrollable, so only the first five messages can show a highlight.
            if (idx >= 0 && idx < 5) {
                int rowY = f_97736_ + 36 + idx * 30;
                guiGraphics.m_280509_(ahX + 6, rowY, ahX + 234, rowY + 28, 0x30FFFFFF);
            }
        }

        // Tooltips are drawn here rather than by the superclass, and they skip all hover checks
        // while an overlay is open.
        this.m_280072_(guiGraphics, mouseX, mouseY);

        // Show/hide buttons based on active tab
        searchField.m_94194_((currentTab == 0 || currentTab == 1) && activeOverlay == 0);
        btnCategoryFilter.f_93624_ = (currentTab == 0 || currentTab == 1) && activeOverlay == 0;
        btnSortCycle.f_93624_ = (currentTab == 0 || currentTab == 1) && activeOverlay == 0;
        
        btnBuyNow.f_93624_ = currentTab == 0 && activeOverlay == 0;
        btnPlaceBid.f_93624_ = currentTab == 1 && activeOverlay == 0;
        
        if (btnBuyNow.f_93624_) {
            if (selectedListing != null) {
                if (selectedListing.isBuyOrder) {
                    // On a buy-order listing the button becomes fulfil, and the slot search runs
                    // once per frame to decide whether it is enabled.
                    btnBuyNow.m_93666_(Component.m_237115_("welrolin.gui.fulfill_order"));
                    // Enable if player has item to fulfill
                    btnBuyNow.f_93623_ = findMatchingItemSlot(selectedListing.getItemStack()) != null;
                } else {
                    btnBuyNow.m_93666_(Component.m_237115_("welrolin.gui.buy_now"));
                    btnBuyNow.f_93623_ = true;
                }
            } else {
                btnBuyNow.m_93666_(Component.m_237115_("welrolin.gui.buy_now"));
                btnBuyNow.f_93623_ = false;
            }
        }
        if (btnPlaceBid.f_93624_) {
            // Bidding needs a selected auction with time left that the local player did not start;
            // the same rule is applied when a card is clicked.
            btnPlaceBid.f_93623_ = selectedAuction != null && selectedAuction.getSecondsRemaining() > 0 && !selectedAuction.sellerUuid.equals(Minecraft.m_91087_().f_91074_.m_20148_());
        }

        btnClaimInbox.f_93624_ = currentTab == 3 && activeOverlay == 0;
        btnClaimAllInbox.f_93624_ = currentTab == 3 && activeOverlay == 0;
        if (btnClaimAllInbox.f_93624_) {
            // Claim-all is enabled when any cached message is unclaimed, including ones beyond the
            // five rows shown.
            boolean hasUnclaimed = false;
            for (AHDatabaseManager.InboxMessage m : inboxMessages) {
                if (!m.isClaimed) {
                    hasUnclaimed = true;
                    break;
                }
            }
            btnClaimAllInbox.f_93623_ = hasUnclaimed;
        }
        
        // Render window overlays on top
        if (activeOverlay != 0 || categoryDropdownOpen) {
            // Overlays draw last so they cover the widgets; the category list can show without an
            // overlay.
            renderOverlays(guiGraphics, mouseX, mouseY, partialTick);
        }
    }

    /**
     * Draws the backgrounds: warehouse panel and slot frames, auction panel, both tab rows, lock
     * markers on the warehouse slots, the active tab's contents and the currency sidebar to the
     * left.
     */
    @Override
    protected void m_7286_(@NotNull GuiGraphics guiGraphics, float partialTick, int mouseX, int mouseY) {
        int x = f_97735_;
        int y = f_97736_;

        // 1. Draw Warehouse Panel
        drawMinecraftPanel(guiGraphics, x, y, warehouseWidth, f_97727_);

        // Render warehouse and inventory slot backgrounds
        for (Slot slot : f_97732_.f_38839_) {
            // Frames are drawn for the warehouse and the 36 inventory slots; slots past that range
            // get none.
            if (slot.f_40219_ < f_97732_.totalWarehouseSlots + 36) {
                // The frame sits one pixel up and left of the slot position so an 18-pixel frame
                // surrounds the 16-pixel item.
                int sx = x + slot.f_40220_ - 1;
                int sy = y + slot.f_40221_ - 1;
                drawMinecraftSlot(guiGraphics, sx, sy);
            }
        }

        // 2. Draw Auction House Panel
        drawMinecraftPanel(guiGraphics, x + warehouseWidth, y, 240, f_97727_);

        // Render tabs of the AuctionHouse panel
        renderRightTabs(guiGraphics);
        
        // Render left side warehouse tab header
        renderLeftWarehouseTabs(guiGraphics);

        // Render locked warehouse slots overlay
        for (Slot slot : f_97732_.f_38839_) {
            // Only warehouse slots of the active tab can be locked; the key joins the tab and slot
            // index as in findMatchingItemSlot.
            if (slot.f_40219_ < f_97732_.totalWarehouseSlots) {
                String key = f_97732_.activeTab + ":" + slot.f_40219_;
                if (f_97732_.clientLockedSlots.containsKey(key)) {
                    int sx = x + slot.f_40220_;
                    int sy = y + slot.f_40221_;
                    
                    // Draw translucent dark fill
                    guiGraphics.m_280509_(sx, sy, sx + 16, sy + 16, 0x90000000);
                    
                    // Draw lock emoji for visibility
                    guiGraphics.m_280056_(f_96547_, "🔒", sx + 4, sy + 4, 0xFFFFFFFF, true);
                }
            }
        }

        // Render contents for active AuctionHouse tab
        renderTabContent(guiGraphics, mouseX, mouseY);
        
        // Render currency sidebar
        renderSideCurrencyTab(guiGraphics, mouseX, mouseY);
    }

    /**
     * The four tab rectangles here match the x ranges checked by the click handler, so a width
     * change must be made in both.
     */
    private void renderRightTabs(GuiGraphics guiGraphics) {
        int tabY = f_97736_ - 14;
        int ahX = f_97735_ + warehouseWidth;

        // Browse
        drawMinecraftTab(guiGraphics, ahX + 6, tabY, 45, 14, currentTab == 0);
        // The label x is near the tab's middle (6 + 45 / 2 ≈ 28); the active tab's label sits 2
        // pixels higher, matching its raised shape.
        guiGraphics.m_280653_(f_96547_, Component.m_237115_("welrolin.gui.tab_browse"), ahX + 28, tabY + (currentTab == 0 ? 3 : 5), currentTab == 0 ? 0xFFFFFF : 0x555555);

        // Auctions
        drawMinecraftTab(guiGraphics, ahX + 53, tabY, 52, 14, currentTab == 1);
        guiGraphics.m_280653_(f_96547_, Component.m_237115_("welrolin.gui.tab_auctions"), ahX + 79, tabY + (currentTab == 1 ? 3 : 5), currentTab == 1 ? 0xFFFFFF : 0x555555);

        // My Listings
        drawMinecraftTab(guiGraphics, ahX + 107, tabY, 64, 14, currentTab == 2);
        guiGraphics.m_280653_(f_96547_, Component.m_237115_("welrolin.gui.tab_my_listings"), ahX + 139, tabY + (currentTab == 2 ? 3 : 5), currentTab == 2 ? 0xFFFFFF : 0x555555);

        // Inbox
        drawMinecraftTab(guiGraphics, ahX + 173, tabY, 36, 14, currentTab == 3);
        guiGraphics.m_280653_(f_96547_, Component.m_237115_("welrolin.gui.tab_inbox"), ahX + 191, tabY + (currentTab == 3 ? 3 : 5), currentTab == 3 ? 0xFFFFFF : 0x555555);
    }

    /**
     * Draws the scroll arrows and a 36-pixel-wide tab per visible warehouse tab, from
     * tabScrollOffset onward.
     */
    private void renderLeftWarehouseTabs(GuiGraphics guiGraphics) {
        int tabStartX = f_97735_ + 20;
        int tabY = f_97736_ - 14;

        // Scroll left arrow, greyed out when not scrollable
        boolean canScrollLeft = tabScrollOffset > 0;
        drawMinecraftButton(guiGraphics, f_97735_ + 6, tabY, 12, 12, canScrollLeft);
        guiGraphics.m_280137_(f_96547_, "<", f_97735_ + 12, tabY + 2, canScrollLeft ? 0xFFFFFF : 0x7A7A7A);

        // Example: 7 unlocked tabs, offset 5 and room for 4 leave 2 tabs to draw.
        int visibleCount = Math.min(f_97732_.unlockedTabs - tabScrollOffset, maxVisibleTabs);
        for (int i = 0; i < visibleCount; i++) {
            int tIndex = tabScrollOffset + i;
            int tx = tabStartX + (i * 36);
            
            boolean active = tIndex == f_97732_.activeTab;
            drawMinecraftTab(guiGraphics, tx, tabY, 34, 14, active);
            
            String name = f_97732_.tabNames[tIndex];
            // An unnamed tab takes its default label from a translation key with a one-based
            // number, so index 0 is shown as tab 1.
            if (name == null) name = Component.m_237110_("rpgwarehouse.gui.tab_default", tIndex + 1).getString();
            // Names over 5 characters are cut to 4 plus "..", so Storage becomes Stor.. and fits
            // the 34-pixel tab.
            if (name.length() > 5) name = name.substring(0, 4) + "..";
            
            guiGraphics.m_280137_(f_96547_, name, tx + 17, tabY + (active ? 3 : 5), active ? 0xFFFFFF : 0x555555);
        }

        // Scroll right arrow, greyed out when not scrollable
        int rightArrowX = f_97735_ + warehouseWidth - 18;
        // Scrolling right is possible while tabs remain past the visible window: offset 0 with 4
        // visible and 7 unlocked allows it.
        boolean canScrollRight = tabScrollOffset + maxVisibleTabs < f_97732_.unlockedTabs;
        drawMinecraftButton(guiGraphics, rightArrowX, tabY, 12, 12, canScrollRight);
        guiGraphics.m_280137_(f_96547_, ">", rightArrowX + 6, tabY + 2, canScrollRight ? 0xFFFFFF : 0x7A7A7A);
    }

    /**
     * Draws one of five layouts: browse cards, auction cards, server orders in the server
     * economy's view, the player's own rows, or inbox rows; each returns early with a message when
     * its list is empty.
     */
    private void renderTabContent(GuiGraphics guiGraphics, int mouseX, int mouseY) {
        int ahX = f_97735_ + warehouseWidth;
        int startY = f_97736_ + 36;

        if (currentTab == 0) {
            // BROWSE: Render listings in 2 columns
            if (browseListings.isEmpty()) {
                guiGraphics.m_280653_(f_96547_, Component.m_237115_("welrolin.gui.no_listings"), ahX + 120, f_97736_ + 100, 0x888888);
                return;
            }

            int visibleRows = 4;
            int totalVisible = visibleRows * 2;
            int totalItems = browseListings.size();
            // Two cards per row and four visible rows: 11 listings make 6 rows, so the scroll can
            // move 6 - 4 = 2 rows.
            int maxScroll = Math.max(0, (totalItems + 1) / 2 - visibleRows);
            // Clamping here keeps the index valid after a smaller list arrives or after a tab
            // switch, since the scroll index is shared by both card tabs.
            if (browseScrollIndex > maxScroll) browseScrollIndex = maxScroll;

            for (int k = 0; k < totalVisible; k++) {
                // The scroll index counts rows, so each step moves two cards.
                int itemIdx = (browseScrollIndex * 2) + k;
                if (itemIdx >= totalItems) break;
                
                AHDatabaseManager.Listing l = browseListings.get(itemIdx);
                int row = k / 2;
                int col = k % 2;

                int cardX = col == 0 ? ahX + 6 : ahX + 6 + 112;
                int cardY = startY + row * 38;

                // Draw row background
                guiGraphics.m_280509_(cardX, cardY, cardX + 108, cardY + 36, 0x90000000);
                drawOutline(guiGraphics, cardX, cardY, 108, 36, 0xFF606060);

                // Draw item icon
                ItemStack stack = l.getItemStack();
                guiGraphics.m_280203_(stack, cardX + 4, cardY + 10);
                // Server sell listings skip the second item draw with the font, the same case that
                // shows an unlimited quantity below.
                if (!l.isServerOrder || l.isBuyOrder) {
                    guiGraphics.m_280370_(f_96547_, stack, cardX + 4, cardY + 10);
                }

                // Item Name
                String name = stack.m_41786_().getString();
                // The name is cut to 62 pixels and gets a single dot when anything was cut.
                String truncName = f_96547_.m_92834_(name, 62);
                if (truncName.length() < name.length()) truncName += ".";
                guiGraphics.m_280056_(f_96547_, truncName, cardX + 30, cardY + 4, 0xFFFFFF, false);

                // Qty & sellers
                String qtyText;
                // Server sell listings show an unlimited amount; everything else shows the
                // remaining quantity as wanted or available.
                if (l.isServerOrder && !l.isBuyOrder) {
                    qtyText = Component.m_237115_("welrolin.gui.avail_infinite").getString();
                } else {
                    int qty = l.quantity - l.soldQuantity;
                    qtyText = l.isBuyOrder ? Component.m_237110_("welrolin.gui.wanted", qty).getString() : Component.m_237110_("welrolin.gui.avail", qty).getString();
                }
                guiGraphics.m_280056_(f_96547_, qtyText, cardX + 30, cardY + 14, 0xDDDDDD, false);

                // Price tag
                String priceText = l.priceEach + " " + l.currencyGroup;
                guiGraphics.m_280056_(f_96547_, priceText, cardX + 30, cardY + 24, 0xFFFFA500, false);
                
            }

            // Draw scrollbar for browsing list
            int scrollbarX = ahX + 230;
            int scrollbarY = startY;
            int scrollbarHeight = 152;
            guiGraphics.m_280509_(scrollbarX, scrollbarY, scrollbarX + 4, scrollbarY + scrollbarHeight, 0xFF373737);
            if (maxScroll > 0) {
                // Example: 11 listings are 6 rows, so the thumb is max(10, 152 * 4 / 6) = 101
                // pixels; at scroll 1 of 2 it starts (152 - 101) * 1 / 2 = 25 pixels down.
                int thumbHeight = Math.max(10, (scrollbarHeight * visibleRows) / ((totalItems + 1) / 2));
                int thumbY = scrollbarY + ((scrollbarHeight - thumbHeight) * browseScrollIndex) / maxScroll;
                guiGraphics.m_280509_(scrollbarX, thumbY, scrollbarX + 4, thumbY + thumbHeight, 0xFFC6C6C6);
            }

        } else if (currentTab == 1) {
            // AUCTIONS: 2-column pagination like Browse tab
            if (activeAuctionsList.isEmpty()) {
                guiGraphics.m_280653_(f_96547_, Component.m_237115_("welrolin.gui.no_auctions"), ahX + 120, f_97736_ + 100, 0x888888);
                return;
            }

            int visibleRows = 4;
            int totalVisible = visibleRows * 2;
            int totalItems = activeAuctionsList.size();
            int maxScroll = Math.max(0, (totalItems + 1) / 2 - visibleRows);
            if (browseScrollIndex > maxScroll) browseScrollIndex = maxScroll;

            for (int k = 0; k < totalVisible; k++) {
                int itemIdx = (browseScrollIndex * 2) + k;
                if (itemIdx >= totalItems) break;
                
                AHDatabaseManager.AuctionListing a = activeAuctionsList.get(itemIdx);
                int row = k / 2;
                int col = k % 2;

                int cardX = col == 0 ? ahX + 6 : ahX + 6 + 112;
                int cardY = startY + row * 38;

                // Draw row background
                guiGraphics.m_280509_(cardX, cardY, cardX + 108, cardY + 36, 0x90000000);
                drawOutline(guiGraphics, cardX, cardY, 108, 36, 0xFF606060);

                // Draw item icon
                ItemStack stack = a.getItemStack();
                guiGraphics.m_280203_(stack, cardX + 4, cardY + 10);
                guiGraphics.m_280370_(f_96547_, stack, cardX + 4, cardY + 10);

                // Item Name
                String name = stack.m_41786_().getString();
                String truncName = f_96547_.m_92834_(name, 62);
                if (truncName.length() < name.length()) truncName += ".";
                guiGraphics.m_280056_(f_96547_, truncName, cardX + 30, cardY + 4, 0xFFFFFF, false);

                // Time left
                long secs = a.getSecondsRemaining();
                // Remaining seconds split into whole hours and minutes: 7384 seconds show as 2 and
                // 3.
                String timeStr = secs <= 0 ? Component.m_237115_("welrolin.gui.ended").getString() : Component.m_237110_("welrolin.gui.time_left", secs / 3600, (secs % 3600) / 60).getString();
                guiGraphics.m_280056_(f_96547_, "⏱ " + timeStr, cardX + 30, cardY + 14, 0xDDDDDD, false);

                // Current bid
                long price = a.currentBid > 0 ? a.currentBid : a.startPrice;
                String priceText = price + " " + a.currencyGroup;
                guiGraphics.m_280056_(f_96547_, priceText, cardX + 30, cardY + 24, 0xFFFFA500, false);

                // The highest-bidder marker is placed 4 pixels after the price text, using its
                // measured width.
                if (a.currentBidderUuid != null && a.currentBidderUuid.equals(Minecraft.m_91087_().f_91074_.m_20148_())) {
                    guiGraphics.m_280056_(f_96547_, Component.m_237115_("welrolin.gui.highest").getString(), cardX + 34 + f_96547_.m_92895_(priceText), cardY + 24, 0xFF55FF55, false);
                }
            }

            // Draw scrollbar for browsing list
            int scrollbarX = ahX + 230;
            int scrollbarY = startY;
            int scrollbarHeight = 152;
            guiGraphics.m_280509_(scrollbarX, scrollbarY, scrollbarX + 4, scrollbarY + scrollbarHeight, 0xFF373737);
            if (maxScroll > 0) {
                int thumbHeight = Math.max(10, (scrollbarHeight * visibleRows) / ((totalItems + 1) / 2));
                int thumbY = scrollbarY + ((scrollbarHeight - thumbHeight) * browseScrollIndex) / maxScroll;
                guiGraphics.m_280509_(scrollbarX, thumbY, scrollbarX + 4, thumbY + thumbHeight, 0xFFC6C6C6);
            }

        } else if (currentTab == 2 && isServerView()) {
            // SERVER ORDERS: one row per line of serverOrders ("ID: .. | Item: .. | Type: .. | Price: .. | Admin: ..")
            if (serverOrders.isEmpty()) {
                guiGraphics.m_280653_(f_96547_, Component.m_237115_("welrolin.gui.no_active_listings"), ahX + 120, f_97736_ + 100, 0x888888);
                return;
            }
            for (int i = 0; i < Math.min(serverOrders.size(), 5); i++) {
                // Fields are separated by " | "; index 0 holds the id, 1 the item, 2 the type and
                // 3 the price, as laid out in the comment above.
                String[] parts = serverOrders.get(i).split(" \\| ");
                int rowY = startY + i * 30;
                guiGraphics.m_280509_(ahX + 6, rowY, ahX + 234, rowY + 28, 0x90000000);
                drawOutline(guiGraphics, ahX + 6, rowY, 228, 28, 0xFF606060);

                // substring(6) drops the six-character "Item: " label, so "Item: minecraft:stone"
                // yields minecraft:stone for the registry lookup.
                ItemStack dummy = BuiltInRegistries.f_257033_.m_7745_(new ResourceLocation(parts[1].substring(6))).m_7968_();
                guiGraphics.m_280203_(dummy, ahX + 10, rowY + 6);
                // The type field loses its "Type: " label the same way; anything other than BUY is
                // drawn as a sell order.
                String suffix = parts[2].substring(6).equals("BUY") ? "welrolin.gui.buy_suffix" : "welrolin.gui.sell_suffix";
                guiGraphics.m_280056_(f_96547_, dummy.m_41786_().getString() + Component.m_237115_(suffix).getString(), ahX + 32, rowY + 4, 0xFFFFFF, false);
                String details = parts[0] + " | " + parts[3];
                guiGraphics.m_280056_(f_96547_, f_96547_.m_92834_(details, 160), ahX + 32, rowY + 14, 0xBBBBBB, false);

                // The X button rectangle, ahX + 195 and 30 wide, is the one the click handler
                // tests for removal.
                drawMinecraftButton(guiGraphics, ahX + 195, rowY + 6, 30, 16, true);
                guiGraphics.m_280137_(f_96547_, "X", ahX + 210, rowY + 10, 0xFFFF2222);
            }

        } else if (currentTab == 2) {
            // MY LISTINGS
            if (myListings.isEmpty() && myBuyOrders.isEmpty() && myAuctions.isEmpty() && myBids.isEmpty()) {
                guiGraphics.m_280653_(f_96547_, Component.m_237115_("welrolin.gui.no_active_listings"), ahX + 120, f_97736_ + 100, 0x888888);
                return;
            }

            // One counter runs across all four lists, so the tab shows at most five rows in total:
            // 3 listings and 4 buy orders show all 3 listings and 2 buy orders.
            int idx = 0;
            // Active Listings for Sale
            for (AHDatabaseManager.Listing l : myListings) {
                if (idx >= 5) break;
                int rowY = startY + idx * 30;
                guiGraphics.m_280509_(ahX + 6, rowY, ahX + 234, rowY + 28, 0x90000000);
                drawOutline(guiGraphics, ahX + 6, rowY, 228, 28, 0xFF606060);

                ItemStack stack = l.getItemStack();
                guiGraphics.m_280203_(stack, ahX + 10, rowY + 6);
                guiGraphics.m_280370_(f_96547_, stack, ahX + 10, rowY + 6);

                String name = stack.m_41786_().getString();
                String truncName = f_96547_.m_92834_(name, 100);
                if (truncName.length() < name.length()) truncName += "...";
                guiGraphics.m_280056_(f_96547_, truncName + Component.m_237115_("welrolin.gui.sell_suffix").getString(), ahX + 32, rowY + 4, 0xFFFFFF, false);

                // Progress bar
                int barWidth = 80;
                int barX = ahX + 32;
                int barY = rowY + 14;
                guiGraphics.m_280509_(barX, barY, barX + barWidth, barY + 6, 0xFF555555); // background
                
                // Sold share of the listing: 3 of 8 sold fills 0.375 * 80 = 30 pixels in the
                // progress colour; a zero quantity yields NaN, which casts to 0 and draws no fill.
                double progress = (double) l.soldQuantity / l.quantity;
                int fillWidth = (int) (progress * barWidth);
                int fillColor = progress >= 1.0 ? 0xFF00FF00 : 0xFFFFA500; // green if complete, orange otherwise
                
                if (fillWidth > 0) {
                    guiGraphics.m_280509_(barX, barY, barX + fillWidth, barY + 6, fillColor);
                }
                guiGraphics.m_280056_(f_96547_, l.soldQuantity + "/" + l.quantity, barX + barWidth + 6, rowY + 14, 0xBBBBBB, false);

                // Cancel Button
                drawMinecraftButton(guiGraphics, ahX + 195, rowY + 6, 30, 16, true);
                guiGraphics.m_280137_(f_96547_, "X", ahX + 210, rowY + 10, 0xFFFF2222);
                idx++;
            }

            // Active Buy Orders
            for (AHDatabaseManager.BuyOrder o : myBuyOrders) {
                if (idx >= 5) break;
                int rowY = startY + idx * 30;
                guiGraphics.m_280509_(ahX + 6, rowY, ahX + 234, rowY + 28, 0x90000000);
                drawOutline(guiGraphics, ahX + 6, rowY, 228, 28, 0xFF606060);

                // Buy orders carry only an item id, so a default stack of that item stands in for
                // the icon and name.
                ItemStack dummy = BuiltInRegistries.f_257033_.m_7745_(new ResourceLocation(o.itemId)).m_7968_();
                guiGraphics.m_280203_(dummy, ahX + 10, rowY + 6);

                String name = dummy.m_41786_().getString();
                String truncName = f_96547_.m_92834_(name, 100);
                if (truncName.length() < name.length()) truncName += "...";
                guiGraphics.m_280056_(f_96547_, truncName + Component.m_237115_("welrolin.gui.buy_suffix").getString(), ahX + 32, rowY + 4, 0xFFFFFF, false);

                // Progress bar
                int barWidth = 80;
                int barX = ahX + 32;
                int barY = rowY + 14;
                guiGraphics.m_280509_(barX, barY, barX + barWidth, barY + 6, 0xFF555555); // background
                
                // Same bar as listings, driven by the filled quantity of the order.
                double progress = (double) o.filledQuantity / o.quantity;
                int fillWidth = (int) (progress * barWidth);
                int fillColor = progress >= 1.0 ? 0xFF00FF00 : 0xFFFFA500; // green if complete, orange otherwise
                
                if (fillWidth > 0) {
                    guiGraphics.m_280509_(barX, barY, barX + fillWidth, barY + 6, fillColor);
                }
                guiGraphics.m_280056_(f_96547_, o.filledQuantity + "/" + o.quantity, barX + barWidth + 6, rowY + 14, 0xBBBBBB, false);

                // Cancel
                drawMinecraftButton(guiGraphics, ahX + 195, rowY + 6, 30, 16, true);
                guiGraphics.m_280137_(f_96547_, "X", ahX + 210, rowY + 10, 0xFFFF2222);
                idx++;
            }

            // Owner's Active Placed Auctions
            for (AHDatabaseManager.AuctionListing a : myAuctions) {
                if (idx >= 5) break;
                int rowY = startY + idx * 30;
                guiGraphics.m_280509_(ahX + 6, rowY, ahX + 234, rowY + 28, 0x90000000);
                drawOutline(guiGraphics, ahX + 6, rowY, 228, 28, 0xFF606060);

                ItemStack stack = a.getItemStack();
                guiGraphics.m_280203_(stack, ahX + 10, rowY + 6);
                guiGraphics.m_280370_(f_96547_, stack, ahX + 10, rowY + 6);

                String name = stack.m_41786_().getString();
                String truncName = f_96547_.m_92834_(name, 90);
                if (truncName.length() < name.length()) truncName += "...";
                guiGraphics.m_280056_(f_96547_, truncName + Component.m_237115_("welrolin.gui.auction_suffix").getString(), ahX + 32, rowY + 4, 0xFFFFFF, false);

                long secs = a.getSecondsRemaining();
                String timeStr = secs <= 0 ? Component.m_237115_("welrolin.gui.ended").getString() : Component.m_237110_("welrolin.gui.time_left", secs / 3600, (secs % 3600) / 60).getString();
                
                long price = a.currentBid > 0 ? a.currentBid : a.startPrice;
                String descText = Component.m_237110_("welrolin.gui.my_listing_auction_desc", price, a.currencyGroup, timeStr).getString();
                guiGraphics.m_280056_(f_96547_, descText, ahX + 32, rowY + 14, 0xBBBBBB, false);

                // An auction can be cancelled only while it has no bid and time remains; the click
                // handler applies the same rule, and a greyed button here marks the case.
                boolean canCancel = a.currentBid == 0 && secs > 0;
                drawMinecraftButton(guiGraphics, ahX + 195, rowY + 6, 30, 16, canCancel);
                guiGraphics.m_280137_(f_96547_, "X", ahX + 210, rowY + 10, canCancel ? 0xFFFF2222 : 0xFF7A7A7A);
                idx++;
            }

            // Active Bids (Auctions where user is a bidder)
            for (AHDatabaseManager.AuctionListing a : myBids) {
                if (idx >= 5) break;
                int rowY = startY + idx * 30;
                guiGraphics.m_280509_(ahX + 6, rowY, ahX + 234, rowY + 28, 0x90000000);
                drawOutline(guiGraphics, ahX + 6, rowY, 228, 28, 0xFF606060);

                ItemStack stack = a.getItemStack();
                guiGraphics.m_280203_(stack, ahX + 10, rowY + 6);
                guiGraphics.m_280370_(f_96547_, stack, ahX + 10, rowY + 6);

                String name = stack.m_41786_().getString();
                String truncName = f_96547_.m_92834_(name, 90);
                if (truncName.length() < name.length()) truncName += "...";
                
                // Compares the current top bidder with the local player's UUID to pick the title
                // suffix and colour.
                boolean isHighest = a.currentBidderUuid != null && a.currentBidderUuid.equals(Minecraft.m_91087_().f_91074_.m_20148_());
                String titleSuffix = isHighest ? Component.m_237115_("welrolin.gui.bid_highest_suffix").getString() : Component.m_237115_("welrolin.gui.bid_outbid_suffix").getString();
                int titleColor = isHighest ? 0xFF55FF55 : 0xFFFF5555;
                guiGraphics.m_280056_(f_96547_, truncName + titleSuffix, ahX + 32, rowY + 4, titleColor, false);

                long secs = a.getSecondsRemaining();
                String timeStr = secs <= 0 ? Component.m_237115_("welrolin.gui.ended").getString() : Component.m_237110_("welrolin.gui.time_left", secs / 3600, (secs % 3600) / 60).getString();
                
                // Uses currentBid directly, since an auction listed under bids has at least one
                // bid recorded.
                String descText = Component.m_237110_("welrolin.gui.my_listing_bid_desc", a.currentBid, a.currencyGroup, timeStr).getString();
                guiGraphics.m_280056_(f_96547_, descText, ahX + 32, rowY + 14, 0xBBBBBB, false);
                idx++;
            }

        } else if (currentTab == 3) {
            // INBOX
            if (inboxMessages.isEmpty()) {
                guiGraphics.m_280653_(f_96547_, Component.m_237115_("welrolin.gui.inbox_empty"), ahX + 120, f_97736_ + 100, 0x888888);
                return;
            }

            for (int i = 0; i < Math.min(inboxMessages.size(), 5); i++) {
                AHDatabaseManager.InboxMessage m = inboxMessages.get(i);
                int rowY = startY + i * 30;
                guiGraphics.m_280509_(ahX + 6, rowY, ahX + 234, rowY + 28, 0x90000000);
                drawOutline(guiGraphics, ahX + 6, rowY, 228, 28, m.isClaimed ? 0xFF555555 : 0xFF606060);

                // An item message shows its stored stack; a message without an item but with
                // currency shows a fixed coin icon; a message with neither shows no icon.
                if (m.itemSnbt != null && !m.itemSnbt.isEmpty()) {
                    ItemStack stack = AHDatabaseManager.snbtToItem(m.itemSnbt);
                    guiGraphics.m_280203_(stack, ahX + 10, rowY + 6);
                } else if (m.currencyAmount > 0) {
                    ItemStack coin = new ItemStack(Items.f_42616_);
                    guiGraphics.m_280203_(coin, ahX + 10, rowY + 6);
                }

                String msgText = m.messageText;
                // Text over 32 characters is cut to 30 plus "...", so the row never grows past its
                // width.
                if (msgText.length() > 32) msgText = msgText.substring(0, 30) + "...";
                guiGraphics.m_280056_(f_96547_, msgText, ahX + 32, rowY + 6, m.isClaimed ? 0x888888 : 0xFFFFFF, false);

                // The creation time is formatted in the JVM's default time zone as month-day
                // hour:minute.
                String dateStr = new SimpleDateFormat("MM-dd HH:mm").format(m.createdAt);
                guiGraphics.m_280056_(f_96547_, dateStr, ahX + 32, rowY + 16, 0x888888, false);
            }
        }
    }

    private void renderOverlays(GuiGraphics guiGraphics, int mouseX, int mouseY, float partialTick) {
        // Raise the drawing layer so slot items and text don't show through the overlay
        guiGraphics.m_280168_().m_85836_();
        // Pushing the pose stack and moving 300 along z puts the overlay above items drawn
        // earlier; the matching pop is the last line of this method.
        guiGraphics.m_280168_().m_252880_(0, 0, 300.0F);

        // Centres a 200 by 100 panel on the screen: with a width of 418, x is the left origin +
        // 209 - 100; taller panels grow downward from the same y.
        int x = f_97735_ + f_97726_ / 2 - 100;
        int y = f_97736_ + f_97727_ / 2 - 50;

        // Backdrop overlay fill
        if (activeOverlay != 0) {
            // The darkened backdrop covers the whole screen only for overlays; the category list
            // alone draws without it.
            guiGraphics.m_280509_(0, 0, f_96543_, f_96544_, 0xD0000000);
        }

        if (activeOverlay == 1) {
            // SETUP MARKET LISTING
            drawMinecraftPanel(guiGraphics, x, y, 200, 135);
            guiGraphics.m_280653_(f_96547_, Component.m_237115_("welrolin.gui.list_item_market"), x + 100, y + 8, WarehouseTheme.activeTheme.textColor);

            // selectedListingSlot is always set before overlay 1 opens, by the choice modal and
            // its opener.
            ItemStack stack = selectedListingSlot.m_7993_();
            guiGraphics.m_280203_(stack, x + 15, y + 25);
            guiGraphics.m_280370_(f_96547_, stack, x + 15, y + 25);
            guiGraphics.m_280056_(f_96547_, stack.m_41786_().getString(), x + 38, y + 29, WarehouseTheme.activeTheme.textColor, false);

            // Price input
            guiGraphics.m_280614_(f_96547_, Component.m_237115_("welrolin.gui.price_each"), x + 15, y + 50, WarehouseTheme.activeTheme.textColor, false);
            // The field is moved and sized on every frame, which is why its creation position does
            // not matter.
            priceInput.m_252865_(x + 80);
            priceInput.m_253211_(y + 48);
            priceInput.m_93674_(50);
            priceInput.m_88315_(guiGraphics, mouseX, mouseY, partialTick);

            // Currency Selector Box
            drawMinecraftButton(guiGraphics, x + 135, y + 48, 50, 12, true);
            guiGraphics.m_280137_(f_96547_, selectedCurrency, x + 160, y + 50, 0xFFFFFF);

            // Show average price budget tips
            String itemId = BuiltInRegistries.f_257033_.m_7981_(stack.m_41720_()).toString();
            double avgPrice = ClientAveragePriceCache.getAveragePrice(itemId, selectedCurrency);
            if (avgPrice > 0.0) {
                // The hint uses the same formula as openConfirmListingOverlay, so the range shown
                // is the range enforced on Next.
                long minPrice = Math.max(1, (long) Math.floor(avgPrice * 0.5));
                long maxPrice = (long) Math.ceil(avgPrice * 1.5);
                String avgText = Component.m_237110_("welrolin.gui.avg_price_range", avgPrice, minPrice, maxPrice).getString();
                guiGraphics.m_280056_(f_96547_, avgText, x + 15, y + 68, 0x664400, false);
            } else {
                guiGraphics.m_280614_(f_96547_, Component.m_237115_("welrolin.gui.avg_price_none"), x + 15, y + 68, WarehouseTheme.activeTheme.textInactiveColor, false);
            }

            // Duration cycle
            drawMinecraftButton(guiGraphics, x + 15, y + 82, 80, 14, true);
            guiGraphics.m_280653_(f_96547_, Component.m_237110_("welrolin.gui.hours", listingDurationHours), x + 55, y + 85, 0xFFFFFF);
            
            // Anonymity cycle
            drawMinecraftButton(guiGraphics, x + 100, y + 82, 80, 14, true);
            guiGraphics.m_280653_(f_96547_, listAnonymously ? Component.m_237115_("welrolin.gui.anonymous") : Component.m_237115_("welrolin.gui.public"), x + 140, y + 85, 0xFFFFFF);

            // Auto-Refill toggle
            drawMinecraftButton(guiGraphics, x + 15, y + 98, 165, 14, true);
            guiGraphics.m_280653_(f_96547_, autoRefill ? Component.m_237115_("welrolin.gui.auto_refill_on") : Component.m_237115_("welrolin.gui.auto_refill_off"), x + 97, y + 101, autoRefill ? 0xFF55FF55 : 0xFFFF5555);

            // Controls
            drawMinecraftButton(guiGraphics, x + 15, y + 116, 80, 12, true);
            guiGraphics.m_280653_(f_96547_, Component.m_237115_("welrolin.gui.next"), x + 55, y + 118, 0xFFFFFF);
            
            drawMinecraftButton(guiGraphics, x + 100, y + 116, 80, 12, true);
            guiGraphics.m_280653_(f_96547_, Component.m_237115_("welrolin.gui.cancel"), x + 140, y + 118, 0xFFFFFF);

        } else if (activeOverlay == 2) {
            // CONFIRM MARKET LISTING
            drawMinecraftPanel(guiGraphics, x, y, 200, 100);
            guiGraphics.m_280137_(f_96547_, "§lConfirm Listing", x + 100, y + 8, WarehouseTheme.activeTheme.textColor);

            ItemStack stack = selectedListingSlot.m_7993_();
            // Example: 24 hours at 0.5 per hour gives a fee of 12; at 0.3 per hour, 7.2 rounds up
            // to 8.
            long price = Long.parseLong(priceInput.m_94155_());
            long fee = (long) Math.ceil(listingDurationHours * ModConfig.get().listingFeePerHour);
            
            List<String> text = new ArrayList<>();
            text.add(Component.m_237110_("welrolin.gui.confirm_listing_question", stack.m_41786_(), stack.m_41613_()).getString());
            text.add(Component.m_237110_("welrolin.gui.confirm_listing_price", price, selectedCurrency).getString());
            text.add(Component.m_237110_("welrolin.gui.confirm_listing_duration", listingDurationHours).getString());
            text.add(Component.m_237110_("welrolin.gui.confirm_listing_fee", fee, selectedCurrency).getString());

            for (int i = 0; i < text.size(); i++) {
                guiGraphics.m_280137_(f_96547_, text.get(i), x + 100, y + 25 + (i * 11), WarehouseTheme.activeTheme.textColor);
            }

            drawMinecraftButton(guiGraphics, x + 15, y + 78, 80, 14, true);
            guiGraphics.m_280653_(f_96547_, Component.m_237115_("welrolin.gui.confirm"), x + 55, y + 81, 0xFF55FF55);

            drawMinecraftButton(guiGraphics, x + 105, y + 78, 80, 14, true);
            guiGraphics.m_280653_(f_96547_, Component.m_237115_("welrolin.gui.cancel"), x + 145, y + 81, 0xFFFF5555);

        } else if (activeOverlay == 3) {
            // CONFIRM PURCHASE
            drawMinecraftPanel(guiGraphics, x, y, 200, 100);
            guiGraphics.m_280137_(f_96547_, "§lConfirm Purchase", x + 100, y + 8, WarehouseTheme.activeTheme.textColor);

            if (selectedListing != null) {
                ItemStack stack = selectedListing.getItemStack();
                // The confirmation recomputes the quantity every frame and writes a capped value
                // back into the field, so typing 50 against 7 remaining turns the text into 7.
                int qtyToBuy = 1;
                try {
                    qtyToBuy = Integer.parseInt(purchaseQtyField.m_94155_());
                } catch (NumberFormatException e) {
                    qtyToBuy = 1;
                }
                int maxAvailable = selectedListing.quantity - selectedListing.soldQuantity;
                // Server sell orders are treated as unlimited, so only they skip the upper cap.
                boolean isInfinite = selectedListing.isServerOrder && !selectedListing.isBuyOrder;
                
                if (!isInfinite && qtyToBuy > maxAvailable) {
                    qtyToBuy = maxAvailable;
                    purchaseQtyField.m_94144_(String.valueOf(maxAvailable));
                } else if (qtyToBuy < 1) {
                    qtyToBuy = 1;
                }
                
                // The int quantity is widened to long before the multiply, so large totals do not
                // wrap.
                long total = qtyToBuy * selectedListing.priceEach;

                guiGraphics.m_280653_(f_96547_, Component.m_237110_("welrolin.gui.confirm_purchase_item", stack.m_41786_()), x + 100, y + 22, WarehouseTheme.activeTheme.textColor);
                guiGraphics.m_280653_(f_96547_, Component.m_237110_("welrolin.gui.confirm_purchase_price", selectedListing.priceEach, selectedListing.currencyGroup), x + 100, y + 33, WarehouseTheme.activeTheme.textColor);
                
                // Quantity input display
                if (selectedListing.isServerOrder && !selectedListing.isBuyOrder) {
                    // Server sell orders have no upper limit, so no maximum is shown
                    guiGraphics.m_280614_(f_96547_, Component.m_237115_("welrolin.gui.qty_to_buy"), x + 35, y + 48, WarehouseTheme.activeTheme.textColor, false);
                    // The unlimited case gets a wider field and no "/ max" label; the other branch
                    // shows the remaining amount beside a narrower field.
                    purchaseQtyField.m_252865_(x + 95);
                    purchaseQtyField.m_253211_(y + 46);
                    purchaseQtyField.m_93674_(65);
                    purchaseQtyField.m_88315_(guiGraphics, mouseX, mouseY, partialTick);
                } else {
                    guiGraphics.m_280614_(f_96547_, Component.m_237115_("welrolin.gui.qty_to_buy"), x + 35, y + 48, WarehouseTheme.activeTheme.textColor, false);
                    purchaseQtyField.m_252865_(x + 95);
                    purchaseQtyField.m_253211_(y + 46);
                    purchaseQtyField.m_93674_(40);
                    purchaseQtyField.m_88315_(guiGraphics, mouseX, mouseY, partialTick);
                    guiGraphics.m_280056_(f_96547_, "/ " + maxAvailable, x + 140, y + 48, 0x606060, false);
                }

                guiGraphics.m_280653_(f_96547_, Component.m_237110_("welrolin.gui.confirm_purchase_total", total, selectedListing.currencyGroup), x + 100, y + 64, WarehouseTheme.activeTheme.textColor);
            }

            drawMinecraftButton(guiGraphics, x + 15, y + 78, 80, 14, true);
            guiGraphics.m_280137_(f_96547_, "Buy Now", x + 55, y + 81, 0xFF55FF55);

            drawMinecraftButton(guiGraphics, x + 105, y + 78, 80, 14, true);
            guiGraphics.m_280653_(f_96547_, Component.m_237115_("welrolin.gui.cancel"), x + 145, y + 81, 0xFFFF5555);

        } else if (activeOverlay == 4) {
            // SETUP BUY ORDER
            int w_buy = 230;
            // The buy-order panel is 230 wide and centred on its own size; the click handler
            // recomputes the same x_buy and y_buy.
            int h_buy = 100;
            int x_buy = f_97735_ + f_97726_ / 2 - w_buy / 2;
            int y_buy = f_97736_ + f_97727_ / 2 - h_buy / 2;

            drawMinecraftPanel(guiGraphics, x_buy, y_buy, w_buy, h_buy);
            guiGraphics.m_280653_(f_96547_, Component.m_237115_("welrolin.gui.place_buy_order_title"), x_buy + w_buy / 2, y_buy + 8, WarehouseTheme.activeTheme.textColor);

            ItemStack stack = selectedListingSlot.m_7993_();
            guiGraphics.m_280203_(stack, x_buy + 15, y_buy + 22);
            guiGraphics.m_280370_(f_96547_, stack, x_buy + 15, y_buy + 22);
            guiGraphics.m_280056_(f_96547_, stack.m_41786_().getString(), x_buy + 38, y_buy + 26, WarehouseTheme.activeTheme.textColor, false);

            guiGraphics.m_280614_(f_96547_, Component.m_237115_("welrolin.gui.qty"), x_buy + 15, y_buy + 45, WarehouseTheme.activeTheme.textColor, false);
            buyOrderQtyField.m_252865_(x_buy + 40);
            buyOrderQtyField.m_253211_(y_buy + 43);
            buyOrderQtyField.m_93674_(30);
            buyOrderQtyField.m_88315_(guiGraphics, mouseX, mouseY, partialTick);

            guiGraphics.m_280614_(f_96547_, Component.m_237115_("welrolin.gui.price_each"), x_buy + 76, y_buy + 45, WarehouseTheme.activeTheme.textColor, false);
            buyOrderPriceField.m_252865_(x_buy + 132);
            buyOrderPriceField.m_253211_(y_buy + 43);
            buyOrderPriceField.m_93674_(45);
            buyOrderPriceField.m_88315_(guiGraphics, mouseX, mouseY, partialTick);

            // Currency Selector Box
            drawMinecraftButton(guiGraphics, x_buy + 182, y_buy + 43, 35, 12, true);
            guiGraphics.m_280137_(f_96547_, selectedCurrency, x_buy + 200, y_buy + 45, 0xFFFFFF);

            drawMinecraftButton(guiGraphics, x_buy + 15, y_buy + 75, 95, 14, true);
            guiGraphics.m_280137_(f_96547_, "Next", x_buy + 62, y_buy + 78, 0xFFFFFF);
            drawMinecraftButton(guiGraphics, x_buy + 120, y_buy + 75, 95, 14, true);
            guiGraphics.m_280137_(f_96547_, "Cancel", x_buy + 167, y_buy + 78, 0xFFFFFF);

        } else if (activeOverlay == 5) {
            // CONFIRM BUY ORDER
            drawMinecraftPanel(guiGraphics, x, y, 200, 100);
            guiGraphics.m_280137_(f_96547_, "§lConfirm Buy Order", x + 100, y + 8, WarehouseTheme.activeTheme.textColor);

            ItemStack stack = selectedListingSlot.m_7993_();
            int qty = Integer.parseInt(buyOrderQtyField.m_94155_());
            long price = Long.parseLong(buyOrderPriceField.m_94155_());
            // The product is computed in long, so 9999 times a nine-digit price fits.
            long total = qty * price;

            List<String> text = new ArrayList<>();
            text.add(Component.m_237110_("welrolin.gui.confirm_buy_order_question", stack.m_41786_()).getString());
            text.add(Component.m_237110_("welrolin.gui.confirm_buy_order_details", qty, price, selectedCurrency).getString());
            text.add(Component.m_237110_("welrolin.gui.confirm_buy_order_total", total, selectedCurrency).getString());

            for (int i = 0; i < text.size(); i++) {
                guiGraphics.m_280137_(f_96547_, text.get(i), x + 100, y + 28 + (i * 12), WarehouseTheme.activeTheme.textColor);
            }

            drawMinecraftButton(guiGraphics, x + 15, y + 78, 80, 14, true);
            guiGraphics.m_280653_(f_96547_, Component.m_237115_("welrolin.gui.place_order"), x + 55, y + 81, 0xFF55FF55);

            drawMinecraftButton(guiGraphics, x + 105, y + 78, 80, 14, true);
            guiGraphics.m_280653_(f_96547_, Component.m_237115_("welrolin.gui.cancel"), x + 145, y + 81, 0xFFFF5555);

        } else if (activeOverlay == 6) {
            // OPEN CHOOSE ACTION MODAL (Sell, Buy Order or Auction)
            guiGraphics.m_280509_(x - 2, y - 2, x + 202, y + 122, 0xFF8B8B8B); // Border frame
            // The grey fill drawn first, 2 pixels larger on each side, shows around the panel as a
            // frame.
            drawMinecraftPanel(guiGraphics, x, y, 200, 120);
            
            guiGraphics.m_280137_(f_96547_, "§lNew Order", x + 100, y + 8, WarehouseTheme.activeTheme.textColor);
            
            // The modal tolerates a missing slot by drawing no item, although the right-click path
            // always sets one.
            ItemStack stack = selectedListingSlot != null ? selectedListingSlot.m_7993_() : ItemStack.f_41583_;
            if (!stack.m_41619_()) {
                guiGraphics.m_280203_(stack, x + 92, y + 22);
                String itemName = stack.m_41786_().getString();
                String truncItemName = f_96547_.m_92834_(itemName, 160);
                if (truncItemName.length() < itemName.length()) {
                    truncItemName += "...";
                }
                guiGraphics.m_280137_(f_96547_, truncItemName, x + 100, y + 42, WarehouseTheme.activeTheme.textColor);
            }

            guiGraphics.m_280653_(f_96547_, Component.m_237115_("welrolin.gui.choose_listing_type"), x + 100, y + 55, WarehouseTheme.activeTheme.textInactiveColor);
            
            // Sell at fixed price button (orange)
            drawMinecraftButton(guiGraphics, x + 10, y + 68, 85, 14, true);
            String sellText = Component.m_237115_("welrolin.gui.sell_listing_btn").getString();
            guiGraphics.m_280056_(f_96547_, sellText, x + 52 - f_96547_.m_92895_(sellText) / 2, y + 71, 0xFFFF9900, true);
            
            // Place Buy Order button (green)
            drawMinecraftButton(guiGraphics, x + 105, y + 68, 85, 14, true);
            String buyText = Component.m_237115_("welrolin.gui.buy_order_btn").getString();
            guiGraphics.m_280056_(f_96547_, buyText, x + 148 - f_96547_.m_92895_(buyText) / 2, y + 71, 0xFF55FF55, true);
            
            // Start Auction button (gold)
            // Server orders have no auction form, so the server economy's view offers none
            drawMinecraftButton(guiGraphics, x + 10, y + 86, 85, 14, !isServerView());
            // In the server economy's view the auction button is drawn disabled with grey text,
            // and the click handler ignores it.
            String auctionText = Component.m_237115_("welrolin.gui.auction_btn").getString();
            guiGraphics.m_280056_(f_96547_, auctionText, x + 52 - f_96547_.m_92895_(auctionText) / 2, y + 89, isServerView() ? 0xFF7A7A7A : 0xFFFFD700, true);
            
            drawMinecraftButton(guiGraphics, x + 105, y + 86, 85, 14, true);
            String cancelText = Component.m_237115_("welrolin.gui.cancel_btn").getString();
            guiGraphics.m_280056_(f_96547_, cancelText, x + 148 - f_96547_.m_92895_(cancelText) / 2, y + 89, 0xFFFF5555, true);

        } else if (activeOverlay == 7) {
            // CONFIRM FULFILL BUY ORDER
            drawMinecraftPanel(guiGraphics, x, y, 200, 100);
            guiGraphics.m_280137_(f_96547_, "§lFulfill Buy Order", x + 100, y + 8, WarehouseTheme.activeTheme.textColor);

            if (selectedListing != null && selectedListingSlot != null) {
                ItemStack stack = selectedListingSlot.m_7993_();
                long price = selectedListing.priceEach;
                String currency = selectedListing.currencyGroup;
                // Same cap as openConfirmFulfillOverlay, recomputed each frame from the slot's
                // current stack, so a stack that shrinks lowers the maximum.
                int maxAvailable = selectedListing.isServerOrder ? stack.m_41613_() : Math.min(stack.m_41613_(), selectedListing.quantity - selectedListing.soldQuantity);
                
                int qtyToFulfill = 1;
                try {
                    qtyToFulfill = Integer.parseInt(purchaseQtyField.m_94155_());
                } catch (NumberFormatException e) {
                    qtyToFulfill = 1;
                }
                // Amounts over the cap are written back into the field; amounts under 1 are raised
                // to 1 only for the earnings line.
                if (qtyToFulfill > maxAvailable) {
                    qtyToFulfill = maxAvailable;
                    purchaseQtyField.m_94144_(String.valueOf(maxAvailable));
                } else if (qtyToFulfill < 1) {
                    qtyToFulfill = 1;
                }
                // Earnings are the amount given times the order's price each, in the order's own
                // currency.
                long totalEarnings = qtyToFulfill * price;
                
                guiGraphics.m_280614_(f_96547_, Component.m_237115_("welrolin.gui.qty_to_sell"), x + 35, y + 42, WarehouseTheme.activeTheme.textColor, false);
                purchaseQtyField.m_252865_(x + 95);
                purchaseQtyField.m_253211_(y + 40);
                purchaseQtyField.m_93674_(40);
                purchaseQtyField.m_88315_(guiGraphics, mouseX, mouseY, partialTick);
                guiGraphics.m_280056_(f_96547_, "/ " + maxAvailable, x + 140, y + 42, 0x606060, false);

                guiGraphics.m_280653_(f_96547_, Component.m_237110_("welrolin.gui.fulfill_buy_order_earnings", totalEarnings, currency), x + 100, y + 60, WarehouseTheme.activeTheme.textColor);
            }

            drawMinecraftButton(guiGraphics, x + 15, y + 78, 80, 14, true);
            guiGraphics.m_280653_(f_96547_, Component.m_237115_("welrolin.gui.fulfill"), x + 55, y + 81, 0xFF55FF55);

            drawMinecraftButton(guiGraphics, x + 105, y + 78, 80, 14, true);
            guiGraphics.m_280653_(f_96547_, Component.m_237115_("welrolin.gui.cancel"), x + 145, y + 81, 0xFFFF5555);
            
        } else if (activeOverlay == 8) {
            // SETUP AUCTION LISTING
            drawMinecraftPanel(guiGraphics, x, y, 200, 120);
            guiGraphics.m_280653_(f_96547_, Component.m_237115_("welrolin.gui.list_item_auction"), x + 100, y + 8, WarehouseTheme.activeTheme.textColor);

            ItemStack stack = selectedListingSlot.m_7993_();
            guiGraphics.m_280203_(stack, x + 15, y + 25);
            guiGraphics.m_280370_(f_96547_, stack, x + 15, y + 25);
            guiGraphics.m_280056_(f_96547_, stack.m_41786_().getString(), x + 38, y + 29, WarehouseTheme.activeTheme.textColor, false);

            // Starting price input
            guiGraphics.m_280614_(f_96547_, Component.m_237115_("welrolin.gui.start_price"), x + 15, y + 50, WarehouseTheme.activeTheme.textColor, false);
            priceInput.m_252865_(x + 80);
            priceInput.m_253211_(y + 48);
            priceInput.m_93674_(50);
            priceInput.m_88315_(guiGraphics, mouseX, mouseY, partialTick);

            // Currency Selector Box
            drawMinecraftButton(guiGraphics, x + 135, y + 48, 50, 12, true);
            guiGraphics.m_280137_(f_96547_, selectedCurrency, x + 160, y + 50, 0xFFFFFF);

            // Show average price budget tips
            String itemId = BuiltInRegistries.f_257033_.m_7981_(stack.m_41720_()).toString();
            double avgPrice = ClientAveragePriceCache.getAveragePrice(itemId, selectedCurrency);
            if (avgPrice > 0.0) {
                long minPrice = Math.max(1, (long) Math.floor(avgPrice * 0.5));
                long maxPrice = (long) Math.ceil(avgPrice * 1.5);
                String avgText = Component.m_237110_("welrolin.gui.avg_price_range", avgPrice, minPrice, maxPrice).getString();
                guiGraphics.m_280056_(f_96547_, avgText, x + 15, y + 68, 0x664400, false);
            } else {
                guiGraphics.m_280614_(f_96547_, Component.m_237115_("welrolin.gui.avg_price_none"), x + 15, y + 68, WarehouseTheme.activeTheme.textInactiveColor, false);
            }

            // Duration
            drawMinecraftButton(guiGraphics, x + 15, y + 86, 80, 14, true);
            guiGraphics.m_280653_(f_96547_, Component.m_237110_("welrolin.gui.hours", listingDurationHours), x + 55, y + 89, 0xFFFFFF);
            
            // Public / Anonymous
            drawMinecraftButton(guiGraphics, x + 100, y + 86, 80, 14, true);
            guiGraphics.m_280653_(f_96547_, listAnonymously ? Component.m_237115_("welrolin.gui.anonymous") : Component.m_237115_("welrolin.gui.public"), x + 140, y + 89, 0xFFFFFF);

            drawMinecraftButton(guiGraphics, x + 15, y + 104, 80, 12, true);
            guiGraphics.m_280653_(f_96547_, Component.m_237115_("welrolin.gui.next"), x + 55, y + 106, 0xFFFFFF);
            
            drawMinecraftButton(guiGraphics, x + 100, y + 104, 80, 12, true);
            guiGraphics.m_280653_(f_96547_, Component.m_237115_("welrolin.gui.cancel"), x + 140, y + 106, 0xFFFFFF);

        } else if (activeOverlay == 9) {
            // CONFIRM AUCTION LISTING
            drawMinecraftPanel(guiGraphics, x, y, 200, 100);
            guiGraphics.m_280137_(f_96547_, "§lConfirm Auction", x + 100, y + 8, WarehouseTheme.activeTheme.textColor);

            ItemStack stack = selectedListingSlot.m_7993_();
            long price = Long.parseLong(priceInput.m_94155_());
            // Auctions pay the same duration fee as fixed listings, computed from the same config
            // value.
            long fee = (long) Math.ceil(listingDurationHours * ModConfig.get().listingFeePerHour);
            
            List<String> text = new ArrayList<>();
            text.add(Component.m_237110_("welrolin.gui.confirm_auction_question", stack.m_41786_(), stack.m_41613_()).getString());
            text.add(Component.m_237110_("welrolin.gui.confirm_auction_price", price, selectedCurrency).getString());
            text.add(Component.m_237110_("welrolin.gui.confirm_listing_duration", listingDurationHours).getString());
            text.add(Component.m_237110_("welrolin.gui.confirm_listing_fee", fee, selectedCurrency).getString());

            for (int i = 0; i < text.size(); i++) {
                guiGraphics.m_280137_(f_96547_, text.get(i), x + 100, y + 25 + (i * 11), WarehouseTheme.activeTheme.textColor);
            }

            drawMinecraftButton(guiGraphics, x + 15, y + 78, 80, 14, true);
            guiGraphics.m_280653_(f_96547_, Component.m_237115_("welrolin.gui.confirm"), x + 55, y + 81, 0xFF55FF55);

            drawMinecraftButton(guiGraphics, x + 105, y + 78, 80, 14, true);
            guiGraphics.m_280653_(f_96547_, Component.m_237115_("welrolin.gui.cancel"), x + 145, y + 81, 0xFFFF5555);

        } else if (activeOverlay == 10) {
            // PLACE BID ON AUCTION
            drawMinecraftPanel(guiGraphics, x, y, 200, 100);
            guiGraphics.m_280653_(f_96547_, Component.m_237115_("welrolin.gui.place_bid_title"), x + 100, y + 8, WarehouseTheme.activeTheme.textColor);

            if (selectedAuction != null) {
                ItemStack stack = selectedAuction.getItemStack();
                guiGraphics.m_280203_(stack, x + 15, y + 22);
                guiGraphics.m_280370_(f_96547_, stack, x + 15, y + 22);
                guiGraphics.m_280056_(f_96547_, stack.m_41786_().getString(), x + 38, y + 26, WarehouseTheme.activeTheme.textColor, false);

                long current = selectedAuction.currentBid > 0 ? selectedAuction.currentBid : selectedAuction.startPrice;
                // The displayed minimum follows the same rule that prefilled the field in
                // openPlaceBidOverlay.
                long minBid = selectedAuction.currentBid > 0 ? current + ModConfig.get().minBidIncrement : selectedAuction.startPrice;
                
                guiGraphics.m_280614_(f_96547_, Component.m_237110_("welrolin.gui.place_bid_current", current, selectedAuction.currencyGroup), x + 15, y + 42, WarehouseTheme.activeTheme.textColor, false);
                guiGraphics.m_280614_(f_96547_, Component.m_237110_("welrolin.gui.place_bid_min", minBid, selectedAuction.currencyGroup), x + 15, y + 54, WarehouseTheme.activeTheme.textColor, false);

                guiGraphics.m_280614_(f_96547_, Component.m_237115_("welrolin.gui.your_bid"), x + 15, y + 68, WarehouseTheme.activeTheme.textColor, false);
                priceInput.m_252865_(x + 75);
                priceInput.m_253211_(y + 66);
                priceInput.m_93674_(60);
                priceInput.m_88315_(guiGraphics, mouseX, mouseY, partialTick);
                guiGraphics.m_280056_(f_96547_, selectedAuction.currencyGroup, x + 140, y + 68, WarehouseTheme.activeTheme.textColor, false);
            }

            drawMinecraftButton(guiGraphics, x + 15, y + 80, 80, 14, true);
            guiGraphics.m_280653_(f_96547_, Component.m_237115_("welrolin.gui.bid"), x + 55, y + 83, 0xFF55FF55);

            drawMinecraftButton(guiGraphics, x + 105, y + 80, 80, 14, true);
            guiGraphics.m_280137_(f_96547_, "Cancel", x + 145, y + 83, 0xFFFF5555);

        }

        // Render open dropdown menus on top of everything
        if (categoryDropdownOpen && activeOverlay == 0 && (currentTab == 0 || currentTab == 1)) {
            // Positioned just below the category button, at ahX + 112, the same origin the click
            // handler tests.
            int dropdownX = f_97735_ + warehouseWidth + 112;
            int dropdownY = f_97736_ + 30;
            int itemHeight = 12;
            int width = 80;
            // Seven categories make 7 * 12 + 4 = 88 pixels, with 2 pixels of padding at the top
            // and bottom.
            int height = categories.size() * itemHeight + 4;
            
            WarehouseTheme theme = WarehouseTheme.activeTheme;
            drawMinecraftPanel(guiGraphics, dropdownX, dropdownY, width, height);
            
            for (int i = 0; i < categories.size(); i++) {
                String cat = categories.get(i);
                int itemY = dropdownY + 2 + i * itemHeight;
                // Hover uses inclusive bounds, so a pixel on the border between two rows counts
                // for both, as it does in the click handler.
                boolean hovered = mouseX >= dropdownX && mouseX <= dropdownX + width && mouseY >= itemY && mouseY <= itemY + itemHeight;
                
                if (hovered) {
                    guiGraphics.m_280509_(dropdownX + 2, itemY, dropdownX + width - 2, itemY + itemHeight, theme.panelShadow);
                }
                
                // Same translation rule as updateCategories: fixed names use translation keys,
                // others are literal text.
                Component displayName = (cat.equals("All") || cat.equals("Weapons") || cat.equals("Armor") || cat.equals("Tools") || cat.equals("Resources") || cat.equals("Blocks") || cat.equals("Uncategorized"))
                        ? Component.m_237115_("welrolin.category." + cat.toLowerCase())
                        : Component.m_237113_(cat);
                
                int textColor = hovered ? theme.textActiveColor : theme.textColor;
                guiGraphics.m_280614_(f_96547_, displayName, dropdownX + 6, itemY + 2, textColor, false);
            }
        }

        // Render currency dropdown menu on top if open
        if (currencyDropdownOpen && (activeOverlay == 1 || activeOverlay == 4 || activeOverlay == 8)) {
            int dropdownX, dropdownY;
            // The buy-order panel is wider, so its list sits under its own currency box; the other
            // two setups share one position.
            if (activeOverlay == 4) {
                int w_buy = 230;
                int h_buy = 100;
                int x_buy = f_97735_ + f_97726_ / 2 - w_buy / 2;
                int y_buy = f_97736_ + f_97727_ / 2 - h_buy / 2;
                dropdownX = x_buy + 157;
                dropdownY = y_buy + 55;
            } else {
                dropdownX = x + 135;
                dropdownY = y + 60;
            }
            // The list is rebuilt every frame, so currencies that reach the client cache while the
            // list is open appear at once.
            List<String> currencies = getCurrencyTypes();
            int itemHeight = 12;
            int height = currencies.size() * itemHeight + 4;
            int width = 60;
            
            drawMinecraftPanel(guiGraphics, dropdownX, dropdownY, width, height);
            
            for (int i = 0; i < currencies.size(); i++) {
                String curr = currencies.get(i);
                int itemY = dropdownY + 2 + i * itemHeight;
                boolean hovered = mouseX >= dropdownX && mouseX <= dropdownX + width && mouseY >= itemY && mouseY <= itemY + itemHeight;
                
                guiGraphics.m_280509_(dropdownX + 2, itemY, dropdownX + width - 2, itemY + itemHeight, hovered ? 0xFF5555FF : 0xFFC6C6C6);
                guiGraphics.m_280056_(f_96547_, curr, dropdownX + 6, itemY + 2, hovered ? 0xFFFFFF : 0x303030, false);
            }
        }

        // Pops the pose pushed at the top, restoring the depth for later drawing.
        guiGraphics.m_280168_().m_85849_();
    }

    /**
     * Draws the single tooltip that applies, checked in order: currency sidebar, hovered slot,
     * browse card, auction card, my-listings row, inbox row, and finally the superclass; each hit
     * draws and returns.
     */
    @Override
    protected void m_280072_(@NotNull GuiGraphics guiGraphics, int mouseX, int mouseY) {
        // Block tooltips if an overlay is showing
        if (activeOverlay != 0) return;

        int x = f_97735_; 
        int y = f_97736_;

        // 1. Is hovering a currency icon tab on the left?
        Map<String, ClientCurrencyCache.Entry> balances = ClientCurrencyCache.getBalances();
        // Sidebar rows are matched by position in the balances map, the same order and 26-pixel
        // step used when the sidebar is drawn.
        if (!balances.isEmpty()) {
            int tabWidth = 75;
            int rowHeight = 26;
            int tabX = x - tabWidth;
            int tabY = y + 16;
            
            int idx = 0;
            for (Map.Entry<String, ClientCurrencyCache.Entry> entry : balances.entrySet()) {
                String groupName = entry.getKey();
                ClientCurrencyCache.Entry bal = entry.getValue();
                
                int iy = tabY + 4 + idx * rowHeight;
                // Each row reaches from the sidebar's left edge up to the warehouse panel's left
                // edge.
                if (mouseX >= tabX && mouseX <= x && mouseY >= iy && mouseY <= iy + rowHeight) {
                    List<Component> tooltip = new ArrayList<>();
                    tooltip.add(Component.m_237113_("§6Currency Group: §l" + groupName.toUpperCase()));
                    tooltip.add(Component.m_237113_("§7Warehouse: " + formatFullBalance(bal.warehouse)));
                    tooltip.add(Component.m_237113_("§7Inventory: " + formatFullBalance(bal.inventory)));
                    tooltip.add(Component.m_237113_("§aTotal: " + formatFullBalance(bal.total())));
                    guiGraphics.m_280666_(f_96547_, tooltip, mouseX, mouseY);
                    return;
                }
                idx++;
            }
        }

        // 2. Render slot and card tooltips manually
        int ahX = f_97735_ + warehouseWidth;
        int startY = f_97736_ + 36;

        // a. Is hovering an inventory or warehouse slot?
        if (this.f_97734_ != null && this.f_97734_.m_6657_()) {
            // The hovered slot's tooltip is built by hand so lock reasons and average prices can
            // be added.
            ItemStack stack = this.f_97734_.m_7993_();
            List<Component> tooltip = new ArrayList<>(this.m_280553_(stack));
            
            // If tooltip of a locked warehouse slot, append message!
            if (this.f_97734_.f_40219_ < f_97732_.totalWarehouseSlots) {
                String key = f_97732_.activeTab + ":" + this.f_97734_.f_40219_;
                if (f_97732_.clientLockedSlots.containsKey(key)) {
                    String reason = f_97732_.clientLockedSlots.get(key);
                    tooltip.add(Component.m_237113_("§cListed on AH: " + reason));
                }
            }

            ClientAveragePriceCache.appendAveragePriceTooltip(stack, tooltip);
            guiGraphics.m_280666_(f_96547_, tooltip, mouseX, mouseY);
            return;
        }

        // b. Is hovering a Browse Card?
        if (currentTab == 0 && !browseListings.isEmpty()) {
            // Card positions are recomputed with the same formula as the drawing code, so a hover
            // always maps to the card under the cursor.
            int visibleRows = 4;
            int totalVisible = visibleRows * 2;
            int totalItems = browseListings.size();

            for (int k = 0; k < totalVisible; k++) {
                int itemIdx = (browseScrollIndex * 2) + k;
                if (itemIdx >= totalItems) break;
                
                int row = k / 2;
                int col = k % 2;

                int cardX = col == 0 ? ahX + 6 : ahX + 6 + 112;
                int cardY = startY + row * 38;

                if (mouseX >= cardX && mouseX <= cardX + 108 && mouseY >= cardY && mouseY <= cardY + 36) {
                    AHDatabaseManager.Listing l = browseListings.get(itemIdx);
                    ItemStack stack = l.getItemStack();
                    if (!stack.m_41619_()) {
                        List<Component> tooltip = new ArrayList<>(this.m_280553_(stack));
                        tooltip.add(Component.m_237113_("§eListing ID: " + l.id));
                        tooltip.add(Component.m_237113_("§6Price each: " + l.priceEach + " " + l.currencyGroup));
                        // The role names the side: server orders show whether the server buys or
                        // sells, player listings show buyer or seller.
                        String role = l.isServerOrder ? (l.isBuyOrder ? "ServerBuys" : "ServerSells") : (l.isBuyOrder ? "Buyer" : "Seller");
                        // Anonymous listings hide the name even for server orders; otherwise
                        // server orders show Server.
                        String nameStr = l.anonymous ? "Anonymous" : (l.isServerOrder ? "Server" : l.sellerName);
                        tooltip.add(Component.m_237113_("§b" + role + ": " + nameStr));
                        
                        ClientAveragePriceCache.appendAveragePriceTooltip(stack, tooltip);
                        guiGraphics.m_280666_(f_96547_, tooltip, mouseX, mouseY);
                        return;
                    }
                }
            }
        }

        // c. Is hovering an Auction Card?
        if (currentTab == 1 && !activeAuctionsList.isEmpty()) {
            int visibleRows = 4;
            int totalVisible = visibleRows * 2;
            int totalItems = activeAuctionsList.size();

            for (int k = 0; k < totalVisible; k++) {
                int itemIdx = (browseScrollIndex * 2) + k;
                if (itemIdx >= totalItems) break;
                
                int row = k / 2;
                int col = k % 2;

                int cardX = col == 0 ? ahX + 6 : ahX + 6 + 112;
                int cardY = startY + row * 38;

                if (mouseX >= cardX && mouseX <= cardX + 108 && mouseY >= cardY && mouseY <= cardY + 36) {
                    AHDatabaseManager.AuctionListing a = activeAuctionsList.get(itemIdx);
                    ItemStack stack = a.getItemStack();
                    if (!stack.m_41619_()) {
                        List<Component> tooltip = new ArrayList<>(this.m_280553_(stack));
                        tooltip.add(Component.m_237113_("§eAuction ID: " + a.id));
                        
                        long current = a.currentBid > 0 ? a.currentBid : a.startPrice;
                        tooltip.add(Component.m_237113_("§6Current Bid: " + current + " " + a.currencyGroup));
                        
                        long secs = a.getSecondsRemaining();
                        String timeStr = secs <= 0 ? Component.m_237115_("welrolin.gui.ended").getString() : Component.m_237110_("welrolin.gui.time_left", secs / 3600, (secs % 3600) / 60).getString();
                        tooltip.add(Component.m_237113_("§dTime Remaining: " + timeStr));
                        
                        String sellerName = a.anonymous ? "Anonymous" : a.sellerName;
                        tooltip.add(Component.m_237113_("§bSeller: " + sellerName));

                        ClientAveragePriceCache.appendAveragePriceTooltip(stack, tooltip);
                        guiGraphics.m_280666_(f_96547_, tooltip, mouseX, mouseY);
                        return;
                    }
                }
            }
        }

        // d. Is hovering a my listings card?
        if (currentTab == 2 && !isServerView() && mouseX >= ahX + 6 && mouseX <= ahX + 234) {
            // Rows are counted through the four lists in drawing order, so the fifth row on screen
            // maps to the same object here.
            int idx = 0;
            for (AHDatabaseManager.Listing l : myListings) {
                if (idx >= 5) break;
                int rowY = startY + idx * 30;
                if (mouseY >= rowY && mouseY <= rowY + 28) {
                    ItemStack stack = l.getItemStack();
                    List<Component> tooltip = new ArrayList<>(this.m_280553_(stack));
                    tooltip.add(Component.m_237113_("§eListing ID: " + l.id));
                    tooltip.add(Component.m_237113_("§bProgress: " + l.soldQuantity + " / " + l.quantity + " units sold."));
                    // Earnings shown are sold quantity times price each, for example 3 sold at 40
                    // gives 120.
                    tooltip.add(Component.m_237113_("§6Earnings: " + (l.soldQuantity * l.priceEach) + " " + l.currencyGroup));
                    
                    ClientAveragePriceCache.appendAveragePriceTooltip(stack, tooltip);
                    guiGraphics.m_280666_(f_96547_, tooltip, mouseX, mouseY);
                    return;
                }
                idx++;
            }
            for (AHDatabaseManager.BuyOrder o : myBuyOrders) {
                if (idx >= 5) break;
                int rowY = startY + idx * 30;
                if (mouseY >= rowY && mouseY <= rowY + 28) {
                    // Buy orders have no stored stack, so the tooltip starts from a default stack
                    // of the item id.
                    ItemStack dummy = BuiltInRegistries.f_257033_.m_7745_(new ResourceLocation(o.itemId)).m_7968_();
                    List<Component> tooltip = new ArrayList<>();
                    tooltip.add(Component.m_237113_("§eBuy Order ID: " + o.id));
                    tooltip.add(dummy.m_41786_());
                    tooltip.add(Component.m_237113_("§bProgress: " + o.filledQuantity + " / " + o.quantity + " units bought."));
                    tooltip.add(Component.m_237113_("§6Bid price: " + o.priceEach + " " + o.currencyGroup));
                    
                    ClientAveragePriceCache.appendAveragePriceTooltip(dummy, tooltip);
                    guiGraphics.m_280666_(f_96547_, tooltip, mouseX, mouseY);
                    return;
                }
                idx++;
            }
            for (AHDatabaseManager.AuctionListing a : myAuctions) {
                if (idx >= 5) break;
                int rowY = startY + idx * 30;
                if (mouseY >= rowY && mouseY <= rowY + 28) {
                    ItemStack stack = a.getItemStack();
                    List<Component> tooltip = new ArrayList<>(this.m_280553_(stack));
                    tooltip.add(Component.m_237113_("§eAuction ID: " + a.id));
                    long price = a.currentBid > 0 ? a.currentBid : a.startPrice;
                    tooltip.add(Component.m_237113_("§6Current Bid: " + price + " " + a.currencyGroup));
                    long secs = a.getSecondsRemaining();
                    String timeStr = secs <= 0 ? Component.m_237115_("welrolin.gui.ended").getString() : Component.m_237110_("welrolin.gui.time_left", secs / 3600, (secs % 3600) / 60).getString();
                    tooltip.add(Component.m_237113_("§dTime Remaining: " + timeStr));
                    ClientAveragePriceCache.appendAveragePriceTooltip(stack, tooltip);
                    guiGraphics.m_280666_(f_96547_, tooltip, mouseX, mouseY);
                    return;
                }
                idx++;
            }
            for (AHDatabaseManager.AuctionListing a : myBids) {
                if (idx >= 5) break;
                int rowY = startY + idx * 30;
                if (mouseY >= rowY && mouseY <= rowY + 28) {
                    ItemStack stack = a.getItemStack();
                    List<Component> tooltip = new ArrayList<>(this.m_280553_(stack));
                    tooltip.add(Component.m_237113_("§eAuction ID: " + a.id));
                    tooltip.add(Component.m_237113_("§6Current Bid: " + a.currentBid + " " + a.currencyGroup));
                    boolean isHighest = a.currentBidderUuid != null && a.currentBidderUuid.equals(Minecraft.m_91087_().f_91074_.m_20148_());
                    tooltip.add(Component.m_237113_(isHighest ? "§aStatus: Highest Bidder" : "§cStatus: Outbid"));
                    long secs = a.getSecondsRemaining();
                    String timeStr = secs <= 0 ? Component.m_237115_("welrolin.gui.ended").getString() : Component.m_237110_("welrolin.gui.time_left", secs / 3600, (secs % 3600) / 60).getString();
                    tooltip.add(Component.m_237113_("§dTime Remaining: " + timeStr));
                    ClientAveragePriceCache.appendAveragePriceTooltip(stack, tooltip);
                    guiGraphics.m_280666_(f_96547_, tooltip, mouseX, mouseY);
                    return;
                }
                idx++;
            }
        }

        // e. Is hovering an inbox message?
        if (currentTab == 3 && !inboxMessages.isEmpty() && mouseX >= ahX + 6 && mouseX <= ahX + 234) {
            // Only the first five messages are drawn, so only they can show a tooltip.
            for (int i = 0; i < Math.min(inboxMessages.size(), 5); i++) {
                int rowY = startY + i * 30;
                if (mouseY >= rowY && mouseY <= rowY + 28) {
                    AHDatabaseManager.InboxMessage m = inboxMessages.get(i);
                    // Messages with both an item and currency show the item tooltip; a message
                    // with neither shows none.
                    if (m.itemSnbt != null && !m.itemSnbt.isEmpty()) {
                        ItemStack stack = AHDatabaseManager.snbtToItem(m.itemSnbt);
                        List<Component> tooltip = new ArrayList<>(this.m_280553_(stack));
                        if (m.isClaimed) {
                            tooltip.add(Component.m_237115_("welrolin.gui.claimed"));
                        } else {
                            tooltip.add(Component.m_237115_("welrolin.gui.click_to_claim"));
                        }
                        ClientAveragePriceCache.appendAveragePriceTooltip(stack, tooltip);
                        guiGraphics.m_280666_(f_96547_, tooltip, mouseX, mouseY);
                        return;
                    } else if (m.currencyAmount > 0) {
                        List<Component> tooltip = new ArrayList<>();
                        tooltip.add(Component.m_237110_("welrolin.gui.reward", m.currencyAmount, m.currencyGroup));
                        if (m.isClaimed) {
                            tooltip.add(Component.m_237115_("welrolin.gui.claimed"));
                        } else {
                            tooltip.add(Component.m_237115_("welrolin.gui.click_to_claim"));
                        }
                        guiGraphics.m_280666_(f_96547_, tooltip, mouseX, mouseY);
                        return;
                    }
                }
            }
        }

        // Reached only when nothing above matched.
        super.m_280072_(guiGraphics, mouseX, mouseY);
    }

    /**
     * Handles a click in priority order: category list, overlays (which swallow every click),
     * warehouse tabs, auction tabs, right-click listing menu, cards, cancel buttons, inbox rows,
     * search field, then the superclass.
     */
    @Override
    public boolean m_6375_(double mouseX, double mouseY, int button) {
        // 0. Intercept Category Dropdown
        if (categoryDropdownOpen && activeOverlay == 0 && (currentTab == 0 || currentTab == 1)) {
            // Same position and size as the drawn list; both must change together.
            int dropdownX = f_97735_ + warehouseWidth + 112;
            int dropdownY = f_97736_ + 30;
            int width = 80;
            int itemHeight = 12;
            int height = categories.size() * itemHeight + 4;

            if (mouseX >= dropdownX && mouseX <= dropdownX + width && mouseY >= dropdownY && mouseY <= dropdownY + height) {
                for (int i = 0; i < categories.size(); i++) {
                    int itemY = dropdownY + 2 + i * itemHeight;
                    if (mouseY >= itemY && mouseY <= itemY + itemHeight) {
                        // Picking an entry updates the button label and requests data at once,
                        // then closes the list.
                        activeCategoryIndex = i;
                        String catName = categories.get(i);
                        Component displayName = (catName.equals("All") || catName.equals("Weapons") || catName.equals("Armor") || catName.equals("Tools") || catName.equals("Resources") || catName.equals("Blocks") || catName.equals("Uncategorized"))
                                ? Component.m_237115_("welrolin.category." + catName.toLowerCase())
                                : Component.m_237113_(catName);
                        btnCategoryFilter.m_93666_(Component.m_237110_("welrolin.gui.category_filter", displayName));
                        requestDataSync();
                        categoryDropdownOpen = false;
                        break;
                    }
                }
                // Any click inside the list's rectangle is consumed, even in the padding between
                // rows.
                return true;
            } else {
                // A click on the category button itself leaves the list open here and goes on to
                // the later handlers; a click elsewhere closes it and is still handled normally.
                boolean clickedButton = mouseX >= f_97735_ + warehouseWidth + 112 && mouseX <= f_97735_ + warehouseWidth + 112 + 60 && mouseY >= f_97736_ + 18 && mouseY <= f_97736_ + 18 + 12;
                if (!clickedButton) {
                    categoryDropdownOpen = false;
                }
            }
        }

        // 1. Intercept Overlays
        if (activeOverlay != 0) {
            // Recomputes the same centre as renderOverlays; every rectangle below is relative to
            // it.
            int x = f_97735_ + f_97726_ / 2 - 100;
            int y = f_97736_ + f_97727_ / 2 - 50;
            
            // Intercept Currency Dropdown inside popup overlays
            if (currencyDropdownOpen && (activeOverlay == 1 || activeOverlay == 4 || activeOverlay == 8)) {
                // The dropdown is tested before any overlay button, so while it is open no other
                // overlay control can be hit.
                int dropdownX, dropdownY;
                if (activeOverlay == 4) {
                    int w_buy = 230;
                    int h_buy = 100;
                    int x_buy = f_97735_ + f_97726_ / 2 - w_buy / 2;
                    int y_buy = f_97736_ + f_97727_ / 2 - h_buy / 2;
                    dropdownX = x_buy + 157;
                    dropdownY = y_buy + 55;
                } else {
                    dropdownX = x + 135;
                    dropdownY = y + 60;
                }
                List<String> currencies = getCurrencyTypes();
                int width = 60;
                int itemHeight = 12;
                
                if (mouseX >= dropdownX && mouseX <= dropdownX + width) {
                    for (int i = 0; i < currencies.size(); i++) {
                        int itemY = dropdownY + 2 + i * itemHeight;
                        if (mouseY >= itemY && mouseY <= itemY + itemHeight) {
                            selectedCurrency = currencies.get(i);
                            currencyDropdownOpen = false;
                            return true;
                        }
                    }
                }
                // A click outside the entries closes the list and is consumed, so it does not also
                // press the control underneath.
                currencyDropdownOpen = false;
                return true;
            }

            if (activeOverlay == 1) {
                // A click on the field passes true to its m_93692_ and stops; any other click
                // passes false before the buttons are tested.
                if (priceInput.m_6375_(mouseX, mouseY, button)) {
                    priceInput.m_93692_(true);
                    return true;
                } else {
                    priceInput.m_93692_(false);
                }

                // Check currency dropdown toggle button
                if (mouseX >= x + 135 && mouseX <= x + 185 && mouseY >= y + 48 && mouseY <= y + 60) {
                    // Opens the currency list; the next click will be taken by the dropdown branch
                    // above.
                    currencyDropdownOpen = true;
                    return true;
                }

                // Check duration cycle button
                if (mouseX >= x + 15 && mouseX <= x + 95 && mouseY >= y + 82 && mouseY <= y + 96) {
                    // Steps the duration once per click.
                    cycleListingDuration();
                    return true;
                }

                // Check anonymous toggle button
                if (mouseX >= x + 100 && mouseX <= x + 180 && mouseY >= y + 82 && mouseY <= y + 96) {
                    listAnonymously = !listAnonymously;
                    return true;
                }

                // Auto-refill box
                if (mouseX >= x + 15 && mouseX <= x + 180 && mouseY >= y + 98 && mouseY <= y + 112) {
                    // The toggle persists after this overlay closes, and later listings reuse it.
                    autoRefill = !autoRefill;
                    return true;
                }

                // Next
                if (mouseX >= x + 15 && mouseX <= x + 95 && mouseY >= y + 116 && mouseY <= y + 128) {
                    // Next only validates; on failure the overlay stays at setup.
                    openConfirmListingOverlay();
                    return true;
                }

                // Cancel
                if (mouseX >= x + 100 && mouseX <= x + 180 && mouseY >= y + 116 && mouseY <= y + 128) {
                    cancelOverlay();
                    return true;
                }

            } else if (activeOverlay == 2) {
                // Confirm
                if (mouseX >= x + 15 && mouseX <= x + 95 && mouseY >= y + 78 && mouseY <= y + 92) {
                    // Sends the listing and closes the overlay; the lists refresh only when the
                    // server replies to a later request.
                    confirmListing();
                    return true;
                }

                // Cancel
                if (mouseX >= x + 105 && mouseX <= x + 185 && mouseY >= y + 78 && mouseY <= y + 92) {
                    cancelOverlay();
                    return true;
                }

            } else if (activeOverlay == 3 || activeOverlay == 7) {
                // Quantity purchase field
                if (purchaseQtyField.m_6375_(mouseX, mouseY, button)) {
                    // Overlays 3 and 7 share one field and one button layout, and only the confirm
                    // action differs.
                    purchaseQtyField.m_93692_(true);
                    return true;
                } else {
                    purchaseQtyField.m_93692_(false);
                }

                // Confirm
                if (mouseX >= x + 15 && mouseX <= x + 95 && mouseY >= y + 78 && mouseY <= y + 92) {
                    // Overlay 7 fulfils a buy order with the player's items; overlay 3 buys from a
                    // listing.
                    if (activeOverlay == 7) {
                        confirmFulfillBuyOrder();
                    } else {
                        confirmPurchase();
                    }
                    return true;
                }
                // Cancel
                if (mouseX >= x + 105 && mouseX <= x + 185 && mouseY >= y + 78 && mouseY <= y + 92) {
                    cancelOverlay();
                    return true;
                }

            } else if (activeOverlay == 4) {
                // The buy-order setup uses its own wider panel, so its rectangles are measured
                // from x_buy and y_buy.
                int w_buy = 230;
                int h_buy = 100;
                int x_buy = f_97735_ + f_97726_ / 2 - w_buy / 2;
                int y_buy = f_97736_ + f_97727_ / 2 - h_buy / 2;

                // The quantity field is tested before the price field; they do not overlap, so at
                // most one takes the click.
                if (buyOrderQtyField.m_6375_(mouseX, mouseY, button)) {
                    buyOrderQtyField.m_93692_(true);
                    return true;
                } else {
                    buyOrderQtyField.m_93692_(false);
                }
                if (buyOrderPriceField.m_6375_(mouseX, mouseY, button)) {
                    buyOrderPriceField.m_93692_(true);
                    return true;
                } else {
                    buyOrderPriceField.m_93692_(false);
                }

                // Check currency dropdown toggle button
                if (mouseX >= x_buy + 182 && mouseX <= x_buy + 217 && mouseY >= y_buy + 43 && mouseY <= y_buy + 55) {
                    currencyDropdownOpen = true;
                    return true;
                }

                // Next
                if (mouseX >= x_buy + 15 && mouseX <= x_buy + 110 && mouseY >= y_buy + 75 && mouseY <= y_buy + 89) {
                    openConfirmBuyOrderOverlay();
                    return true;
                }

                // Cancel
                if (mouseX >= x_buy + 120 && mouseX <= x_buy + 215 && mouseY >= y_buy + 75 && mouseY <= y_buy + 89) {
                    cancelOverlay();
                    return true;
                }

            } else if (activeOverlay == 5) {
                // Confirm
                if (mouseX >= x + 15 && mouseX <= x + 95 && mouseY >= y + 78 && mouseY <= y + 92) {
                    confirmBuyOrder();
                    return true;
                }

                // Cancel
                if (mouseX >= x + 105 && mouseX <= x + 185 && mouseY >= y + 78 && mouseY <= y + 92) {
                    cancelOverlay();
                    return true;
                }

            } else if (activeOverlay == 6) {
                // Sell listing button top left
                if (mouseX >= x + 10 && mouseX <= x + 95 && mouseY >= y + 68 && mouseY <= y + 82) {
                    // Each setup opener returns early for an empty slot, leaving this modal open.
                    openListingSetupOverlay(selectedListingSlot);
                    return true;
                }
                // Place Buy Order button top right
                if (mouseX >= x + 105 && mouseX <= x + 190 && mouseY >= y + 68 && mouseY <= y + 82) {
                    openBuyOrderSetupOverlay(selectedListingSlot);
                    return true;
                }
                // Start Auction button bottom left
                if (!isServerView() && mouseX >= x + 10 && mouseX <= x + 95 && mouseY >= y + 86 && mouseY <= y + 100) {
                    // The auction choice is ignored in the server economy's view, matching the
                    // greyed button.
                    openAuctionSetupOverlay(selectedListingSlot);
                    return true;
                }
                // Cancel button bottom right
                if (mouseX >= x + 105 && mouseX <= x + 190 && mouseY >= y + 86 && mouseY <= y + 100) {
                    cancelOverlay();
                    return true;
                }

            } else if (activeOverlay == 8) {
                // Auction setup uses the same field handling as listing setup, but its rows sit 4
                // pixels lower.
                if (priceInput.m_6375_(mouseX, mouseY, button)) {
                    priceInput.m_93692_(true);
                    return true;
                } else {
                    priceInput.m_93692_(false);
                }

                // Check currency dropdown toggle button
                if (mouseX >= x + 135 && mouseX <= x + 185 && mouseY >= y + 48 && mouseY <= y + 60) {
                    currencyDropdownOpen = true;
                    return true;
                }

                // Duration
                if (mouseX >= x + 15 && mouseX <= x + 95 && mouseY >= y + 86 && mouseY <= y + 100) {
                    cycleListingDuration();
                    return true;
                }

                // Anonymous
                if (mouseX >= x + 100 && mouseX <= x + 180 && mouseY >= y + 86 && mouseY <= y + 100) {
                    listAnonymously = !listAnonymously;
                    return true;
                }

                // Next
                if (mouseX >= x + 15 && mouseX <= x + 95 && mouseY >= y + 104 && mouseY <= y + 116) {
                    openConfirmAuctionOverlay();
                    return true;
                }

                // Cancel
                if (mouseX >= x + 100 && mouseX <= x + 180 && mouseY >= y + 104 && mouseY <= y + 116) {
                    cancelOverlay();
                    return true;
                }

            } else if (activeOverlay == 9) {
                // Confirm
                if (mouseX >= x + 15 && mouseX <= x + 95 && mouseY >= y + 78 && mouseY <= y + 92) {
                    confirmAuction();
                    return true;
                }

                // Cancel
                if (mouseX >= x + 105 && mouseX <= x + 185 && mouseY >= y + 78 && mouseY <= y + 92) {
                    cancelOverlay();
                    return true;
                }

            } else if (activeOverlay == 10) {
                // The bid field takes the click before the buttons are tested.
                if (priceInput.m_6375_(mouseX, mouseY, button)) {
                    priceInput.m_93692_(true);
                    return true;
                } else {
                    priceInput.m_93692_(false);
                }

                // Bid Place button
                if (mouseX >= x + 15 && mouseX <= x + 95 && mouseY >= y + 80 && mouseY <= y + 94) {
                    confirmPlaceBid();
                    return true;
                }

                // Cancel button
                if (mouseX >= x + 105 && mouseX <= x + 185 && mouseY >= y + 80 && mouseY <= y + 94) {
                    cancelOverlay();
                    return true;
                }
            }
            // Any click not caught above is consumed so nothing behind the overlay reacts.
            return true; // Modal
        }

        // 2. Left warehouse tab clicking
        int tabY = f_97736_ - 14;
        if (mouseY >= tabY && mouseY <= tabY + 14) {
            // Left scroll arrow
            if (mouseX >= f_97735_ + 6 && mouseX <= f_97735_ + 18) {
                if (tabScrollOffset > 0) {
                    // The arrows consume clicks even when they cannot scroll, so a greyed arrow
                    // does nothing.
                    tabScrollOffset--;
                    playClickSound();
                }
                return true;
            }
            // Right scroll arrow
            int rightArrowX = f_97735_ + warehouseWidth - 18;
            if (mouseX >= rightArrowX && mouseX <= rightArrowX + 12) {
                // Scrolls right only while tabs remain past the window, matching the enable rule
                // used when drawing.
                if (tabScrollOffset + maxVisibleTabs < f_97732_.unlockedTabs) {
                    tabScrollOffset++;
                    playClickSound();
                }
                return true;
            }

            int tabStartX = f_97735_ + 20;
            int visibleCount = Math.min(f_97732_.unlockedTabs - tabScrollOffset, maxVisibleTabs);
            for (int i = 0; i < visibleCount; i++) {
                int tx = tabStartX + (i * 36);
                if (mouseX >= tx && mouseX <= tx + 34) {
                    // Tab switches go to the server through AHPackets.requestChangeTab; the screen
                    // changes no local state and waits for the menu to update.
                    int clickedTab = tabScrollOffset + i;
                    AHPackets.requestChangeTab(clickedTab);
                    playClickSound();
                    return true;
                }
            }
        }

        // 3. Click on AuctionHouse top tabs
        int ahX = f_97735_ + warehouseWidth;
        if (mouseY >= tabY && mouseY <= tabY + 14) {
            // These x ranges match the tab rectangles drawn by renderRightTabs.
            if (mouseX >= ahX + 6 && mouseX <= ahX + 51) { changeTab(0); return true; }
            if (mouseX >= ahX + 53 && mouseX <= ahX + 105) { changeTab(1); return true; }
            if (mouseX >= ahX + 107 && mouseX <= ahX + 171) { changeTab(2); return true; }
            if (mouseX >= ahX + 173 && mouseX <= ahX + 209) { changeTab(3); return true; }
        }

        // 3.5 Action Choice Modal trigger on right-click
        if (button == 1 && f_97734_ != null && f_97734_.f_40219_ < f_97732_.totalWarehouseSlots + 36) {
            // Right-clicking an empty warehouse or inventory slot is consumed without opening
            // anything.
            if (f_97734_.m_7993_().m_41619_()) {
                return true;
            }
            // If warehouse slot, require it not be locked
            if (f_97734_.f_40219_ < f_97732_.totalWarehouseSlots) {
                // A locked warehouse slot already has an active listing, so the menu is refused
                // and the click consumed.
                String key = f_97732_.activeTab + ":" + f_97734_.f_40219_;
                if (f_97732_.clientLockedSlots.containsKey(key)) {
                    return true; // Locked slots can't be listed again
                }
            }
            // Opens the choice modal for this slot; the chosen setup overlay later reads
            // selectedListingSlot.
            selectedListingSlot = f_97734_;
            activeOverlay = 6;
            return true;
        }

        // 4. Content item list/card detail click
        int startY = f_97736_ + 36;

        if (currentTab == 0 && !browseListings.isEmpty()) {
            int visibleRows = 4;
            int totalVisible = visibleRows * 2;
            int totalItems = browseListings.size();

            for (int k = 0; k < totalVisible; k++) {
                int itemIdx = (browseScrollIndex * 2) + k;
                if (itemIdx >= totalItems) break;
                
                int row = k / 2;
                int col = k % 2;

                int cardX = col == 0 ? ahX + 6 : ahX + 6 + 112;
                int cardY = startY + row * 38;

                if (mouseX >= cardX && mouseX <= cardX + 108 && mouseY >= cardY && mouseY <= cardY + 36) {
                    // Selecting a card changes only the selection; Buy Now updates on the next
                    // frame.
                    selectedListing = browseListings.get(itemIdx);
                    playClickSound();
                    return true;
                }
            }
        }

        if (currentTab == 1 && !activeAuctionsList.isEmpty()) {
            int visibleRows = 4;
            int totalVisible = visibleRows * 2;
            int totalItems = activeAuctionsList.size();

            for (int k = 0; k < totalVisible; k++) {
                int itemIdx = (browseScrollIndex * 2) + k;
                if (itemIdx >= totalItems) break;
                
                int row = k / 2;
                int col = k % 2;

                int cardX = col == 0 ? ahX + 6 : ahX + 6 + 112;
                int cardY = startY + row * 38;

                if (mouseX >= cardX && mouseX <= cardX + 108 && mouseY >= cardY && mouseY <= cardY + 36) {
                    selectedAuction = activeAuctionsList.get(itemIdx);
                    // Sets the bid button at once with the same rule the draw method applies each
                    // frame.
                    btnPlaceBid.f_93623_ = selectedAuction != null && selectedAuction.getSecondsRemaining() > 0 && !selectedAuction.sellerUuid.equals(Minecraft.m_91087_().f_91074_.m_20148_());
                    playClickSound();
                    return true;
                }
            }
        }

        // Cancel buttons, drawn at ahX + 195 with width 30
        if (currentTab == 2 && isServerView() && mouseX >= ahX + 195 && mouseX <= ahX + 225) {
            // Only the X button column is tested here, rows 6 to 22 pixels into each 30-pixel
            // slot.
            for (int i = 0; i < Math.min(serverOrders.size(), 5); i++) {
                int rowY = startY + i * 30;
                if (mouseY >= rowY + 6 && mouseY <= rowY + 22) {
                    String[] parts = serverOrders.get(i).split(" \\| ");
                    FriendlyByteBuf buf = new FriendlyByteBuf(Unpooled.buffer());
                    // The removal request sends the item id and type with their labels cut off,
                    // the same way they are parsed for drawing.
                    buf.m_130070_(parts[1].substring(6));
                    buf.m_130070_(parts[2].substring(6));
                    NetworkManager.sendToServer(AHPackets.ADMIN_REMOVE_SERVER_ORDER, buf);
                    return true;
                }
            }
        } else if (currentTab == 2 && mouseX >= ahX + 195 && mouseX <= ahX + 225) {
            // Rows are counted across the lists in drawing order, so the same row index maps to
            // the same object as on screen.
            int idx = 0;
            for (AHDatabaseManager.Listing l : myListings) {
                if (idx >= 5) break;
                int rowY = startY + idx * 30;
                if (mouseY >= rowY + 6 && mouseY <= rowY + 22) {
                    cancelListing(l.id);
                    return true;
                }
                idx++;
            }
            for (AHDatabaseManager.BuyOrder o : myBuyOrders) {
                if (idx >= 5) break;
                int rowY = startY + idx * 30;
                if (mouseY >= rowY + 6 && mouseY <= rowY + 22) {
                    cancelBuyOrder(o.id);
                    return true;
                }
                idx++;
            }
            for (AHDatabaseManager.AuctionListing a : myAuctions) {
                if (idx >= 5) break;
                int rowY = startY + idx * 30;
                if (mouseY >= rowY + 6 && mouseY <= rowY + 22) {
                    // The click is consumed even when the auction cannot be cancelled, so nothing
                    // else reacts to the greyed button.
                    if (a.currentBid == 0 && a.getSecondsRemaining() > 0) {
                        cancelAuction(a.id);
                    }
                    return true;
                }
                idx++;
            }
            for (AHDatabaseManager.AuctionListing a : myBids) {
                // Bid rows carry no action; they are only counted, and a click on one falls
                // through to the later handlers.
                if (idx >= 5) break;
                idx++;
            }
        }

        if (currentTab == 3 && !inboxMessages.isEmpty() && mouseX >= ahX + 6 && mouseX <= ahX + 234) {
            for (int i = 0; i < Math.min(inboxMessages.size(), 5); i++) {
                int rowY = startY + i * 30;
                if (mouseY >= rowY && mouseY <= rowY + 28) {
                    AHDatabaseManager.InboxMessage m = inboxMessages.get(i);
                    if (!m.isClaimed) {
                        // Claimed messages cannot be selected; clicking one falls through to the
                        // later handlers.
                        selectedInboxMessage = m;
                        btnClaimInbox.f_93623_ = true;
                        playClickSound();
                        return true;
                    }
                }
            }
        }

        // The search field takes focus only on the browse and auction tabs; any other click
        // removes its focus.
        if ((currentTab == 0 || currentTab == 1) && searchField.m_6375_(mouseX, mouseY, button)) {
            searchField.m_93692_(true);
            return true;
        } else {
            searchField.m_93692_(false);
        }

        // Hands unhandled clicks to the superclass, which includes slot interaction.
        return super.m_6375_(mouseX, mouseY, button);
    }

    /**
     * Steps through 1, 4, 6, 12, 24, 72 and 168 hours and wraps to 1; any value not in the chain
     * also becomes 1.
     */
    private void cycleListingDuration() {
        if (listingDurationHours == 1) listingDurationHours = 4;
        else if (listingDurationHours == 4) listingDurationHours = 6;
        else if (listingDurationHours == 6) listingDurationHours = 12;
        else if (listingDurationHours == 12) listingDurationHours = 24;
        else if (listingDurationHours == 24) listingDurationHours = 72;
        else if (listingDurationHours == 72) listingDurationHours = 168;
        else listingDurationHours = 1;
    }

    /**
     * Routes key presses to the field of the open overlay, then to the focused search field, then
     * to the superclass.
     */
    @Override
    public boolean m_7933_(int keyCode, int scanCode, int modifiers) {
        if (activeOverlay != 0) {
            // Escape closes only the overlay, not the whole screen.
            if (keyCode == 256) { // ESC
                cancelOverlay();
                return true;
            }
            // The price field gets keys without a focus check, since it is the only text field in
            // overlays 1, 8 and 10.
            if (activeOverlay == 1 || activeOverlay == 8 || activeOverlay == 10) {
                if (priceInput.m_7933_(keyCode, scanCode, modifiers)) return true;
            } else if (activeOverlay == 3 || activeOverlay == 7) {
                if (purchaseQtyField.m_7933_(keyCode, scanCode, modifiers)) return true;
            } else if (activeOverlay == 4) {
                // In buy-order setup the three fields are offered the key in turn, and the first
                // that handles it wins.
                if (buyOrderItemField.m_7933_(keyCode, scanCode, modifiers)) return true;
                if (buyOrderQtyField.m_7933_(keyCode, scanCode, modifiers)) return true;
                if (buyOrderPriceField.m_7933_(keyCode, scanCode, modifiers)) return true;
            }
            // Keys not handled while an overlay is open return false without reaching the
            // superclass, so the screen's usual key actions stay off during overlays.
            return false;
        }

        // While the search field has focus every key stays with it and never reaches the
        // superclass.
        if ((currentTab == 0 || currentTab == 1) && searchField.m_93696_()) {
            if (keyCode == 256) { // ESC
                searchField.m_93692_(false);
                return true;
            }
            if (searchField.m_7933_(keyCode, scanCode, modifiers)) {
                // Any key the field handles sends a fresh request, so each edit filters again.
                requestDataSync();
                return true;
            }
            return false;
        }

        return super.m_7933_(keyCode, scanCode, modifiers);
    }

    /**
     * Routes typed characters the same way as keys: overlay fields first, then the search field,
     * then the superclass.
     */
    @Override
    public boolean m_5534_(char codePoint, int modifiers) {
        if (activeOverlay == 1 || activeOverlay == 8 || activeOverlay == 10) {
            // Only digits reach the price field, and without a focus check, so typing always goes
            // into it in these overlays.
            if (Character.isDigit(codePoint)) {
                return priceInput.m_5534_(codePoint, modifiers);
            }
            return false;
        } else if (activeOverlay == 3 || activeOverlay == 7) {
            // Quantity fields take digits only while focused; a click on the field in the click
            // handler gives it focus.
            if (purchaseQtyField.m_93696_() && Character.isDigit(codePoint)) {
                return purchaseQtyField.m_5534_(codePoint, modifiers);
            }
            return false;
        } else if (activeOverlay == 4) {
            // The item field accepts any character, unlike the digit-only quantity and price
            // fields.
            if (buyOrderItemField.m_93696_()) {
                return buyOrderItemField.m_5534_(codePoint, modifiers);
            } else if (buyOrderQtyField.m_93696_() && Character.isDigit(codePoint)) {
                return buyOrderQtyField.m_5534_(codePoint, modifiers);
            } else if (buyOrderPriceField.m_93696_() && Character.isDigit(codePoint)) {
                return buyOrderPriceField.m_5534_(codePoint, modifiers);
            }
            return false;
        }

        // The search field sends a new request for every character it accepts.
        if ((currentTab == 0 || currentTab == 1) && searchField.m_93696_() && searchField.m_5534_(codePoint, modifiers)) {
            requestDataSync();
            return true;
        }

        return super.m_5534_(codePoint, modifiers);
    }

    /**
     * Draws a themed panel: a fill, a one-pixel outline, then light top and left edges and dark
     * bottom and right edges inside it.
     */
    private void drawMinecraftPanel(GuiGraphics graphics, int x, int y, int w, int h) {
        WarehouseTheme theme = WarehouseTheme.activeTheme;
        // Main body fill
        graphics.m_280509_(x, y, x + w, y + h, theme.panelBg);
        // Outer Border
        drawOutline(graphics, x, y, w, h, theme.panelBorder);
        // Light top-left edges and Dark bottom-right edges for Minecraft 3D shading
        graphics.m_280509_(x + 1, y + 1, x + w - 1, y + 2, theme.panelHighlight); // Top highlight
        graphics.m_280509_(x + 1, y + 1, x + 2, y + h - 1, theme.panelHighlight); // Left highlight
        graphics.m_280509_(x + 1, y + h - 2, x + w - 1, y + h - 1, theme.panelShadow); // Bottom shadow
        graphics.m_280509_(x + w - 2, y + 1, x + w - 1, y + h - 1, theme.panelShadow); // Right shadow
    }

    /**
     * Draws an 18-pixel slot frame with dark top and left and light bottom and right edges, the
     * reverse of a panel, so it looks sunk.
     */
    private void drawMinecraftSlot(GuiGraphics graphics, int x, int y) {
        // Slot background
        WarehouseTheme theme = WarehouseTheme.activeTheme;
        graphics.m_280509_(x, y, x + 18, y + 18, theme.slotBg);
        // Inset border shading (Dark top/left, light bottom/right)
        graphics.m_280509_(x, y, x + 18, y + 1, theme.slotShadow); // Top
        graphics.m_280509_(x, y + 1, x + 1, y + 18, theme.slotShadow); // Left
        graphics.m_280509_(x, y + 17, x + 18, y + 18, theme.slotHighlight); // Bottom
        graphics.m_280509_(x + 17, y, x + 18, y + 18, theme.slotHighlight); // Right
    }

    /**
     * A disabled button swaps the highlight and shadow edges and uses the disabled fill, so it
     * looks pressed in.
     */
    private void drawMinecraftButton(GuiGraphics graphics, int x, int y, int w, int h, boolean enabled) {
        WarehouseTheme theme = WarehouseTheme.activeTheme;
        // Background
        graphics.m_280509_(x, y, x + w, y + h, enabled ? theme.buttonBg : theme.buttonDisabledBg);
        // Border
        drawOutline(graphics, x, y, w, h, theme.panelBorder);
        // 3D Shading
        if (enabled) {
            graphics.m_280509_(x + 1, y + 1, x + w - 1, y + 2, theme.panelHighlight);
            graphics.m_280509_(x + 1, y + 1, x + 2, y + h - 1, theme.panelHighlight);
            graphics.m_280509_(x + 1, y + h - 2, x + w - 1, y + h - 1, theme.panelShadow);
            graphics.m_280509_(x + w - 2, y + 1, x + w - 1, y + h - 1, theme.panelShadow);
        } else {
            graphics.m_280509_(x + 1, y + 1, x + w - 1, y + 2, theme.panelShadow);
            graphics.m_280509_(x + 1, y + 1, x + 2, y + h - 1, theme.panelShadow);
            graphics.m_280509_(x + 1, y + h - 2, x + w - 1, y + h - 1, theme.panelHighlight);
            graphics.m_280509_(x + w - 2, y + 1, x + w - 1, y + h - 1, theme.panelHighlight);
        }
    }

    /**
     * The active tab is painted 2 pixels past its bottom in the panel colour so it joins the panel
     * below; inactive tabs start 2 pixels lower and look sunk.
     */
    private void drawMinecraftTab(GuiGraphics graphics, int x, int y, int w, int h, boolean active) {
        WarehouseTheme theme = WarehouseTheme.activeTheme;
        if (active) {
            graphics.m_280509_(x, y, x + w, y + h, theme.panelBg);
            drawOutline(graphics, x, y, w, h, theme.panelBorder);
            graphics.m_280509_(x + 1, y + 1, x + w - 1, y + 2, theme.panelHighlight); // Top highlight
            graphics.m_280509_(x + 1, y + 1, x + 2, y + h - 1, theme.panelHighlight); // Left highlight
            graphics.m_280509_(x + w - 2, y + 1, x + w - 1, y + h - 1, theme.panelShadow); // Right shadow
            // Connect bottom to the panel
            graphics.m_280509_(x + 1, y + h - 1, x + w - 1, y + h + 1, theme.panelBg); 
        } else {
            graphics.m_280509_(x, y + 2, x + w, y + h, theme.buttonDisabledBg);
            drawOutline(graphics, x, y + 2, w, h - 2, theme.panelBorder);
            graphics.m_280509_(x + 1, y + 3, x + w - 1, y + 4, theme.slotShadow); // Top shadow (inset)
            graphics.m_280509_(x + 1, y + 3, x + 2, y + h - 1, theme.slotShadow); // Left shadow
            graphics.m_280509_(x + 1, y + h - 2, x + w - 1, y + h - 1, theme.panelHighlight); // Bottom highlight
            graphics.m_280509_(x + w - 2, y + 3, x + w - 1, y + h - 1, theme.panelHighlight); // Right highlight
        }
    }

    /**
     * Draws four one-pixel strips; the side strips skip the corners already covered by the top and
     * bottom ones.
     */
    private void drawOutline(GuiGraphics graphics, int x, int y, int w, int h, int color) {
        graphics.m_280509_(x, y, x + w, y + 1, color); // top
        graphics.m_280509_(x, y + h - 1, x + w, y + h, color); // bottom
        graphics.m_280509_(x, y + 1, x + 1, y + h - 1, color); // left
        graphics.m_280509_(x + w - 1, y + 1, x + w, y + h - 1, color); // right
    }

    /**
     * Formats milliseconds using the two largest whole units: 90,061,000 ms is 90061 s, 1501 min,
     * 25 h, 1 day, shown as 1d 1h; zero or less gives Expired.
     */
    private String formatRemainingTime(long ms) {
        if (ms <= 0) return "Expired";
        long secs = ms / 1000;
        long mins = secs / 60;
        long hours = mins / 60;
        long days = hours / 24;
        if (days > 0) return days + "d " + (hours % 24) + "h";
        if (hours > 0) return hours + "h " + (mins % 60) + "m";
        if (mins > 0) return mins + "m";
        return secs + "s";
    }

    @Override
    protected void m_280003_(@NotNull GuiGraphics guiGraphics, int mouseX, int mouseY) {
        // The coordinates here are small offsets such as 8,6, unlike the absolute positions used
        // in the other drawing methods.
        guiGraphics.m_280614_(this.f_96547_, Component.m_237115_("welrolin.gui.warehouse_storage"), 8, 6, WarehouseTheme.activeTheme.textColor, false);
        // The inventory label sits under the warehouse rows: 6 rows give 18 + 108 + 4 = 130.
        guiGraphics.m_280614_(this.f_96547_, Component.m_237115_("welrolin.gui.inventory"), 8, 18 + (f_97732_.rows * 18) + 4, WarehouseTheme.activeTheme.textColor, false);
        guiGraphics.m_280614_(this.f_96547_, Component.m_237115_("welrolin.gui.title"), warehouseWidth + 8, 6, WarehouseTheme.activeTheme.textColor, false);
    }

    /**
     * On the browse and auction tabs the wheel moves one row per notch within 0 to the list's row
     * count minus four, and the event is consumed even at either end.
     */
    @Override
    public boolean m_6050_(double mouseX, double mouseY, double delta) {
        if ((currentTab == 0 || currentTab == 1) && activeOverlay == 0) {
            int totalItems = currentTab == 0 ? browseListings.size() : activeAuctionsList.size();
            int visibleRows = 4;
            // Same limit as in renderTabContent: 9 auctions give (9 + 1) / 2 - 4 = 1.
            int maxScroll = Math.max(0, (totalItems + 1) / 2 - visibleRows);
            
            if (delta > 0) {
                if (browseScrollIndex > 0) browseScrollIndex--;
            } else if (delta < 0) {
                if (browseScrollIndex < maxScroll) browseScrollIndex++;
            }
            return true;
        }
        return super.m_6050_(mouseX, mouseY, delta);
    }

    /**
     * Draws a panel left of the warehouse listing each currency group's icon, name and short
     * balance; nothing is drawn while the balance cache is empty.
     */
    private void renderSideCurrencyTab(GuiGraphics guiGraphics, int mouseX, int mouseY) {
        int x = f_97735_;
        int y = f_97736_;

        // Skip if cache is empty
        Map<String, ClientCurrencyCache.Entry> balances = ClientCurrencyCache.getBalances();
        if (balances.isEmpty()) return;

        int tabWidth = 75;
        int rowHeight = 26;
        // Each group takes 26 pixels plus 8 of padding, so two groups make a 60-pixel panel.
        int tabHeight = 8 + balances.size() * rowHeight;
        
        int tabX = x - tabWidth;
        int tabY = y + 16; // start underneath top tabs
        
        // The light strip drawn next covers the seam where this panel meets the warehouse panel.
        drawMinecraftPanel(guiGraphics, tabX, tabY, tabWidth, tabHeight);
        // Cover the panel's right edge where it meets the warehouse panel
        guiGraphics.m_280509_(x - 1, tabY + 1, x, tabY + tabHeight - 1, 0xFFC6C6C6); // Light strip to clean the boundary

        int idx = 0;
        for (Map.Entry<String, ClientCurrencyCache.Entry> entry : balances.entrySet()) {
            String groupName = entry.getKey();
            ClientCurrencyCache.Entry bal = entry.getValue();
            
            // A group without a resolvable icon is skipped, yet the row counter still advances, so
            // rows stay aligned with the tooltip's hit areas.
            if (bal.iconItem != null && !bal.iconItem.isEmpty()) {
                Item item = BuiltInRegistries.f_257033_.m_7745_(new ResourceLocation(bal.iconItem));
                if (item != null && item != Items.f_41852_) {
                    ItemStack iconStack = new ItemStack(item);
                    int iy = tabY + 4 + idx * rowHeight;
                    
                    // Icon
                    guiGraphics.m_280203_(iconStack, tabX + 4, iy + 4);
                    
                    // Group Name and Balance
                    guiGraphics.m_280056_(f_96547_, "§7" + groupName.toUpperCase(), tabX + 24, iy + 3, WarehouseTheme.activeTheme.textColor, false);
                    
                    // Formatted Balance (e.g. 15.2k)
                    String balText = formatBalance(bal.total());
                    guiGraphics.m_280056_(f_96547_, balText, tabX + 24, iy + 13, WarehouseTheme.activeTheme.textColor, false);
                }
            }
            idx++;
        }
    }

    /**
     * Shortens balances with one decimal: 15,234 becomes 15.2k and 1,500,000 becomes 1.5M, while
     * amounts under 1000 are shown whole; the decimal mark follows the default locale.
     */
    private String formatBalance(long amount) {
        if (amount >= 1_000_000_000) return String.format("%.1fB", amount / 1_000_000_000.0);
        if (amount >= 1_000_000) return String.format("%.1fM", amount / 1_000_000.0);
        if (amount >= 1_000) return String.format("%.1fk", amount / 1_000.0);
        return String.valueOf(amount);
    }

    /**
     * Full balance with the default locale's grouping, used in the currency tooltip; in an English
     * locale 1234567 becomes 1,234,567.
     */
    private String formatFullBalance(long amount) {
        return NumberFormat.getInstance().format(amount);
    }
}
