/*
 * Registers the /rpg_auctionhouse command tree with Brigadier and implements each subcommand as a
 * static handler. Each handler reads its parsed arguments, calls the auction database manager, and
 * reports back to the command source. Every handler returns 1 on success and 0 on failure, so
 * Brigadier's result count shows whether the command worked. Handlers that change state write an
 * audit entry only after the database call reports success. That entry names the acting admin, or
 * "Server" when no entity ran the command. Commands that need a player resolve the executing
 * player first and stop with an error message when the source is not one.
 */
package com.welrolin.command;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.LongArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.context.CommandContext;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.SharedSuggestionProvider;
import net.minecraft.commands.arguments.GameProfileArgument;
import net.minecraft.commands.arguments.ResourceLocationArgument;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;

/**
 * Holds no state. register must be called with the server's dispatcher before any handler can run,
 * because every handler is private and is reached only through the method references and lambdas
 * wired into the tree.
 */
public class AHCommands {

    /**
     * Builds one root literal with two branches. The open branch is available to any source. The
     * admin branch is filtered by a level-2 permission predicate on the source, and Brigadier's
     * requires hides every admin subcommand from sources that fail it, both for suggestions and
     * for execution.
     */
    public static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
        // The argument types limit input before any handler runs: page and minutes must be at
        // least 1, every price must be at least 1, and string() arguments take one unquoted word
        // or a quoted phrase. audit-log given without a page runs with page 1. Both server-auction
        // hand branches take currency before price, while the infinite branches take itemID, then
        // price, then currency. Currency suggestions come from the configured currency group keys,
        // and removal suggestions come from items with active server orders. Suggestions only help
        // completion and do not limit what is accepted.
        dispatcher.register(Commands.m_82127_("rpg_auctionhouse")

                // /rpg_auctionhouse open
                .then(Commands.m_82127_("open")
                        .executes(AHCommands::openSelfAH)
                )

                // /rpg_auctionhouse admin ...
                .then(Commands.m_82127_("admin")
                        .requires(src -> src.m_6761_(2))

                        // AH Block Management
                        .then(Commands.m_82127_("create-auction-house")
                                .executes(AHCommands::adminCreateAH))
                        .then(Commands.m_82127_("remove-auction-house")
                                .executes(AHCommands::adminRemoveAH))

                        // Auditing
                        .then(Commands.m_82127_("audit-log")
                                .executes(context -> adminAuditLog(context, 1))
                                .then(Commands.m_82129_("page", IntegerArgumentType.integer(1))
                                        .executes(context -> adminAuditLog(context, IntegerArgumentType.getInteger(context, "page"))))
                                .then(Commands.m_82129_("target", GameProfileArgument.m_94584_())
                                        .executes(context -> adminAuditLogPlayer(context, 1))
                                        .then(Commands.m_82129_("page", IntegerArgumentType.integer(1))
                                                .executes(context -> adminAuditLogPlayer(context, IntegerArgumentType.getInteger(context, "page"))))))

                        // Modify Listings
                        .then(Commands.m_82127_("modify-listing")
                                .then(Commands.m_82129_("listingID", StringArgumentType.string())
                                        .then(Commands.m_82127_("cancel")
                                                .executes(AHCommands::adminCancelListing))
                                        .then(Commands.m_82127_("complete")
                                                .executes(AHCommands::adminCompleteListing))
                                        .then(Commands.m_82127_("price")
                                                .then(Commands.m_82129_("newPrice", LongArgumentType.longArg(1))
                                                        .executes(AHCommands::adminChangePrice)))
                                        .then(Commands.m_82127_("view")
                                                .executes(AHCommands::adminViewSeller))))

                        // Category Management
                        .then(Commands.m_82127_("category")
                                .then(Commands.m_82127_("create")
                                        .then(Commands.m_82129_("name", StringArgumentType.string())
                                                .executes(AHCommands::adminCreateCategory)))
                                .then(Commands.m_82127_("delete")
                                        .then(Commands.m_82129_("name", StringArgumentType.string())
                                                .executes(AHCommands::adminDeleteCategory)))
                                .then(Commands.m_82127_("assign")
                                        .then(Commands.m_82129_("itemID", ResourceLocationArgument.m_106984_())
                                                .then(Commands.m_82129_("categoryName", StringArgumentType.string())
                                                        .executes(AHCommands::adminAssignCategory))))
                                .then(Commands.m_82127_("list")
                                        .executes(AHCommands::adminListCategories)))

                        // Server Auctions
                        .then(Commands.m_82127_("server-auction")
                                .then(Commands.m_82127_("buy")
                                        .then(Commands.m_82127_("infinite")
                                                .then(Commands.m_82129_("itemID", ResourceLocationArgument.m_106984_())
                                                        .then(Commands.m_82129_("price", LongArgumentType.longArg(1))
                                                                .then(Commands.m_82129_("currency", StringArgumentType.string())
                                                                        .executes(AHCommands::adminAddServerBuyOrder)))))
                                        .then(Commands.m_82127_("hand")
                                                .then(Commands.m_82129_("currency", StringArgumentType.string())
                                                        .suggests((ctx, builder) -> SharedSuggestionProvider.m_82970_(com.rpgwarehouse.storage.config.ModConfig.get().currencyGroups.keySet(), builder))
                                                        .then(Commands.m_82129_("price", LongArgumentType.longArg(1))
                                                                .executes(AHCommands::adminAddServerBuyOrderHand)))))
                                .then(Commands.m_82127_("sell")
                                        .then(Commands.m_82127_("infinite")
                                                .then(Commands.m_82129_("itemID", ResourceLocationArgument.m_106984_())
                                                        .then(Commands.m_82129_("price", LongArgumentType.longArg(1))
                                                                .then(Commands.m_82129_("currency", StringArgumentType.string())
                                                                        .executes(AHCommands::adminAddServerSellOrder)))))
                                        .then(Commands.m_82127_("hand")
                                                .then(Commands.m_82129_("currency", StringArgumentType.string())
                                                        .suggests((ctx, builder) -> SharedSuggestionProvider.m_82970_(com.rpgwarehouse.storage.config.ModConfig.get().currencyGroups.keySet(), builder))
                                                        .then(Commands.m_82129_("price", LongArgumentType.longArg(1))
                                                                .executes(AHCommands::adminAddServerSellOrderHand)))))
                                .then(Commands.m_82127_("remove")
                                        .then(Commands.m_82129_("itemID", ResourceLocationArgument.m_106984_())
                                                .suggests((ctx, builder) -> SharedSuggestionProvider.m_82970_(com.welrolin.db.AHDatabaseManager.getActiveServerOrderItems(), builder))
                                                .then(Commands.m_82127_("buy")
                                                        .executes(context -> adminRemoveServerOrder(context, "BUY")))
                                                .then(Commands.m_82127_("sell")
                                                        .executes(context -> adminRemoveServerOrder(context, "SELL")))))
                                .then(Commands.m_82127_("list")
                                        .executes(AHCommands::adminListServerOrders))
                                .then(Commands.m_82127_("edit")
                                        .executes(AHCommands::adminEditServerOrders)))

                        // Backups & Restores
                        .then(Commands.m_82127_("backup")
                                .then(Commands.m_82127_("complete")
                                        .executes(AHCommands::adminBackupComplete))
                                .then(Commands.m_82127_("player")
                                        .then(Commands.m_82129_("target", GameProfileArgument.m_94584_())
                                                .executes(AHCommands::adminBackupPlayer))))
                        .then(Commands.m_82127_("import")
                                .then(Commands.m_82129_("target", GameProfileArgument.m_94584_())
                                        .then(Commands.m_82129_("backup_file", StringArgumentType.string())
                                                .executes(context -> adminImportPlayer(context, false)))))
                        .then(Commands.m_82127_("force-import")
                                .then(Commands.m_82129_("target", GameProfileArgument.m_94584_())
                                        .then(Commands.m_82129_("backup_file", StringArgumentType.string())
                                                .executes(context -> adminImportPlayer(context, true)))))

                        // Maintenance broadcasting
                        .then(Commands.m_82127_("broadcast-maintenance")
                                .then(Commands.m_82129_("minutes", IntegerArgumentType.integer(1))
                                        .executes(AHCommands::adminBroadcastMaintenance)))
                )
        );
    }

    // ==========================================
    // META HANDLERS
    // ==========================================

    private static int openSelfAH(CommandContext<CommandSourceStack> context) {
        // Opens the auction menu for the executing player. The player lookup throws for a
        // non-player source such as the console, and that exception becomes the only-players
        // message with a 0 result.
        ServerPlayer player;
        try {
            player = context.getSource().m_81375_();
        } catch (Exception e) {
            context.getSource().m_81352_(Component.m_237115_("welrolin.msg.only_players"));
            return 0;
        }

        // Readiness is checked before the menu is built, so no menu is opened while the database
        // manager reports it is not ready. The player gets a message and nothing else happens.
        if (!com.welrolin.db.AHDatabaseManager.isReady()) {
            context.getSource().m_81352_(Component.m_237115_("welrolin.msg.db_not_ready"));
            return 0;
        }

        // Any exception from opening the menu is reported with its message, which may be null. The
        // stack trace is printed to the server output and the command returns 0.
        try {
            com.welrolin.inventory.AuctionHouseMenu.open(player);
            return 1;
        } catch (Exception e) {
            context.getSource().m_81352_(Component.m_237110_("welrolin.msg.open_fail", e.getMessage()));
            e.printStackTrace();
            return 0;
        }
    }

    // ==========================================
    // ADMIN HANDLERS
    // ==========================================

    private static int adminCreateAH(CommandContext<CommandSourceStack> context) {
        // Places an auction house block in the block space the admin occupies and replaces
        // whatever was there, so a player must run the command.
        ServerPlayer admin;
        try {
            admin = context.getSource().m_81375_();
        } catch (Exception e) {
            context.getSource().m_81352_(Component.m_237115_("welrolin.msg.only_players"));
            return 0;
        }

        try {
            net.minecraft.core.BlockPos pos = admin.m_20183_();
            // The admin's facing direction is written into the block's FACING property, so the new
            // block faces the way the admin looked when running the command.
            net.minecraft.core.Direction facing = admin.m_6350_();
            net.minecraft.world.level.block.state.BlockState state = com.welrolin.registry.AHModRegistry.AUCTION_HOUSE.get()
                    .m_49966_()
                    .m_61124_(com.welrolin.block.AuctionHouseBlock.FACING, facing);

            // The world is changed before the success message and the audit entry, so both appear
            // only after placement completed without throwing.
            admin.m_9236_().m_7731_(pos, state, 3);
            // The message carries the three coordinates and the facing name. For an admin at x 10,
            // y 64, z -3 facing north, the audit line below reads "Created Auction House Block at
            // 10, 64, -3"; the facing appears only in the chat message.
            context.getSource().m_288197_(() -> Component.m_237110_("welrolin.msg.chest_create_success", pos.m_123341_(), pos.m_123342_(), pos.m_123343_(), facing.name()), true);
            com.welrolin.db.AHDatabaseManager.logAudit(admin.m_6302_(), "Created Auction House Block at " + pos.m_123341_() + ", " + pos.m_123342_() + ", " + pos.m_123343_());
            return 1;
        } catch (Exception e) {
            // A placement failure is reported with the exception message and a printed stack
            // trace. No audit entry is written.
            context.getSource().m_81352_(Component.m_237110_("welrolin.msg.chest_create_fail", e.getMessage()));
            e.printStackTrace();
            return 0;
        }
    }

    /**
     * Removes the auction house block the admin is looking at, not one at the admin's position,
     * and refuses any other block.
     */
    private static int adminRemoveAH(CommandContext<CommandSourceStack> context) {
        ServerPlayer admin;
        try {
            admin = context.getSource().m_81375_();
        } catch (Exception e) {
            context.getSource().m_81352_(Component.m_237115_("welrolin.msg.only_players"));
            return 0;
        }

        try {
            double maxDist = 6.0;
            // Ray-casts from the admin's view up to 6 blocks. Any result that is not a block hit
            // skips the removal and falls through to the look-at-it message.
            net.minecraft.world.phys.HitResult hit = admin.m_19907_(maxDist, 1.0F, false);
            if (hit.m_6662_() == net.minecraft.world.phys.HitResult.Type.BLOCK) {
                net.minecraft.world.phys.BlockHitResult blockHit = (net.minecraft.world.phys.BlockHitResult) hit;
                net.minecraft.core.BlockPos pos = blockHit.m_82425_();
                net.minecraft.world.level.block.state.BlockState state = admin.m_9236_().m_8055_(pos);
                // The type check keeps the command from breaking ordinary blocks. A block of any
                // other type at the hit position also ends in the look-at-it message and a 0
                // result.
                if (state.m_60734_() instanceof com.welrolin.block.AuctionHouseBlock) {
                    admin.m_9236_().m_46961_(pos, false);
                    context.getSource().m_288197_(() -> Component.m_237110_("welrolin.msg.chest_remove_success", pos.m_123341_(), pos.m_123342_(), pos.m_123343_()), true);
                    com.welrolin.db.AHDatabaseManager.logAudit(admin.m_6302_(), "Removed Auction House Block at " + pos.m_123341_() + ", " + pos.m_123342_() + ", " + pos.m_123343_());
                    return 1;
                }
            }
            context.getSource().m_81352_(Component.m_237115_("welrolin.msg.chest_remove_look"));
            return 0;
        } catch (Exception e) {
            // Unlike block creation, no stack trace is printed here. Only the exception message
            // reaches the admin.
            context.getSource().m_81352_(Component.m_237110_("welrolin.msg.chest_remove_fail", e.getMessage()));
            return 0;
        }
    }

    /**
     * Lists one page of the global audit log. page is always at least 1, because the page argument
     * is bounded and the bare form passes 1.
     */
    private static int adminAuditLog(CommandContext<CommandSourceStack> context, int page) {
        // Passes the requested page and the limit 10, the same limit the per-player log uses.
        java.util.List<String> logs = com.welrolin.db.AHDatabaseManager.getAuditLogs(page, 10);
        // An empty result still returns 1, because finding nothing is not a command failure. The
        // no-logs message names the requested page, for example page 5.
        if (logs.isEmpty()) {
            context.getSource().m_288197_(() -> Component.m_237110_("welrolin.msg.audit_no_logs", page), false);
            return 1;
        }
        context.getSource().m_288197_(() -> Component.m_237110_("welrolin.msg.audit_header", page), false);
        // Each log string is sent as its own literal chat line under the header, in the order the
        // manager returned them. Broadcast is off because this is a read-only query.
        for (String log : logs) {
            context.getSource().m_288197_(() -> Component.m_237113_(log), false);
        }
        return 1;
    }

    /**
     * Shows one page of audit entries for a single player. The entries are filtered by the
     * profile's name, not its UUID.
     */
    private static int adminAuditLogPlayer(CommandContext<CommandSourceStack> context, int page) {
        try {
            // The profile argument can resolve to several profiles, for example through a
            // selector. Only the first one in iteration order is used and the rest are ignored.
            java.util.Collection<com.mojang.authlib.GameProfile> profiles = GameProfileArgument.m_94590_(context, "target");
            if (profiles.isEmpty()) {
                context.getSource().m_81352_(Component.m_237115_("welrolin.msg.player_not_found"));
                return 0;
            }
            com.mojang.authlib.GameProfile profile = profiles.iterator().next();
            String playerName = profile.getName();

            java.util.List<String> logs = com.welrolin.db.AHDatabaseManager.getPlayerAuditLogs(playerName, page, 10);
            if (logs.isEmpty()) {
                context.getSource().m_288197_(() -> Component.m_237110_("welrolin.msg.audit_player_no_logs", playerName, page), false);
                return 1;
            }
            context.getSource().m_288197_(() -> Component.m_237110_("welrolin.msg.audit_player_header", playerName, page), false);
            for (String log : logs) {
                context.getSource().m_288197_(() -> Component.m_237113_(log), false);
            }
            return 1;
        } catch (Exception e) {
            // Errors from resolving the profile argument or from the database lookup end up here,
            // and the command returns 0.
            context.getSource().m_81352_(Component.m_237110_("welrolin.msg.error_fetching_audit", e.getMessage()));
            return 0;
        }
    }

    /**
     * Cancels a listing by its id whoever owns it. A false result from the manager produces only
     * the failure message, with no audit entry and no menu refresh.
     */
    private static int adminCancelListing(CommandContext<CommandSourceStack> context) {
        String listingId = StringArgumentType.getString(context, "listingID");
        if (com.welrolin.db.AHDatabaseManager.forceCancelListingAdmin(listingId)) {
            context.getSource().m_288197_(() -> Component.m_237110_("welrolin.msg.cancel_success", listingId), true);
            // The audit name is the executing entity's name, or "Server" when no entity runs the
            // command, as with the console.
            String adminName = context.getSource().m_81373_() != null ? context.getSource().m_81373_().m_6302_() : "Server";
            com.welrolin.db.AHDatabaseManager.logAudit(adminName, "Force Cancel Listing " + listingId);
            // The refresh runs last, after the database change has succeeded and the audit entry
            // has been written.
            com.welrolin.network.AHPackets.refreshAllOpenAHMenus();
            return 1;
        }
        context.getSource().m_81352_(Component.m_237110_("welrolin.msg.cancel_fail", listingId));
        return 0;
    }

    private static int adminCompleteListing(CommandContext<CommandSourceStack> context) {
        String listingId = StringArgumentType.getString(context, "listingID");
        // Follows the same flow as cancel. On success the result is announced, audited and
        // followed by a refresh of all open menus; otherwise only the failure message is sent.
        if (com.welrolin.db.AHDatabaseManager.forceCompleteListingAdmin(listingId)) {
            context.getSource().m_288197_(() -> Component.m_237110_("welrolin.msg.complete_success", listingId), true);
            String adminName = context.getSource().m_81373_() != null ? context.getSource().m_81373_().m_6302_() : "Server";
            com.welrolin.db.AHDatabaseManager.logAudit(adminName, "Force Complete Listing " + listingId);
            com.welrolin.network.AHPackets.refreshAllOpenAHMenus();
            return 1;
        }
        context.getSource().m_81352_(Component.m_237110_("welrolin.msg.complete_fail", listingId));
        return 0;
    }

    /**
     * Sets a new price on a listing. The argument already guarantees newPrice is at least 1, so it
     * is not checked again here. Unlike cancel and complete, no menu refresh follows a successful
     * change.
     */
    private static int adminChangePrice(CommandContext<CommandSourceStack> context) {
        String listingId = StringArgumentType.getString(context, "listingID");
        long newPrice = LongArgumentType.getLong(context, "newPrice");
        if (com.welrolin.db.AHDatabaseManager.changeListingPriceAdmin(listingId, newPrice)) {
            context.getSource().m_288197_(() -> Component.m_237110_("welrolin.msg.change_price_success", listingId, newPrice), true);
            String adminName = context.getSource().m_81373_() != null ? context.getSource().m_81373_().m_6302_() : "Server";
            // For listing abc and price 250, the audit text reads "Change Listing abc price to
            // 250".
            com.welrolin.db.AHDatabaseManager.logAudit(adminName, "Change Listing " + listingId + " price to " + newPrice);
            return 1;
        }
        context.getSource().m_81352_(Component.m_237115_("welrolin.msg.change_price_fail"));
        return 0;
    }

    /**
     * Reports the seller UUID of a listing, and a null result from the manager means the listing
     * was not found. Nothing is audited because nothing changes, although the success message is
     * sent with broadcast set.
     */
    private static int adminViewSeller(CommandContext<CommandSourceStack> context) {
        String listingId = StringArgumentType.getString(context, "listingID");
        java.util.UUID sellerUuid = com.welrolin.db.AHDatabaseManager.getListingSellerAdmin(listingId);
        if (sellerUuid != null) {
            context.getSource().m_288197_(() -> Component.m_237110_("welrolin.msg.view_seller_success", listingId, sellerUuid), true);
            return 1;
        }
        context.getSource().m_81352_(Component.m_237115_("welrolin.msg.listing_not_found"));
        return 0;
    }

    // ==========================================
    // CATEGORIES
    // ==========================================

    private static int adminCreateCategory(CommandContext<CommandSourceStack> context) {
        // A name that contains spaces must be typed in quotes, such as "Rare Items". The parser
        // removes the quotes before the name reaches createCategory.
        String name = StringArgumentType.getString(context, "name");
        // Any false result gets the same failure message naming the category. Different causes are
        // not told apart here.
        if (com.welrolin.db.AHDatabaseManager.createCategory(name)) {
            context.getSource().m_288197_(() -> Component.m_237110_("welrolin.msg.category_create_success", name), true);
            String adminName = context.getSource().m_81373_() != null ? context.getSource().m_81373_().m_6302_() : "Server";
            com.welrolin.db.AHDatabaseManager.logAudit(adminName, "Created Category '" + name + "'");
            return 1;
        }
        context.getSource().m_81352_(Component.m_237110_("welrolin.msg.category_create_fail", name));
        return 0;
    }

    private static int adminDeleteCategory(CommandContext<CommandSourceStack> context) {
        String name = StringArgumentType.getString(context, "name");
        // Deletion mirrors creation. Success is announced and audited, and a false result only
        // sends the failure message.
        if (com.welrolin.db.AHDatabaseManager.deleteCategory(name)) {
            context.getSource().m_288197_(() -> Component.m_237110_("welrolin.msg.category_delete_success", name), true);
            String adminName = context.getSource().m_81373_() != null ? context.getSource().m_81373_().m_6302_() : "Server";
            com.welrolin.db.AHDatabaseManager.logAudit(adminName, "Deleted Category '" + name + "'");
            return 1;
        }
        context.getSource().m_81352_(Component.m_237110_("welrolin.msg.category_delete_fail", name));
        return 0;
    }

    /**
     * Maps an item id to a category name. The id argument only parses namespace:path syntax and is
     * not looked up in the item registry here.
     */
    private static int adminAssignCategory(CommandContext<CommandSourceStack> context) {
        try {
            net.minecraft.resources.ResourceLocation itemId = ResourceLocationArgument.m_107011_(context, "itemID");
            String catName = StringArgumentType.getString(context, "categoryName");
            // The id is passed as its string form, for example minecraft:diamond. The server order
            // commands pass item ids in the same form.
            if (com.welrolin.db.AHDatabaseManager.assignCategory(itemId.toString(), catName)) {
                context.getSource().m_288197_(() -> Component.m_237110_("welrolin.msg.category_assign_success", itemId, catName), true);
                String adminName = context.getSource().m_81373_() != null ? context.getSource().m_81373_().m_6302_() : "Server";
                com.welrolin.db.AHDatabaseManager.logAudit(adminName, "Assigned Item '" + itemId + "' to Category '" + catName + "'");
                return 1;
            }
            context.getSource().m_81352_(Component.m_237115_("welrolin.msg.category_assign_fail"));
            return 0;
        } catch (Exception e) {
            context.getSource().m_81352_(Component.m_237110_("welrolin.msg.category_assign_error", e.getMessage()));
            return 0;
        }
    }

    /**
     * Lists category names, one chat line each with a leading "- ". An empty list still counts as
     * success.
     */
    private static int adminListCategories(CommandContext<CommandSourceStack> context) {
        java.util.List<String> list = com.welrolin.db.AHDatabaseManager.getCategories();
        if (list.isEmpty()) {
            context.getSource().m_288197_(() -> Component.m_237115_("welrolin.msg.categories_empty"), false);
            return 1;
        }
        context.getSource().m_288197_(() -> Component.m_237115_("welrolin.msg.categories_header"), false);
        for (String cat : list) {
            context.getSource().m_288197_(() -> Component.m_237113_("- " + cat), false);
        }
        return 1;
    }

    // ==========================================
    // SERVER AUCTIONS
    // ==========================================

    private static int adminAddServerBuyOrder(CommandContext<CommandSourceStack> context) {
        // Adds a server BUY order for a typed item id at a fixed price and currency. The admin
        // name is also passed to addServerOrder as well as to the audit log.
        try {
            net.minecraft.resources.ResourceLocation itemId = ResourceLocationArgument.m_107011_(context, "itemID");
            long price = LongArgumentType.getLong(context, "price");
            // The currency is not checked here against the configured currency groups. Whatever
            // string was typed goes straight to addServerOrder.
            String currency = StringArgumentType.getString(context, "currency");
            String adminName = context.getSource().m_81373_() != null ? context.getSource().m_81373_().m_6302_() : "Server";

            // "BUY" and "SELL" are the same strings the remove subcommand passes for the order
            // type, so all of them must stay spelled identically.
            if (com.welrolin.db.AHDatabaseManager.addServerOrder(itemId.toString(), "BUY", price, currency, adminName)) {
                context.getSource().m_288197_(() -> Component.m_237110_("welrolin.msg.server_buy_order_success", itemId, price, currency), true);
                com.welrolin.db.AHDatabaseManager.logAudit(adminName, "Created Server BUY Order: " + itemId + " @ " + price + " " + currency);
                return 1;
            }
            context.getSource().m_81352_(Component.m_237115_("welrolin.msg.server_order_fail"));
            return 0;
        } catch (Exception e) {
            context.getSource().m_81352_(Component.m_237110_("welrolin.msg.server_order_error", e.getMessage()));
            return 0;
        }
    }

    /**
     * Works like the BUY variant with "SELL" as the type. The two differ only in that string and
     * in their success message key and audit text.
     */
    private static int adminAddServerSellOrder(CommandContext<CommandSourceStack> context) {
        try {
            net.minecraft.resources.ResourceLocation itemId = ResourceLocationArgument.m_107011_(context, "itemID");
            long price = LongArgumentType.getLong(context, "price");
            String currency = StringArgumentType.getString(context, "currency");
            String adminName = context.getSource().m_81373_() != null ? context.getSource().m_81373_().m_6302_() : "Server";

            if (com.welrolin.db.AHDatabaseManager.addServerOrder(itemId.toString(), "SELL", price, currency, adminName)) {
                context.getSource().m_288197_(() -> Component.m_237110_("welrolin.msg.server_sell_order_success", itemId, price, currency), true);
                com.welrolin.db.AHDatabaseManager.logAudit(adminName, "Created Server SELL Order: " + itemId + " @ " + price + " " + currency);
                return 1;
            }
            context.getSource().m_81352_(Component.m_237115_("welrolin.msg.server_order_fail"));
            return 0;
        } catch (Exception e) {
            context.getSource().m_81352_(Component.m_237110_("welrolin.msg.server_order_error", e.getMessage()));
            return 0;
        }
    }

    /**
     * Removes the server order of the given type for one item. type comes from the literal the
     * admin chose, BUY or SELL, and is never free text.
     */
    private static int adminRemoveServerOrder(CommandContext<CommandSourceStack> context, String type) {
        try {
            net.minecraft.resources.ResourceLocation itemId = ResourceLocationArgument.m_107011_(context, "itemID");

            if (com.welrolin.db.AHDatabaseManager.removeServerOrder(itemId.toString(), type)) {
                context.getSource().m_288197_(() -> Component.m_237110_("welrolin.msg.server_remove_order_success", type, itemId), true);
                String adminName = context.getSource().m_81373_() != null ? context.getSource().m_81373_().m_6302_() : "Server";
                com.welrolin.db.AHDatabaseManager.logAudit(adminName, "Removed Server " + type + " Order for " + itemId);
                return 1;
            }
            context.getSource().m_81352_(Component.m_237110_("welrolin.msg.server_remove_order_fail", type, itemId));
            return 0;
        } catch (Exception e) {
            context.getSource().m_81352_(Component.m_237110_("welrolin.msg.server_remove_order_error", e.getMessage()));
            return 0;
        }
    }

    /**
     * Prints each server order string as the database manager returns it, under a header. An empty
     * list still returns 1.
     */
    private static int adminListServerOrders(CommandContext<CommandSourceStack> context) {
        java.util.List<String> list = com.welrolin.db.AHDatabaseManager.getServerOrdersList();
        if (list.isEmpty()) {
            context.getSource().m_288197_(() -> Component.m_237115_("welrolin.msg.server_orders_empty"), false);
            return 1;
        }
        context.getSource().m_288197_(() -> Component.m_237115_("welrolin.msg.server_orders_header"), false);
        for (String order : list) {
            context.getSource().m_288197_(() -> Component.m_237113_(order), false);
        }
        return 1;
    }

    /**
     * Opens the auction menu for the account keyed by SERVER_ECONOMY_UUID instead of the admin's
     * own, so a player must run the command.
     */
    private static int adminEditServerOrders(CommandContext<CommandSourceStack> context) {
        ServerPlayer player;
        try {
            player = context.getSource().m_81375_();
        } catch (Exception e) {
            context.getSource().m_81352_(Component.m_237115_("welrolin.msg.only_players"));
            return 0;
        }

        // The anonymous provider below captures this value, so the UUID written for the client and
        // the UUID given to the server-side menu are the same.
        java.util.UUID serverUuid = com.welrolin.inventory.AuctionHouseMenu.SERVER_ECONOMY_UUID;
        try {
            // The extra data written in saveExtraData must match, in order and type, what the
            // client side reads: the UUID, the display name string, then the columns and rows.
            dev.architectury.registry.menu.MenuRegistry.openExtendedMenu(player, new dev.architectury.registry.menu.ExtendedMenuProvider() {
                @Override
                public void saveExtraData(net.minecraft.network.FriendlyByteBuf buf) {
                    buf.m_130077_(serverUuid);
                    // This display name and the one passed to the server-side constructor are
                    // separate literals. Keep them identical so both sides show the same owner
                    // name.
                    buf.m_130070_("Server Economy");
                    // Columns and rows are read from the config each time the menu opens, so a
                    // config change takes effect for menus opened after it.
                    com.rpgwarehouse.storage.config.ModConfig config = com.rpgwarehouse.storage.config.ModConfig.get();
                    buf.writeInt(config.columns);
                    buf.writeInt(config.rows);
                }

                @Override
                public Component m_5446_() {
                    return Component.m_237115_("welrolin.msg.server_economy_title");
                }

                @Override
                public net.minecraft.world.inventory.AbstractContainerMenu m_7208_(int syncId, net.minecraft.world.entity.player.Inventory inventory, net.minecraft.world.entity.player.Player player) {
                    // Builds the server-side menu for the given sync id and player inventory, tied
                    // to the same server UUID the client receives.
                    return new com.welrolin.inventory.AuctionHouseMenu(syncId, inventory, serverUuid, "Server Economy");
                }
            });
            return 1;
        } catch (Exception e) {
            context.getSource().m_81352_(Component.m_237110_("welrolin.msg.server_economy_fail", e.getMessage()));
            return 0;
        }
    }

    // ==========================================
    // BACKUPS
    // ==========================================

    private static int adminBackupComplete(CommandContext<CommandSourceStack> context) {
        // The stamp has the form yyyyMMdd-HHmmss in the JVM's default time zone: eight date
        // digits, a dash and six time digits. It is handed to the manager along with the backup
        // request.
        String serverTime = new java.text.SimpleDateFormat("yyyyMMdd-HHmmss").format(new java.util.Date());
        // Success is announced with broadcast and audited. A false result only sends the failure
        // message.
        boolean success = com.welrolin.db.AHDatabaseManager.backupCompleteDatabase(serverTime);
        if (success) {
            context.getSource().m_288197_(() -> Component.m_237115_("welrolin.msg.backup_db_success"), true);
            String adminName = context.getSource().m_81373_() != null ? context.getSource().m_81373_().m_6302_() : "Server";
            com.welrolin.db.AHDatabaseManager.logAudit(adminName, "Backup Complete Database");
            return 1;
        }
        context.getSource().m_81352_(Component.m_237115_("welrolin.msg.backup_db_fail"));
        return 0;
    }

    /**
     * Backs up one player's auction data, passing both the profile UUID and name plus a timestamp
     * in the same format as the full backup.
     */
    private static int adminBackupPlayer(CommandContext<CommandSourceStack> context) {
        try {
            java.util.Collection<com.mojang.authlib.GameProfile> profiles = GameProfileArgument.m_94590_(context, "target");
            if (profiles.isEmpty()) {
                context.getSource().m_81352_(Component.m_237115_("welrolin.msg.player_not_found"));
                return 0;
            }
            // Only the first resolved profile is backed up, so a selector that matches several
            // players still produces one backup.
            com.mojang.authlib.GameProfile profile = profiles.iterator().next();
            java.util.UUID uuid = profile.getId();
            String name = profile.getName();

            String serverTime = new java.text.SimpleDateFormat("yyyyMMdd-HHmmss").format(new java.util.Date());
            boolean success = com.welrolin.db.AHDatabaseManager.backupPlayerAH(uuid, name, serverTime);
            if (success) {
                context.getSource().m_288197_(() -> Component.m_237110_("welrolin.msg.backup_player_success", name), true);
                String adminName = context.getSource().m_81373_() != null ? context.getSource().m_81373_().m_6302_() : "Server";
                com.welrolin.db.AHDatabaseManager.logAudit(adminName, "Backup Player AH data: " + name);
                return 1;
            }
            context.getSource().m_81352_(Component.m_237115_("welrolin.msg.backup_player_fail"));
            return 0;
        } catch (Exception e) {
            context.getSource().m_81352_(Component.m_237110_("welrolin.msg.error", e.getMessage()));
            return 0;
        }
    }

    /**
     * Restores one player's auction data from a named backup file. force is fixed by the chosen
     * literal, false for import and true for force-import, and is passed straight through.
     */
    private static int adminImportPlayer(CommandContext<CommandSourceStack> context, boolean force) {
        try {
            java.util.Collection<com.mojang.authlib.GameProfile> profiles = GameProfileArgument.m_94590_(context, "target");
            if (profiles.isEmpty()) {
                context.getSource().m_81352_(Component.m_237115_("welrolin.msg.player_not_found"));
                return 0;
            }
            com.mojang.authlib.GameProfile profile = profiles.iterator().next();
            java.util.UUID uuid = profile.getId();
            String name = profile.getName();
            String fileName = StringArgumentType.getString(context, "backup_file");

            // The folder is a relative path, so it resolves against the server process's working
            // directory. The typed file name is joined beneath it as given.
            java.io.File backupDir = new java.io.File("RPG Auction House Backups");
            java.io.File backupFile = new java.io.File(backupDir, fileName);

            String result = com.welrolin.db.AHDatabaseManager.importPlayerAH(uuid, backupFile, force);
            // importPlayerAH answers with a status string. SUCCESS is announced and audited,
            // UUID_MISMATCH gets its own message, and any other string is shown to the admin as
            // the failure reason.
            if (result.equals("SUCCESS")) {
                context.getSource().m_288197_(() -> Component.m_237110_("welrolin.msg.import_player_success", name), true);
                String adminName = context.getSource().m_81373_() != null ? context.getSource().m_81373_().m_6302_() : "Server";
                // For a player named Builder imported with force set, the audit text reads
                // "Imported Player AH data: Builder (Force: true)".
                com.welrolin.db.AHDatabaseManager.logAudit(adminName, "Imported Player AH data: " + name + " (Force: " + force + ")");
                return 1;
            } else if (result.equals("UUID_MISMATCH")) {
                context.getSource().m_81352_(Component.m_237115_("welrolin.msg.uuid_mismatch"));
                return 0;
            }
            context.getSource().m_81352_(Component.m_237110_("welrolin.msg.import_player_fail", result));
            return 0;
        } catch (Exception e) {
            context.getSource().m_81352_(Component.m_237110_("welrolin.msg.import_player_error", e.getMessage()));
            return 0;
        }
    }

    /**
     * Sends a maintenance warning with the minute count to every player in the server's player
     * list, then writes an audit entry. It schedules nothing and returns 1 right away.
     */
    private static int adminBroadcastMaintenance(CommandContext<CommandSourceStack> context) {
        int minutes = IntegerArgumentType.getInteger(context, "minutes");
        context.getSource().m_81377_().m_6846_().m_240416_(Component.m_237110_("welrolin.msg.maintenance_broadcast", minutes), false);
        String adminName = context.getSource().m_81373_() != null ? context.getSource().m_81373_().m_6302_() : "Server";
        com.welrolin.db.AHDatabaseManager.logAudit(adminName, "Broadcasted maintenance warning: " + minutes + " minutes.");
        return 1;
    }

    /**
     * Adds a server BUY order for the item type the admin is holding, so its id need not be typed.
     * Only the item's registry id is passed on; stack count and any other stack data are not used.
     */
    private static int adminAddServerBuyOrderHand(CommandContext<CommandSourceStack> context) {
        try {
            // Unlike the other player-only handlers, a non-player source is not handled on its own
            // here. The lookup's exception reaches the catch below and is shown as a server order
            // error.
            ServerPlayer player = context.getSource().m_81375_();
            net.minecraft.world.item.ItemStack stack = player.m_21205_();
            // An empty hand ends the command before any argument is read or any database call is
            // made.
            if (stack.m_41619_()) {
                context.getSource().m_81352_(Component.m_237115_("welrolin.msg.must_hold_item"));
                return 0;
            }
            // The held item is looked up in the built-in item registry to get its id, for example
            // minecraft:iron_ingot.
            net.minecraft.resources.ResourceLocation itemId = net.minecraft.core.registries.BuiltInRegistries.f_257033_.m_7981_(stack.m_41720_());
            long price = LongArgumentType.getLong(context, "price");
            String currency = StringArgumentType.getString(context, "currency");
            // The name is always the player's own here, because a player is required, so there is
            // no "Server" fallback.
            String adminName = player.m_6302_();

            if (com.welrolin.db.AHDatabaseManager.addServerOrder(itemId.toString(), "BUY", price, currency, adminName)) {
                context.getSource().m_288197_(() -> Component.m_237110_("welrolin.msg.server_buy_order_success", itemId, price, currency), true);
                com.welrolin.db.AHDatabaseManager.logAudit(adminName, "Created Server BUY Order: " + itemId + " @ " + price + " " + currency);
                return 1;
            }
            context.getSource().m_81352_(Component.m_237115_("welrolin.msg.server_order_fail"));
            return 0;
        } catch (Exception e) {
            context.getSource().m_81352_(Component.m_237110_("welrolin.msg.server_order_error", e.getMessage()));
            return 0;
        }
    }

    /**
     * Works like the held-item BUY command with "SELL" as the order type. It differs only in that
     * string, the success message key and the audit text.
     */
    private static int adminAddServerSellOrderHand(CommandContext<CommandSourceStack> context) {
        try {
            ServerPlayer player = context.getSource().m_81375_();
            net.minecraft.world.item.ItemStack stack = player.m_21205_();
            if (stack.m_41619_()) {
                context.getSource().m_81352_(Component.m_237115_("welrolin.msg.must_hold_item"));
                return 0;
            }
            net.minecraft.resources.ResourceLocation itemId = net.minecraft.core.registries.BuiltInRegistries.f_257033_.m_7981_(stack.m_41720_());
            long price = LongArgumentType.getLong(context, "price");
            String currency = StringArgumentType.getString(context, "currency");
            String adminName = player.m_6302_();

            if (com.welrolin.db.AHDatabaseManager.addServerOrder(itemId.toString(), "SELL", price, currency, adminName)) {
                context.getSource().m_288197_(() -> Component.m_237110_("welrolin.msg.server_sell_order_success", itemId, price, currency), true);
                com.welrolin.db.AHDatabaseManager.logAudit(adminName, "Created Server SELL Order: " + itemId + " @ " + price + " " + currency);
                return 1;
            }
            context.getSource().m_81352_(Component.m_237115_("welrolin.msg.server_order_fail"));
            return 0;
        } catch (Exception e) {
            context.getSource().m_81352_(Component.m_237110_("welrolin.msg.server_order_error", e.getMessage()));
            return 0;
        }
    }
}
