// Stand-in for Architectury API (dev.architectury.registry.menu): plain replacement written from the mod's calls.
package dev.architectury.registry.menu;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.world.MenuProvider;

public interface ExtendedMenuProvider extends MenuProvider {
    void saveExtraData(FriendlyByteBuf buf);
}
