// Stand-in for Minecraft 1.20.1 (net.minecraft.nbt): plain replacement written from the mod's calls.
package net.minecraft.nbt;

/** Common base of the six number tags. */
public abstract class NumericTag implements Tag {
    public abstract Number number();

    public byte byteValue() { return number().byteValue(); }
    public short shortValue() { return number().shortValue(); }
    public int intValue() { return number().intValue(); }
    public long longValue() { return number().longValue(); }
    public float floatValue() { return number().floatValue(); }
    public double doubleValue() { return number().doubleValue(); }

    @Override
    public Tag m_6426_() {
        return this; // number tags are immutable
    }

    @Override
    public boolean equals(Object o) {
        return o != null && o.getClass() == getClass() && number().equals(((NumericTag) o).number());
    }

    @Override
    public int hashCode() {
        return number().hashCode() * 31 + m_7060_();
    }
}
