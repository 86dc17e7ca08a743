/*
 * Once registered with a context, it re-arms every program alarm through the app's alarm manager
 * whenever the system clock or time zone changes, and keeps that context for taking a Wi-Fi lock
 * while streaming.
 */
package com.calravel.pra.app.alarm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.wifi.WifiManager;

import com.calravel.App;

/**
 * Sets the program alarms again when the clock or time zone changes, and holds a Wi-Fi lock for streaming.
 */
public class Alarm {

    private Context mContext;
    private WifiManager.WifiLock mWifiLock;

    public void register(Context context) {
        mContext = context;
        IntentFilter filter = new IntentFilter(Intent.ACTION_TIME_CHANGED);
        filter.addAction(Intent.ACTION_TIMEZONE_CHANGED);
        context.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                App.ctx().getProgramAlarmManager().setAllAlarms();
            }
        }, filter);
    }

    public void acquireLocks() {
        if (mWifiLock == null) {
            WifiManager wifi = (WifiManager) mContext.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            if (wifi == null) {
                // Without a Wi-Fi service no lock is made, and the next call tries again.
                return;
            }
            mWifiLock = wifi.createWifiLock(WifiManager.WIFI_MODE_FULL, "calravel:streaming");
            // Not reference counted, so repeated acquireLocks calls keep a single hold that one
            // release frees.
            mWifiLock.setReferenceCounted(false);
        }
        mWifiLock.acquire();
    }
}
