// Stand-in for the maker's station API client.
package com.calravel.rbm.impl;

import androidx.annotation.Nullable;

import com.calravel.rbm.AuthenticationException;
import com.calravel.rbm.RbmApi;
import com.calravel.rbm.RbmCredentials;
import com.calravel.rbm.RbmRequestErrorException;
import com.calravel.rbm.data.Json;
import com.calravel.rbm.data.RegistrationConfig;
import com.calravel.rbm.data.Station;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;

import okhttp3.Credentials;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

public class RbmApiImpl implements RbmApi {

    private static final OkHttpClient CLIENT = new OkHttpClient();

    RbmApiImpl() {
    }

    @Override
    public Station getStationInfo(int stationId, @Nullable RbmCredentials creds) throws IOException {
        return call("/stations/" + stationId, null, creds, Json::station);
    }

    @Override
    public RegistrationConfig getRegistrationConfig() throws IOException {
        return call("/registration/config", null, null, Json::registrationConfig);
    }

    @Override
    public RbmCredentials register(String firstName, String lastName, String email, String password)
            throws IOException {
        FormBody.Builder form = new FormBody.Builder();
        String[] fields = {"first_name", firstName, "last_name", lastName, "email", email, "password", password};
        for (int i = 0; i < fields.length; i += 2) {
            form.add(fields[i], fields[i + 1] == null ? "" : fields[i + 1]);
        }
        return call("/users", form.build(), null, Json::credentials);
    }

    @Override
    public RbmCredentials registerAnonymously() throws IOException {
        return call("/users/anonymous", new FormBody.Builder().build(), null, Json::credentials);
    }

    @Override
    public void checkCredentials(RbmCredentials creds) throws IOException {
        call("/users/me", null, creds, json -> null);
    }

    /**
     * GETs (POSTs when post is non-null) config.baseUrl + path and reads the JSON answer. 401 throws
     * AuthenticationException, another non-2xx RbmRequestErrorException with the server's "error"
     * text. An answer that cannot be read goes to config.crashReporter and throws IOException.
     */
    public static <R> R call(String path, @Nullable RequestBody post, @Nullable RbmCredentials creds,
                             Json.Reader<R> reader) throws IOException {
        if (RbmApi.config.baseUrl == null) {
            throw new IOException("RbmApi.config.baseUrl is not set");
        }
        Request.Builder request = new Request.Builder().url(RbmApi.config.baseUrl + path);
        if (post != null) {
            request.post(post);
        }
        if (creds != null) {
            request.header("Authorization", Credentials.basic(creds.login, creds.password));
        }
        if (RbmApi.config.brandStationIdSupplier != null) {
            request.header("X-Brand-Station-Id", String.valueOf(RbmApi.config.brandStationIdSupplier.get()));
        }
        String body;
        int code;
        try (Response response = CLIENT.newCall(request.build()).execute()) {
            body = response.body().string();
            code = response.code();
        }
        JSONObject json;
        try {
            json = new JSONObject(body.trim().isEmpty() ? "{}" : body);
            if (code / 100 == 2) {
                return reader.read(json);
            }
        } catch (JSONException | RuntimeException e) {
            if (code / 100 == 2) {
                IOException ex = new IOException("Bad station API answer to " + path, e);
                if (RbmApi.config.crashReporter != null) {
                    RbmApi.config.crashReporter.accept(ex);
                }
                throw ex;
            }
            json = new JSONObject();
        }
        String error = json.has("error") ? json.optString("error") : json.optString("errors", "HTTP " + code);
        throw code == 401 ? new AuthenticationException(error) : new RbmRequestErrorException(error);
    }
}
