/*
 * Forge client setup: registerClient adds a listener on the mod event bus, and when client setup
 * fires it binds the auction-house menu type to its screen and registers the client packet
 * handlers.
 */
package com.welrolin.forge.client;

import com.welrolin.client.AHPacketsClient;
import com.welrolin.client.AuctionHouseScreen;
import com.welrolin.inventory.AuctionHouseMenu;
import com.welrolin.registry.AHModRegistry;

import net.minecraft.client.gui.screens.MenuScreens;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.fml.event.lifecycle.FMLClientSetupEvent;

public class WelroLinModForgeClient {

    public static void registerClient(IEventBus modEventBus) {
        modEventBus.addListener(WelroLinModForgeClient::onClientSetup);
    }

    private static void onClientSetup(FMLClientSetupEvent event) {
        // enqueueWork runs these steps on the main thread, and the menu type must already be
        // registered for get() to return it.
        event.enqueueWork(() -> {
            MenuScreens.m_96206_(
                    AHModRegistry.AUCTION_HOUSE_MENU.get(),
                    (MenuScreens.ScreenConstructor<AuctionHouseMenu, AuctionHouseScreen>)
                            (menu, inventory, title) -> new AuctionHouseScreen(menu, inventory, title)
            );

            AHPacketsClient.registerClient();
        });
    }
}
