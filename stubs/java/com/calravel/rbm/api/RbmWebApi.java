// Stand-in for the maker's station API client.
package com.calravel.rbm.api;

import com.annimon.stream.function.Supplier;
import com.calravel.rbm.RbmCredentials;
import com.calravel.rbm.data.Json;
import com.calravel.rbm.impl.RbmApiImpl;

import io.reactivex.Single;

/** Each request sends the supplier's creds (if any) as basic auth. */
public final class RbmWebApi {

    private final Supplier<RbmCredentials> creds;

    private RbmWebApi(Supplier<RbmCredentials> creds) {
        this.creds = creds;
    }

    public static RbmWebApi create(Supplier<RbmCredentials> creds) {
        return new RbmWebApi(creds);
    }

    public Single<OnDemandOverview> getOnDemandOverview(int stationId) {
        return Single.fromCallable(() -> new OnDemandOverview(
                RbmApiImpl.call("/stations/" + stationId + "/on_demand", null, creds.get(), Json::programs)));
    }
}
