// Stand-in for Minecraft 1.20.1 (net.minecraft.nbt): plain replacement written from the mod's calls.
package net.minecraft.nbt;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Pattern;

/** A map of named tags. SNBT form: {key:value,...} with keys in sorted order. */
public class CompoundTag implements Tag {
    private static final Pattern PLAIN_KEY = Pattern.compile("[A-Za-z0-9._+-]+");

    private final Map<String, Tag> tags = new HashMap<>();

    public CompoundTag() {
    }

    // ---- plain map access ----

    /** Stores the tag under key; returns the previous one (or null). */
    public Tag put(String key, Tag tag) {
        if (tag == null) throw new NullPointerException("null tag for key " + key);
        return tags.put(key, tag);
    }

    public Tag get(String key) {
        return tags.get(key);
    }

    public boolean contains(String key) {
        return tags.containsKey(key);
    }

    /** True when key holds a tag of that type id; 99 means any number type. */
    public boolean contains(String key, int type) {
        Tag t = tags.get(key);
        if (t == null) return false;
        return t.m_7060_() == type || (type == TAG_ANY_NUMERIC && t instanceof NumericTag);
    }

    public Set<String> getAllKeys() {
        return tags.keySet();
    }

    public int size() {
        return tags.size();
    }

    public void remove(String key) {
        tags.remove(key);
    }

    public boolean isEmpty() {
        return tags.isEmpty();
    }

    private NumericTag number(String key) {
        return tags.get(key) instanceof NumericTag n ? n : null;
    }

    // ---- game (SRG) names ----

    /** putString */
    public void m_128359_(String key, String value) {
        put(key, StringTag.valueOf(value));
    }

    /** getString ("" when absent or not a string) */
    public String m_128461_(String key) {
        Tag t = tags.get(key);
        return t instanceof StringTag ? t.m_7916_() : "";
    }

    /** putByte */
    public void m_128344_(String key, byte value) {
        put(key, ByteTag.valueOf(value));
    }

    /** getByte (0 when absent; reads any number tag) */
    public byte m_128445_(String key) {
        NumericTag n = number(key);
        return n == null ? 0 : n.byteValue();
    }

    /** putInt */
    public void m_128405_(String key, int value) {
        put(key, IntTag.valueOf(value));
    }

    /** getInt */
    public int m_128451_(String key) {
        NumericTag n = number(key);
        return n == null ? 0 : n.intValue();
    }

    /** putLong */
    public void m_128356_(String key, long value) {
        put(key, LongTag.valueOf(value));
    }

    /** getLong */
    public long m_128454_(String key) {
        NumericTag n = number(key);
        return n == null ? 0L : n.longValue();
    }

    /** putBoolean (stored as a byte 1/0) */
    public void m_128379_(String key, boolean value) {
        put(key, ByteTag.valueOf(value));
    }

    /** getBoolean */
    public boolean m_128471_(String key) {
        return m_128445_(key) != 0;
    }

    /** put */
    public Tag m_128365_(String key, Tag tag) {
        return put(key, tag);
    }

    /** get */
    public Tag m_128423_(String key) {
        return get(key);
    }

    /** contains */
    public boolean m_128441_(String key) {
        return contains(key);
    }

    /** contains with a type id */
    public boolean m_128425_(String key, int type) {
        return contains(key, type);
    }

    /** getCompound (a new empty compound when absent) */
    public CompoundTag m_128469_(String key) {
        return tags.get(key) instanceof CompoundTag c ? c : new CompoundTag();
    }

    /** getList: the list under key when its elements have that type (or it is empty), else a new empty list */
    public ListTag m_128437_(String key, int elementType) {
        if (tags.get(key) instanceof ListTag l && (l.isEmpty() || l.getElementType() == elementType)) return l;
        return new ListTag();
    }

    /** getAllKeys */
    public Set<String> m_128431_() {
        return getAllKeys();
    }

    /** putUUID: stored as an int array of 4 (most significant first) */
    public void m_128362_(String key, UUID id) {
        long hi = id.getMostSignificantBits(), lo = id.getLeastSignificantBits();
        put(key, new IntArrayTag(new int[] {(int) (hi >> 32), (int) hi, (int) (lo >> 32), (int) lo}));
    }

    /** getUUID (throws when hasUUID is false, like reading a malformed id) */
    public UUID m_128342_(String key) {
        if (!m_128403_(key)) throw new IllegalArgumentException("No UUID stored under " + key);
        int[] v = ((IntArrayTag) tags.get(key)).values();
        return new UUID((long) v[0] << 32 | (v[1] & 0xFFFFFFFFL), (long) v[2] << 32 | (v[3] & 0xFFFFFFFFL));
    }

    /** hasUUID: an int array of length 4 is stored under key */
    public boolean m_128403_(String key) {
        return tags.get(key) instanceof IntArrayTag a && a.size() == 4;
    }

    // ---- Tag ----

    @Override
    public byte m_7060_() {
        return TAG_COMPOUND;
    }

    /** deep copy */
    @Override
    public CompoundTag m_6426_() {
        CompoundTag copy = new CompoundTag();
        tags.forEach((k, v) -> copy.tags.put(k, v.m_6426_()));
        return copy;
    }

    static String quoteKey(String key) {
        return PLAIN_KEY.matcher(key).matches() ? key : StringTag.quoteAndEscape(key);
    }

    @Override
    public String toString() {
        List<String> keys = new ArrayList<>(tags.keySet());
        Collections.sort(keys);
        StringBuilder sb = new StringBuilder("{");
        for (String k : keys) {
            if (sb.length() > 1) sb.append(',');
            sb.append(quoteKey(k)).append(':').append(tags.get(k));
        }
        return sb.append('}').toString();
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof CompoundTag c && c.tags.equals(tags);
    }

    @Override
    public int hashCode() {
        return tags.hashCode();
    }
}
