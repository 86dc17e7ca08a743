// Stand-in for the maker's utility library.
package com.calravel.commons.lang;

public final class Arrays {

    public static <T> T getElement(T[] array, int index, T fallback) {
        if (array == null || index < 0 || index >= array.length || array[index] == null) {return fallback;}
        return array[index];
    }
}
