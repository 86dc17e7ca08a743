package com.calravel.pra.metrics;

/**
 * Where the user interacts with the app.
 */
public enum ConnectedInterface {
    Device,
    AndroidAuto
}
