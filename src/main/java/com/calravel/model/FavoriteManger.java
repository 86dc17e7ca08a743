package com.calravel.model;

/**
 * A station's favorites row: whether it is shown and at which layout position.
 */
public interface FavoriteManger {

    boolean isEnabled();

    int getLayoutPosition();
}
