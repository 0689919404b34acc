// Stand-in for Minecraft 1.20.1 (net.minecraft.sounds): the sounds the mod plays. The sound each SRG field
// names is a guess (host-api.md marks them so); only the kind of each field is certain.
package net.minecraft.sounds;

import net.minecraft.core.Holder;
import net.minecraft.resources.ResourceLocation;

public class SoundEvents {
    /** the failure/denied sound */ public static final SoundEvent f_11837_ = event("block.note_block.bass");
    /** the success sound (claim, sale, bid) */ public static final SoundEvent f_11871_ = event("entity.experience_orb.pickup");
    /** the cancel / outbid sound */ public static final SoundEvent f_12507_ = event("entity.villager.no");
    /** UI_BUTTON_CLICK */ public static final Holder.Reference<SoundEvent> f_12490_ = new Holder.Reference<>(event("ui.button.click"));
    /** a note block sound */ public static final Holder.Reference<SoundEvent> f_12216_ = new Holder.Reference<>(event("block.note_block.pling"));

    private static SoundEvent event(String path) { return new SoundEvent(new ResourceLocation("minecraft", path)); }
}
