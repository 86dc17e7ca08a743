// Stand-in for the maker's station API client.
package com.calravel.rbm;

import androidx.annotation.Nullable;

import com.annimon.stream.function.Consumer;
import com.annimon.stream.function.Supplier;
import com.calravel.rbm.data.RegistrationConfig;
import com.calravel.rbm.data.Station;

import java.io.IOException;

/** Blocking calls to the station API at {@code config.baseUrl}. */
public interface RbmApi {

    Config config = new Config();

    class Config {
        public String baseUrl;
        /** The brand station id, sent with every request. */
        public Supplier<Integer> brandStationIdSupplier;
        /** Gets the server answers that cannot be parsed. */
        public Consumer<Throwable> crashReporter;
    }

    /** @param creds sent as basic auth when non-null */
    Station getStationInfo(int stationId, @Nullable RbmCredentials creds) throws IOException;

    RegistrationConfig getRegistrationConfig() throws IOException;

    RbmCredentials register(String firstName, String lastName, String email, String password) throws IOException;

    RbmCredentials registerAnonymously() throws IOException;

    /** @throws AuthenticationException when the server rejects the creds */
    void checkCredentials(RbmCredentials creds) throws IOException;
}
