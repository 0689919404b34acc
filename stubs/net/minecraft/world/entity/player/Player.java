// Stand-in for Minecraft 1.20.1 (net.minecraft.world.entity.player): plain replacement written from the mod's calls.
package net.minecraft.world.entity.player;

import com.mojang.authlib.GameProfile;
import java.util.ArrayList;
import java.util.List;
import net.minecraft.network.chat.Component;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.InventoryMenu;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

public abstract class Player extends LivingEntity {
    private final GameProfile profile;
    private final Inventory inventory;
    /** inventoryMenu */ public final InventoryMenu f_36095_;
    /** containerMenu: the open menu, the inventory menu when none other is open */ public AbstractContainerMenu f_36096_;
    /** Chat lines this player was shown, in order (the launcher prints them). */
    public final List<String> messages = new ArrayList<>();
    /** Sounds played to this player. */
    public final List<String> sounds = new ArrayList<>();

    protected Player(Level level, GameProfile profile) {
        super(level);
        this.profile = profile;
        this.uuid = profile.getId();
        this.inventory = new Inventory(this);
        this.f_36095_ = new InventoryMenu(inventory);
        this.f_36096_ = f_36095_;
    }

    /** getInventory */ public Inventory m_150109_() { return inventory; }
    /** getGameProfile */ public GameProfile m_36316_() { return profile; }
    @Override public String m_6302_() { return profile.getName(); }
    @Override public ItemStack m_21205_() { return inventory.m_8020_(inventory.f_35977_); }
    @Override protected double eyeHeight() { return 1.62; }

    @Override public void m_213846_(Component message) { messages.add(message.getString()); }

    /** playNotifySound */
    public void m_6330_(SoundEvent sound, SoundSource source, float volume, float pitch) { sounds.add(sound.toString()); }
}
