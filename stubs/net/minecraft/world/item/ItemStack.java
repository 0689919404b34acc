// Stand-in for Minecraft 1.20.1 (net.minecraft.world.item): plain replacement written from the mod's calls.
package net.minecraft.world.item;

import java.util.Objects;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;

/** An item, a count and an optional tag; saved as {Count:1b,id:"...",tag:{...}} as in the game. */
public final class ItemStack {
    /** EMPTY */
    public static final ItemStack f_41583_ = new ItemStack((Item) null, 0);

    private final Item item;
    private int count;
    private CompoundTag tag;

    public ItemStack(Item item) { this(item, 1); }

    public ItemStack(Item item, int count) {
        this.item = item;
        this.count = count;
    }

    /** isEmpty */
    public boolean m_41619_() { return this == f_41583_ || item == null || item == Items.f_41852_ || count <= 0; }

    /** getItem */
    public Item m_41720_() { return m_41619_() ? Items.f_41852_ : item; }

    /** getCount */
    public int m_41613_() { return m_41619_() ? 0 : count; }

    /** setCount */
    public void m_41764_(int count) { if (this != f_41583_) this.count = count; }

    /** grow */
    public void m_41769_(int n) { m_41764_(count + n); }

    /** shrink */
    public void m_41774_(int n) { m_41764_(count - n); }

    /** split: takes up to n off this stack */
    public ItemStack split(int n) {
        int taken = Math.min(n, m_41613_());
        ItemStack part = m_41777_();
        part.m_41764_(taken);
        m_41774_(taken);
        return part;
    }

    /** getMaxStackSize */
    public int m_41741_() { return m_41720_().getMaxStackSize(); }

    /** copy */
    public ItemStack m_41777_() {
        if (m_41619_()) return f_41583_;
        ItemStack copy = new ItemStack(item, count);
        if (tag != null) copy.tag = tag.m_6426_();
        return copy;
    }

    /** hasTag */ public boolean m_41782_() { return tag != null && !tag.isEmpty(); }
    /** getTag */ public CompoundTag m_41783_() { return tag; }
    /** setTag */ public void m_41751_(CompoundTag tag) { this.tag = tag; }

    /** getHoverName */
    public Component m_41786_() { return m_41720_().getName(); }

    /** save */
    public CompoundTag m_41739_(CompoundTag out) {
        out.m_128359_("id", BuiltInRegistries.f_257033_.m_7981_(m_41720_()).toString());
        out.m_128344_("Count", (byte) m_41613_());
        if (tag != null) out.m_128365_("tag", tag.m_6426_());
        return out;
    }

    /** of: reads a saved stack back; an unknown id gives the empty stack. */
    public static ItemStack m_41712_(CompoundTag in) {
        Item item = BuiltInRegistries.f_257033_.m_7745_(new ResourceLocation(in.m_128461_("id")));
        ItemStack stack = new ItemStack(item, in.m_128445_("Count"));
        if (in.m_128425_("tag", 10)) stack.tag = in.m_128469_("tag").m_6426_();
        return stack.m_41619_() ? f_41583_ : stack;
    }

    /** isSameItemSameTags */
    public static boolean m_150942_(ItemStack a, ItemStack b) {
        // An empty tag counts as no tag here, unlike the game, which compares the two tags as they
        // are.
        return a.m_41720_() == b.m_41720_() && Objects.equals(a.tagOrNull(), b.tagOrNull());
    }

    /** matches: same item, tags and count */
    public static boolean m_41728_(ItemStack a, ItemStack b) {
        return (a.m_41619_() && b.m_41619_()) || (m_150942_(a, b) && a.m_41613_() == b.m_41613_());
    }

    private CompoundTag tagOrNull() { return m_41782_() ? tag : null; }

    @Override public String toString() {
        return m_41613_() + " " + BuiltInRegistries.f_257033_.m_7981_(m_41720_());
    }
}
