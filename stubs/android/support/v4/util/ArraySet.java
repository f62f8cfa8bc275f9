/*
 * Stand-in for the Android support library's ArraySet, which no reachable registry serves. It
 * hands on to a JDK set.
 */
package android.support.v4.util;

import java.util.AbstractSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Set;

public final class ArraySet<E> extends AbstractSet<E> {
    /**
     * Iterates in insertion order; the library's ArraySet iterates in hash order.
     */
    private final Set<E> set = new LinkedHashSet<>();

    @Override
    public boolean add(E e) {
        return set.add(e);
    }

    @Override
    public Iterator<E> iterator() {
        return set.iterator();
    }

    @Override
    public int size() {
        return set.size();
    }
}
