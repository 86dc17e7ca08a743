/*
 * Serves the app's settings from two sources: station ids come from integer resources, while the
 * selected tab, the PBS COVE Passport email and the last MVault request time live in the private
 * SharedPreferences file "settings". One instance is kept and rebuilt whenever App.ctx() returns a
 * different object, so callers go through getInstance() instead of holding on to it. Credentials
 * are not held here; the supplier reads SavedValues on every call.
 */
package com.calravel.configuration;

import android.content.Context;
import android.content.SharedPreferences;

import com.annimon.stream.function.Supplier;
import com.calravel.App;
import com.calravel.R;
import com.calravel.commons.lang.LangUtils;
import com.calravel.rbm.RbmCredentials;
import com.calravel.utils.SavedValues;

import java.util.ArrayList;
import java.util.List;

/**
 * App settings: station ids from resources, the rest stored in SharedPreferences "settings".
 */
public class SettingsProvider {

    private static final String PREFS = "settings";
    private static final String KEY_SELECTED_TAB = "selected_tab_station_index";
    private static final String KEY_PASSPORT_EMAIL = "pbs_cove_passport_authorized_email";
    private static final String KEY_MVAULT_TIME = "pbs_mvault_last_request_time";

    private static SettingsProvider sInstance;

    private final Context mContext;
    private final SharedPreferences mPrefs;

    private SettingsProvider(Context context) {
        mContext = context;
        mPrefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /**
     * Synchronized so two threads that both find a null or stale instance do not each build one;
     * the identity check against App.ctx() runs on every call.
     */
    public static synchronized SettingsProvider getInstance() {
        // A new application instance (a test's) gets its own settings.
        if (sInstance == null || sInstance.mContext != App.ctx()) {
            sInstance = new SettingsProvider(App.ctx());
        }
        return sInstance;
    }

    /** The brand (primary) station. */
    public int getStationId() {
        return mContext.getResources().getInteger(R.integer.station_id);
    }

    /** Every station the app lists, in order. */
    public List<Integer> getAllStationIds() {
        int[] ids = mContext.getResources().getIntArray(R.array.station_ids);
        List<Integer> result = new ArrayList<>(ids.length);
        for (int id : ids) {
            result.add(id);
        }
        return result;
    }

    /** Reads the stored login each time; null while login or password is empty. */
    public Supplier<RbmCredentials> getCredentialsProvider() {
        // A lambda is returned rather than a value, so a login saved after this call is still
        // picked up by the next get().
        return () -> {
            String login = SavedValues.getUserLogin();
            String password = SavedValues.getUserPassword();
            return LangUtils.isEmpty(login) || LangUtils.isEmpty(password)
                    ? null
                    : new RbmCredentials(login, password);
        };
    }

    public int getSelectedTabStationIndex() {
        return mPrefs.getInt(KEY_SELECTED_TAB, 0);
    }

    public String getPbsCovePassportAuthorizedEmail() {
        return mPrefs.getString(KEY_PASSPORT_EMAIL, null);
    }

    public void setPbsCovePassportAuthorizedEmail(String email) {
        // A null email removes the key, so the getter falls back to its null default.
        if (email == null) {
            mPrefs.edit().remove(KEY_PASSPORT_EMAIL).apply();
        } else {
            mPrefs.edit().putString(KEY_PASSPORT_EMAIL, email).apply();
        }
    }

    public long getPbsMvaultLastRequestTime() {
        // Returns 0 while no request time has been stored.
        return mPrefs.getLong(KEY_MVAULT_TIME, 0);
    }

    public void setPbsMvaultLastRequestTime(long time) {
        mPrefs.edit().putLong(KEY_MVAULT_TIME, time).apply();
    }
}
