// Stand-in for the maker's utility library.
package com.calravel.commons.lang;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class ListContainter<T> {

    protected final List<T> list = new CopyOnWriteArrayList<>();

    public void add(T item) {
        list.add(item);
    }

    public void remove(T item) {
        list.remove(item);
    }
}
