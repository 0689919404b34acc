// Stand-in for Minecraft 1.20.1 (net.minecraft.client.gui.screens.inventory): plain replacement written from the mod's calls.
package net.minecraft.client.gui.screens.inventory;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ClickType;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;

/** A screen for a menu: draws the menu's slots and sends slot clicks to the server through the game mode. */
public abstract class AbstractContainerScreen<T extends AbstractContainerMenu> extends Screen implements MenuAccess<T> {
    /** imageWidth */
    protected int f_97726_ = 176;
    /** imageHeight */
    protected int f_97727_ = 166;
    /** leftPos */
    protected int f_97735_;
    /** topPos */
    protected int f_97736_;
    /** menu */
    protected final T f_97732_;
    /** hoveredSlot: the slot under the mouse at the last render, or null. */
    protected Slot f_97734_;
    /** titleLabelX / titleLabelY */
    protected int titleLabelX = 8;
    protected int titleLabelY = 6;

    public AbstractContainerScreen(T menu, Inventory inventory, Component title) {
        super(title);
        this.f_97732_ = menu;
    }

    @Override
    public T m_6262_() {
        return f_97732_;
    }

    /** getGuiLeft (Forge): leftPos. */
    public int getGuiLeft() {
        return f_97735_;
    }

    /** getGuiTop (Forge): topPos. */
    public int getGuiTop() {
        return f_97736_;
    }

    /** getSlotUnderMouse (Forge): the hovered slot of the last render, or null. */
    public Slot getSlotUnderMouse() {
        return f_97734_;
    }

    /** init: centres the image on the screen. */
    @Override
    protected void m_7856_() {
        f_97735_ = (f_96543_ - f_97726_) / 2;
        f_97736_ = (f_96544_ - f_97727_) / 2;
    }

    /** renderBg */
    protected abstract void m_7286_(GuiGraphics graphics, float partialTick, int mouseX, int mouseY);

    /**
     * render: background, widgets, then (translated to leftPos/topPos) the item of every non-empty slot,
     * the hovered slot and the labels, then the carried stack at the mouse. Tooltips are left to the caller.
     */
    @Override
    public void m_88315_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        m_7286_(graphics, partialTick, mouseX, mouseY);
        super.m_88315_(graphics, mouseX, mouseY, partialTick);
        graphics.m_280168_().m_85836_();
        graphics.m_280168_().m_252880_(f_97735_, f_97736_, 0.0F);
        f_97734_ = null;
        // Every slot is drawn and can be hovered; the game skips slots whose isActive is false.
        for (Slot slot : f_97732_.f_38839_) {
            ItemStack stack = slot.m_7993_();
            if (!stack.m_41619_()) {
                graphics.m_280203_(stack, slot.f_40220_, slot.f_40221_);
                graphics.m_280370_(f_96547_, stack, slot.f_40220_, slot.f_40221_);
            }
            if (isOver(slot, mouseX, mouseY)) f_97734_ = slot;
        }
        m_280003_(graphics, mouseX, mouseY);
        graphics.m_280168_().m_85849_();
        ItemStack carried = f_97732_.m_142621_();
        if (!carried.m_41619_()) {
            graphics.m_280203_(carried, mouseX - 8, mouseY - 8);
            graphics.m_280370_(f_96547_, carried, mouseX - 8, mouseY - 8);
        }
    }

    /** renderLabels: drawn relative to leftPos/topPos; by default the title. */
    protected void m_280003_(GuiGraphics graphics, int mouseX, int mouseY) {
        graphics.m_280614_(f_96547_, f_96539_, titleLabelX, titleLabelY, 0x404040, false);
    }

    /** renderTooltip: the tooltip of the hovered slot's item, when nothing is carried. */
    protected void m_280072_(GuiGraphics graphics, int mouseX, int mouseY) {
        if (f_97734_ != null && f_97734_.m_6657_() && f_97732_.m_142621_().m_41619_()) {
            graphics.m_280666_(f_96547_, m_280553_(f_97734_.m_7993_()), mouseX, mouseY);
        }
    }

    /** getTooltipFromContainerItem: the item's hover name. */
    protected List<Component> m_280553_(ItemStack stack) {
        List<Component> lines = new ArrayList<>();
        lines.add(stack.m_41786_());
        return lines;
    }

    private boolean isOver(Slot slot, double mouseX, double mouseY) {
        double x = mouseX - f_97735_, y = mouseY - f_97736_;
        // The game also counts a one-pixel margin around the square as hovering.
        return x >= slot.f_40220_ && x < slot.f_40220_ + 16 && y >= slot.f_40221_ && y < slot.f_40221_ + 16;
    }

    /** Stand-in: the menu slot at a screen point (16x16 squares), or null. */
    protected Slot slotAt(double mouseX, double mouseY) {
        for (Slot slot : f_97732_.f_38839_) if (isOver(slot, mouseX, mouseY)) return slot;
        return null;
    }

    /**
     * mouseClicked: widgets first; then a left or right click on a slot goes to the game mode
     * (PICKUP, or QUICK_MOVE while Screen.shiftDown).
     */
    @Override
    public boolean m_6375_(double mouseX, double mouseY, int button) {
        if (super.m_6375_(mouseX, mouseY, button)) return true;
        // Other buttons are declined; the game also handles middle-click cloning and clicks
        // outside the image that throw the carried stack.
        if (button != 0 && button != 1) return false;
        Slot slot = slotAt(mouseX, mouseY);
        Minecraft mc = f_96541_ != null ? f_96541_ : Minecraft.m_91087_();
        if (slot == null || mc.f_91072_ == null || mc.f_91074_ == null) return false;
        mc.f_91072_.m_171799_(f_97732_.f_38840_, slot.f_40219_, button,
                shiftDown ? ClickType.QUICK_MOVE : ClickType.PICKUP, mc.f_91074_);
        return true;
    }

    /**
     * removed: closes the player's container (LocalPlayer.closeContainer) if this screen's menu is still
     * the player's open menu; when another menu's screen replaces this one, the new menu is already open.
     */
    @Override
    public void m_7861_() {
        LocalPlayer player = (f_96541_ != null ? f_96541_ : Minecraft.m_91087_()).f_91074_;
        if (player != null && player.f_36096_ == f_97732_) player.m_6915_();
    }
}
