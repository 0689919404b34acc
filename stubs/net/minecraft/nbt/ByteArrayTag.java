// Stand-in for Minecraft 1.20.1 (net.minecraft.nbt): plain replacement written from the mod's calls.
package net.minecraft.nbt;

import java.util.Arrays;

/** SNBT form: [B;...] */
public final class ByteArrayTag implements Tag {
    private final byte[] values;

    public ByteArrayTag(byte[] values) {
        this.values = values.clone();
    }

    /** The backing array (changes write through). */
    public byte[] values() {
        return values;
    }

    public int size() {
        return values.length;
    }

    public byte get(int index) {
        return values[index];
    }

    @Override
    public byte m_7060_() {
        return TAG_BYTE_ARRAY;
    }

    @Override
    public Tag m_6426_() {
        return new ByteArrayTag(values);
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder("[B;");
        for (int i = 0; i < values.length; i++) {
            if (i > 0) sb.append(',');
            sb.append(values[i]).append('B');
        }
        return sb.append(']').toString();
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof ByteArrayTag a && Arrays.equals(a.values, values);
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(values);
    }
}
