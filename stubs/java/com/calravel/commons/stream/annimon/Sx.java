// Stand-in for the maker's utility library.
package com.calravel.commons.stream.annimon;

import com.annimon.stream.IntPair;
import com.annimon.stream.Optional;
import com.annimon.stream.Stream;
import com.annimon.stream.function.Function;
import com.annimon.stream.function.IndexedFunction;

public final class Sx {

    /** Keeps the (index, Optional) pairs whose Optional is present and maps each (index, value) through f. */
    public static <T, R> Function<Stream<IntPair<Optional<T>>>, Stream<R>> yieldForIntPair(
            IndexedFunction<? super T, ? extends R> f) {
        return stream -> stream
                .filter(p -> p.getSecond().isPresent())
                .map(p -> f.apply(p.getFirst(), p.getSecond().get()));
    }
}
