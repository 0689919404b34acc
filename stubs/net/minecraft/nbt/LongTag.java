// Stand-in for Minecraft 1.20.1 (net.minecraft.nbt): plain replacement written from the mod's calls.
package net.minecraft.nbt;

public final class LongTag extends NumericTag {
    private final long value;

    private LongTag(long value) {
        this.value = value;
    }

    public static LongTag valueOf(long value) {
        return new LongTag(value);
    }

    @Override
    public Number number() {
        return value;
    }

    @Override
    public byte m_7060_() {
        return TAG_LONG;
    }

    @Override
    public String toString() {
        return value + "L";
    }
}
