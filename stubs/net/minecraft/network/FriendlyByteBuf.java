// Stand-in for Minecraft 1.20.1 (net.minecraft.network): plain replacement written from the mod's calls.
package net.minecraft.network;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.DuplicatedByteBuf;
import java.nio.charset.StandardCharsets;
import java.util.UUID;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.TagParser;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.world.item.ItemStack;

/** A netty buffer with the game's own encodings for strings, UUIDs, items and texts. */
public class FriendlyByteBuf extends DuplicatedByteBuf {
    public FriendlyByteBuf(ByteBuf source) {
        super(source);
    }

    public void writeVarInt(int value) {
        while ((value & ~0x7F) != 0) {
            writeByte((value & 0x7F) | 0x80);
            value >>>= 7;
        }
        writeByte(value);
    }

    public int readVarInt() {
        int value = 0;
        for (int shift = 0; ; shift += 7) {
            byte b = readByte();
            value |= (b & 0x7F) << shift;
            if ((b & 0x80) == 0) return value;
            if (shift > 28) throw new IllegalStateException("VarInt too big");
        }
    }

    /** writeUtf */
    public FriendlyByteBuf m_130070_(String s) {
        byte[] bytes = s.getBytes(StandardCharsets.UTF_8);
        if (bytes.length > 32767 * 3) throw new IllegalStateException("String too big (was " + bytes.length + " bytes encoded)");
        writeVarInt(bytes.length);
        writeBytes(bytes);
        return this;
    }

    /** readUtf */
    public String m_130277_() {
        // No limit is checked, unlike the game's readUtf, which rejects strings over 32767
        // characters.
        int length = readVarInt();
        byte[] bytes = new byte[length];
        readBytes(bytes);
        return new String(bytes, StandardCharsets.UTF_8);
    }

    /** writeUUID */
    public FriendlyByteBuf m_130077_(UUID uuid) {
        writeLong(uuid.getMostSignificantBits());
        writeLong(uuid.getLeastSignificantBits());
        return this;
    }

    /** readUUID */
    public UUID m_130259_() {
        return new UUID(readLong(), readLong());
    }

    /** writeItem: a presence flag, then the stack saved as NBT text. */
    public FriendlyByteBuf m_130055_(ItemStack stack) {
        if (stack.m_41619_()) {
            writeBoolean(false);
        } else {
            writeBoolean(true);
            // The whole stack goes as one SNBT string; the game writes the item id, the count and
            // a binary tag.
            m_130070_(stack.m_41739_(new CompoundTag()).toString());
        }
        return this;
    }

    /** readItem */
    public ItemStack m_130267_() {
        if (!readBoolean()) return ItemStack.f_41583_;
        try {
            return ItemStack.m_41712_(TagParser.m_129359_(m_130277_()));
        } catch (Exception e) {
            throw new IllegalStateException("Bad item in buffer", e);
        }
    }

    /** writeComponent: literal text, or a key with its arguments as texts. */
    public FriendlyByteBuf m_130083_(Component component) {
        MutableComponent c = (MutableComponent) component;
        // This flag-and-strings layout is the stub's own; the game writes a component as one JSON
        // string.
        if (c.key() == null) {
            writeBoolean(false);
            m_130070_(c.literalText());
        } else {
            writeBoolean(true);
            m_130070_(c.key());
            writeVarInt(c.args().length);
            for (Object arg : c.args()) {
                m_130083_(arg instanceof Component a ? a : Component.m_237113_(String.valueOf(arg)));
            }
        }
        return this;
    }

    /** readComponent */
    public Component m_130238_() {
        if (!readBoolean()) return Component.m_237113_(m_130277_());
        String key = m_130277_();
        Object[] args = new Object[readVarInt()];
        for (int i = 0; i < args.length; i++) args[i] = m_130238_();
        return Component.m_237110_(key, args);
    }
}
