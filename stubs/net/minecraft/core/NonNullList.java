// Stand-in for Minecraft 1.20.1 (net.minecraft.core): plain replacement written from the mod's calls.
package net.minecraft.core;

import java.util.AbstractList;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

/** A list that refuses nulls; fixed-size lists are made with withSize. */
public class NonNullList<E> extends AbstractList<E> {
    private final List<E> list;
    private final boolean growable;

    protected NonNullList(List<E> list, boolean growable) { this.list = list; this.growable = growable; }

    /** withSize */
    public static <E> NonNullList<E> m_122780_(int size, E fill) {
        Objects.requireNonNull(fill);
        return new NonNullList<>(new ArrayList<>(Collections.nCopies(size, fill)), false);
    }

    /** create: an empty list that grows */
    public static <E> NonNullList<E> m_122779_() { return new NonNullList<>(new ArrayList<>(), true); }

    @Override public E get(int i) { return list.get(i); }
    @Override public E set(int i, E e) { return list.set(i, Objects.requireNonNull(e)); }
    @Override public int size() { return list.size(); }

    @Override public void add(int i, E e) {
        if (!growable) throw new UnsupportedOperationException();
        list.add(i, Objects.requireNonNull(e));
    }

    @Override public E remove(int i) {
        if (!growable) throw new UnsupportedOperationException();
        return list.remove(i);
    }

    @Override public void clear() {
        // The game refills a fixed-size list with its fill value here, but this stub throws
        // instead.
        if (!growable) throw new UnsupportedOperationException();
        list.clear();
    }
}
