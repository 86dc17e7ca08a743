package com.calravel.component;

import com.calravel.rbm.data.Segment;

/**
 * Told when the player moves on to another segment of an on-demand program.
 */
public interface OnSegmentChangedListener {
    void onSegmentChanged(Segment segment);
}
