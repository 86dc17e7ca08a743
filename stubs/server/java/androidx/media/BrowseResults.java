// Launcher and test helper, not the app's code: receives what a MediaBrowserServiceCompat sends to a browser.
package androidx.media;

import android.os.Looper;

import java.util.concurrent.atomic.AtomicReference;

import static org.robolectric.Shadows.shadowOf;

public final class BrowseResults {

    private BrowseResults() {
    }

    /**
     * A Result whose sent value lands in the given reference (the service's Result constructor is
     * package-private, hence this package).
     */
    public static <T> MediaBrowserServiceCompat.Result<T> into(AtomicReference<T> sent) {
        return new MediaBrowserServiceCompat.Result<T>("browse") {
            @Override
            void onResultSent(T result) {
                sent.set(result);
            }
        };
    }

    /**
     * Runs the main looper (and the given check, when not null) until the reference is set or the
     * time is up; returns its value.
     */
    public static <T> T await(AtomicReference<T> sent, long millis, Runnable check) {
        long end = System.currentTimeMillis() + millis;
        while (sent.get() == null && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (check != null) check.run();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                break;
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
        return sent.get();
    }
}
