package com.calravel.pra.migration;

/**
 * Data migration between app versions.
 */
public interface Migration {

    /** The model side of a migration; no steps are needed yet. */
    interface Model {
    }
}
