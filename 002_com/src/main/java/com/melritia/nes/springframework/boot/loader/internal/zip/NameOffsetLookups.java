package com.melritia.nes.springframework.boot.loader.internal.zip;

import java.util.BitSet;

/**
 * Records which name hash code lookups are enabled.
 */
class NameOffsetLookups {

    /**
     * NONE tracks no bits: every index reports disabled and get returns 0.
     */
    public static final NameOffsetLookups NONE = new NameOffsetLookups(0, 0);
    private final int offset;
    private final BitSet enabled;

    NameOffsetLookups(int offset, int size) {
        this.offset = offset;
        // A size of 0 stores no flags at all, and the lookups below then act as all disabled.
        this.enabled = (size != 0) ? new BitSet(size) : null;
    }

    /**
     * Swap the enabled state of two indexes.
     * @param i0 the first index to swap
     * @param i1 the second index to swap
     */
    void swap(int i0, int i1) {
        // The two flags trade places. With no bitset this does nothing.
        if (enabled != null) {
            boolean temp = enabled.get(i0);
            enabled.set(i0, enabled.get(i1));
            enabled.set(i1, temp);
        }
    }

    /**
     * Get the name hash offset or {@code 0} if the lookup is not enabled
     * @param index the entry index
     * @return the name hash offset
     */
    int get(int index) {
        return isEnabled(index) ? this.offset : 0;
    }

    /**
     * Enable or disable the name hash lookup.
     * @param index the entry index
     * @param enable if the name hash lookup is enabled
     * @return the name hash offset or {@code 0} if the lookup is not enabled
     */
    int enable(int index, boolean enable) {
        if (this.enabled != null) {
            this.enabled.set(index, enable);
        }
        // The result depends only on the argument. So on an instance without a bitset, enable(i,
        // true) still returns the offset while isEnabled(i) stays false.
        return (!enable) ? 0 : this.offset;
    }

    /**
     * Return if name hashing is enabled for this index.
     * @param index the entry index
     * @return {@code true} if the name hash is enabled
     */
    boolean isEnabled(int index) {
        return (this.enabled != null) && this.enabled.get(index);
    }

    /**
     * Return if any of the lookups are used.
     * @return if any lookups are used
     */
    boolean hasAnyEnabled() {
        return (this.enabled != null) && this.enabled.cardinality() > 0;
    }

    /**
     * Return an empty copy of this instance.
     * @return an empty copy
     */
    NameOffsetLookups emptyCopy() {
        // Only for instances built with a non-zero size. BitSet.size() is the allocated capacity
        // in multiples of 64, so a size of 10 gives a copy sized for 64.
        return new NameOffsetLookups(this.offset, this.enabled.size());
    }
}
