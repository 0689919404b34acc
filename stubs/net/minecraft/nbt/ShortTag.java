// Stand-in for Minecraft 1.20.1 (net.minecraft.nbt): plain replacement written from the mod's calls.
package net.minecraft.nbt;

public final class ShortTag extends NumericTag {
    private final short value;

    private ShortTag(short value) {
        this.value = value;
    }

    public static ShortTag valueOf(short value) {
        return new ShortTag(value);
    }

    @Override
    public Number number() {
        return value;
    }

    @Override
    public byte m_7060_() {
        return TAG_SHORT;
    }

    @Override
    public String toString() {
        return value + "s";
    }
}
