// Stand-in for the maker's utility library.
package com.calravel.commons.func;

public final class Tuple2<A, B> {

    public final A first;
    public final B second;

    public Tuple2(A first, B second) {
        this.first = first;
        this.second = second;
    }
}
