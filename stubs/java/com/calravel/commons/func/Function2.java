// Stand-in for the maker's utility library.
package com.calravel.commons.func;

public interface Function2<A, B, R> {

    R apply(A a, B b);
}
