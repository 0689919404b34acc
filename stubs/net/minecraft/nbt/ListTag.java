// Stand-in for Minecraft 1.20.1 (net.minecraft.nbt): plain replacement written from the mod's calls.
package net.minecraft.nbt;

import java.util.AbstractList;
import java.util.ArrayList;
import java.util.List;

/** A list of tags that all have the same type. SNBT form: [a,b,c] */
public final class ListTag extends AbstractList<Tag> implements Tag {
    private final List<Tag> items = new ArrayList<>();
    private byte elementType = TAG_END;

    public ListTag() {
    }

    /** Type id of the elements (0 while empty). */
    public byte getElementType() {
        return items.isEmpty() ? TAG_END : elementType;
    }

    private void check(Tag tag) {
        if (tag == null) throw new NullPointerException("null tag in list");
        if (!items.isEmpty() && tag.m_7060_() != elementType) {
            throw new UnsupportedOperationException("Can't insert tag of type " + tag.m_7060_()
                    + " into a list of type " + elementType);
        }
        elementType = tag.m_7060_();
    }

    /** Adds the tag if its type fits the list; returns false otherwise. */
    public boolean addTag(Tag tag) {
        if (tag == null || (!items.isEmpty() && tag.m_7060_() != elementType)) return false;
        add(tag);
        return true;
    }

    @Override
    public Tag get(int index) {
        return items.get(index);
    }

    @Override
    public int size() {
        return items.size();
    }

    @Override
    public void add(int index, Tag tag) {
        check(tag);
        items.add(index, tag);
    }

    @Override
    public Tag set(int index, Tag tag) {
        if (tag == null) throw new NullPointerException("null tag in list");
        // Any type is allowed while the list holds at most one item; the game rejects a type
        // change once the list has a type.
        if (items.size() > 1 && tag.m_7060_() != elementType) {
            throw new UnsupportedOperationException("Can't set tag of type " + tag.m_7060_()
                    + " in a list of type " + elementType);
        }
        elementType = tag.m_7060_();
        return items.set(index, tag);
    }

    @Override
    public Tag remove(int index) {
        return items.remove(index);
    }

    /** The compound at index, or an empty one when it is not a compound. */
    public CompoundTag getCompound(int index) {
        if (index >= 0 && index < items.size() && items.get(index) instanceof CompoundTag c) return c;
        return new CompoundTag();
    }

    /** The text of the element at index ("" when out of range). */
    public String getString(int index) {
        return index >= 0 && index < items.size() ? items.get(index).m_7916_() : "";
    }

    public int getInt(int index) {
        // Reads any number tag, while the game's getInt gives 0 unless the element is an int tag.
        return index >= 0 && index < items.size() && items.get(index) instanceof NumericTag n ? n.intValue() : 0;
    }

    @Override
    public byte m_7060_() {
        return TAG_LIST;
    }

    @Override
    public ListTag m_6426_() {
        ListTag copy = new ListTag();
        for (Tag t : items) copy.add(t.m_6426_());
        return copy;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder("[");
        for (int i = 0; i < items.size(); i++) {
            if (i > 0) sb.append(',');
            sb.append(items.get(i));
        }
        return sb.append(']').toString();
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof ListTag l && l.items.equals(items);
    }

    @Override
    public int hashCode() {
        return items.hashCode();
    }
}
