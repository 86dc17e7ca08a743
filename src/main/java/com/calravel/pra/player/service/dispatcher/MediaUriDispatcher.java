/*
 * Routes media IDs to methods of a target object. Each media ID is parsed as a URI, and the
 * methods are the ones that carry MediaUri on a given interface. The constructor reflects over the
 * interface, turns each annotated method into a ServiceMethod and registers its template under
 * rootUri in a UriMapper. dispatch matches an ID and runs the bound method on the io scheduler
 * with a 15-second timeout, then delivers the value on the main thread. A missing route, a thrown
 * exception or a timeout is logged and turned into an empty completion. The two public entry
 * points cast the value either to a media item list or to a Runnable.
 */
package com.calravel.pra.player.service.dispatcher;

import android.net.Uri;
import android.support.v4.media.MediaBrowserCompat;
import android.util.Log;

import androidx.media.MediaBrowserServiceCompat;

import com.annimon.stream.Optional;
import com.annimon.stream.Stream;
import com.calravel.commons.android.content.UriMapper;
import com.calravel.commons.func.Function;
import com.calravel.commons.lang.LangUtils;

import io.reactivex.Maybe;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import java.util.List;
import java.util.concurrent.TimeUnit;

public class MediaUriDispatcher {

    private static final String TAG = MediaUriDispatcher.class.getSimpleName();

    private final UriMapper<Function<Uri, ?>> router;

    public <T> MediaUriDispatcher(Class<T> source, T target, Uri rootUri) {
        // Templates are read from source's methods while target receives the calls, so source must
        // be an interface that target implements.
        LangUtils.require(source.isInterface(), source + " is not interface");
        router = Stream.of(source.getMethods())
                .map(ServiceMethod::fromMethod)
                .flatMap(Optional::stream)
                .reduce(new UriMapper.Builder(), (b, sm) -> b.addPath(sm.uriPathTemplate,
                        LangUtils.<Uri>uncheck(u -> sm.apply(target, u))))
                .baseUri(rootUri)
                .build();
    }

    public void requestMediaItems(String mediaId, MediaBrowserServiceCompat.Result<List<MediaBrowserCompat.MediaItem>> result) {
        // Detaching lets the browser result be sent after this method returns. Errors and empty
        // completions both answer with null, so the caller is always released.
        result.detach();
        dispatch(mediaId)
                .map(o -> (List<MediaBrowserCompat.MediaItem>) o)
                .subscribe(result::sendResult, e -> result.sendResult(null), () -> result.sendResult(null));
    }

    public void requestPlaybackForId(String mediaId) {
        // Only a successful value is handled here. Errors were already logged and completed by
        // dispatch, so an unmatched ID simply plays nothing.
        dispatch(mediaId)
                .map(o -> (Runnable) o)
                .subscribe(Runnable::run);
    }

    private Maybe<?> dispatch(String mediaId) {
        Uri uri = Uri.parse(mediaId);
        Optional<Maybe<?>> maybe = router.match(uri)
                .map(m -> Maybe.fromCallable(() -> m.apply(uri))
                        .subscribeOn(Schedulers.io())
                        .timeout(15L, TimeUnit.SECONDS));
        // An unmatched URI becomes an error Maybe, so it goes through the same main-thread logging
        // path as a failed call. onErrorComplete means subscribers never receive onError.
        return maybe
                .orElse(Maybe.error(() -> LangUtils.error("Can't find service method for URI:" + uri)))
                .observeOn(AndroidSchedulers.mainThread())
                .doOnError(e -> onError(mediaId, e))
                .onErrorComplete();
    }

    private void onError(String mediaId, Throwable e) {
        Log.e(TAG, "Can't work with id: " + mediaId, e);
    }
}
