// Stand-in for Architectury API (dev.architectury.registry.menu): plain replacement written from the mod's calls.
package dev.architectury.registry.menu;

import io.netty.buffer.Unpooled;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.MenuScreens;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.MenuType;

public final class MenuRegistry {
    @FunctionalInterface
    public interface ExtendedMenuTypeFactory<T extends AbstractContainerMenu> {
        T create(int id, Inventory inventory, FriendlyByteBuf buf);
    }

    public static <T extends AbstractContainerMenu> MenuType<T> ofExtended(ExtendedMenuTypeFactory<T> factory) {
        return new MenuType<>(factory::create);
    }

    /**
     * Makes the server menu and the extra data; the player's client (when it is the local one) builds its
     * menu from that data through the menu type and opens the screen registered for it; then the server
     * sends the menu's contents.
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public static void openExtendedMenu(ServerPlayer player, ExtendedMenuProvider provider) {
        if (player.f_36096_ != player.f_36095_) player.closeContainer();
        int id = player.m_9217_();
        AbstractContainerMenu menu = provider.m_7208_(id, player.m_150109_(), player);
        if (menu == null) return;
        FriendlyByteBuf buf = new FriendlyByteBuf(Unpooled.buffer());
        provider.saveExtraData(buf);
        player.openMenu(menu);
        LocalPlayer local = player.localClient();
        if (local != null) {
            MenuType type = menu.m_6772_();
            AbstractContainerMenu clientMenu = type.create(id, local.m_150109_(), buf);
            MenuScreens.m_96201_(type, clientMenu, Minecraft.m_91087_(), provider.m_5446_());
        }
        menu.setRemote(player);
    }
}
