/*
 * Keeps the signed-in membership email in SettingsProvider and checks it against a remote
 * membership service through the nested MVault client. isUserAuthorized only checks that an email
 * is stored. checkAccess does the real lookup and records the time of each positive answer, which
 * isAccessExpired uses to ask for a new check after a day. logoff clears both stored values.
 */
package com.calravel.pra.pbs.passport;

import android.content.Context;
import android.os.SystemClock;
import android.util.Log;

import com.calravel.App;
import com.calravel.R;
import com.calravel.commons.connection.http.Httpx;
import com.calravel.commons.lang.LangUtils;
import com.calravel.configuration.SettingsProvider;
import com.calravel.rbm.impl.TimeUtils;

import java.io.IOException;

import org.joda.time.DateTime;
import org.json.JSONException;
import org.json.JSONObject;

public class PbsPassportManagerImpl implements PbsPassportManager {

    private static final String TAG = PbsPassportManagerImpl.class.getSimpleName();

    private final SettingsProvider mSettings;

    private final MVault mVault;

    /**
     * Reads the station id, key and secret from string resources once, and the MVault client keeps
     * them for every check.
     */
    public PbsPassportManagerImpl() {
        Context context = App.ctx();
        mSettings = SettingsProvider.getInstance();
        mVault = new MVault(
                context.getString(R.string.pbs__mvault_station_id),
                context.getString(R.string.pbs__mvault_api_key),
                context.getString(R.string.pbs__mvault_api_secret)
        );
    }

    @Override
    public boolean isPassportEnabled() {
        return App.ctx().getResources().getBoolean(R.bool.pbs__passport);
    }

    @Override
    public String getUserEmail() {
        return mSettings.getPbsCovePassportAuthorizedEmail();
    }

    /**
     * True as soon as login has stored an email, even if the membership has never been confirmed.
     */
    @Override
    public boolean isUserAuthorized() {
        return mSettings.getPbsCovePassportAuthorizedEmail() != null;
    }

    @Override
    public void login(String email) {
        mSettings.setPbsCovePassportAuthorizedEmail(email);
    }

    @Override
    public void logoff() {
        // Setting the time to 0 makes isAccessExpired report expired right away.
        mSettings.setPbsMvaultLastRequestTime(0);
        mSettings.setPbsCovePassportAuthorizedEmail(null);
    }

    /**
     * Compares the elapsed-since-boot clock with the time stored by checkAccess. A value of 0
     * means no successful check. For example, with the last check at 5000 and now at 5000 plus
     * TimeUtils.days(1) plus 1, access counts as expired.
     */
    @Override
    public boolean isAccessExpired() {
        long lastRequestTime = mSettings.getPbsMvaultLastRequestTime();
        long currentTime = SystemClock.elapsedRealtime();

        return lastRequestTime == 0 || currentTime - lastRequestTime > TimeUtils.days(1);
    }

    /**
     * Only a positive answer refreshes the stored time. A JSON parse error becomes false, but a
     * network IOException reaches the caller.
     */
    @Override
    public boolean checkAccess() throws IOException {
        String email = mSettings.getPbsCovePassportAuthorizedEmail();
        try {
            boolean authorized = mVault.check(email);
            if (authorized) {
                mSettings.setPbsMvaultLastRequestTime(SystemClock.elapsedRealtime());
            }
            return authorized;
        } catch (JSONException e) {
            Log.w(TAG, "MVault check error", e);
            return false;
        }
    }

    public static class MVault {

        static final String TPL_API_CALL  = "https://mvault.services.pbs.org/api/%s/memberships/filter/active?email=%s";

        private String mVaultStationId;

        private String mVaultApiKey;

        private String mVaultApiSecret;

        public MVault(String vaultStationId, String vaultApiKey, String vaultApiSecret) {
            mVaultStationId = vaultStationId;
            mVaultApiKey = vaultApiKey;
            mVaultApiSecret = vaultApiSecret;
        }

        /**
         * Reads only the first entry of objects. A reply with an errors field gives false, and an
         * empty array or a missing field throws JSONException. Access needs status On, a start
         * date already passed and a grace period not yet over.
         */
        boolean check(String email) throws IOException, JSONException {
            String url = String.format(TPL_API_CALL, mVaultStationId, email);
            String json = Httpx.request(url)
                    .authBasic(mVaultApiKey, mVaultApiSecret)
                    .execute().body().string();
            JSONObject rootJson = new JSONObject(json);
            String errors = LangUtils.optString(rootJson, "errors");
            if (errors != null) {
                Log.i(TAG, "MVault check error: " + errors);
                return false;
            } else {
                JSONObject membership = rootJson.getJSONArray("objects").getJSONObject(0);
                String status = membership.getString("status");
                DateTime startDate = DateTime.parse(membership.getString("start_date"));
                DateTime gracePeriod = DateTime.parse(membership.getString("grace_period"));

                return status.equals("On") && startDate.isBeforeNow()
                        && gracePeriod.isAfterNow();
            }
        }
    }

}
