// Stand-in for the maker's utility library.
package com.calravel.commons.collect;

import com.calravel.commons.func.Function2;
import com.google.common.collect.Ordering;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

public final class CollectionUtils {

    /** Inserts mix at index initial, then after every frequency list items, while both last. */
    public static <T> void mixToList(List<T> list, List<T> mix, int initial, int frequency) {
        int pos = initial;
        for (Iterator<T> it = mix.iterator(); it.hasNext() && pos >= 0 && pos <= list.size(); pos += frequency + 1) {
            list.add(pos, it.next());
            if (frequency <= 0) {break;}
        }
    }

    /** All elements whose diff from desired is least by ordering. */
    public static <T> List<T> findClosest(int desired, Collection<T> items, Function2<Integer, T, Integer> diff,
                                          Ordering<Integer> ordering) {
        List<T> closest = new ArrayList<>();
        Integer best = null;
        for (T item : items) {
            Integer d = diff.apply(desired, item);
            int cmp = best == null ? -1 : ordering.compare(d, best);
            if (cmp < 0) {
                closest.clear();
                best = d;
            }
            if (cmp <= 0) {closest.add(item);}
        }
        return closest;
    }
}
