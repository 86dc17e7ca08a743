// The app's start in its host, Robolectric (run: mvn -q test -Dtest=StartApp): starts the stub server,
// points the app at it, lets Robolectric create App from the manifest, starts MediaService and
// InitialActivity, and prints what they show.
package com.calravel.stubs.server;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.media.MediaBrowserCompat.MediaItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.media.BrowseResults;

import com.calravel.App;
import com.calravel.activity.InitialActivity;
import com.calravel.commons.connection.http.Httpx;
import com.calravel.pra.player.service.MediaService;
import com.calravel.rbm.RbmApi;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class StartApp {

    static final String MVAULT = "https://mvault.services.pbs.org";

    /**
     * Starts the stub server once per host and points the app's station API and MVault at it.
     */
    public static StubServer pointAppAtServer() {
        StubServer server = Holder.SERVER;
        RbmApi.config.baseUrl = server.baseUrl();
        Httpx.Config.GLOBAL.urlPrefixMap.put(MVAULT, server.root());
        return server;
    }

    private static final class Holder {
        static final StubServer SERVER = StubServer.start(0);
    }

    @Test
    public void start() {
        StubServer server = pointAppAtServer();
        System.out.println("Stub server: " + server.root());
        System.out.println("App created: " + App.ctx().getClass().getName() + ", user agent:" + App.getUserAgent());

        MediaService service = Robolectric.buildService(MediaService.class).create().get();
        browse(service, "pma://media.service/browser/root");
        browse(service, "pma://media.service/browser/root/live");

        Activity initial = Robolectric.buildActivity(InitialActivity.class).setup().get();
        Intent next = shadowOf(initial).getNextStartedActivity();
        System.out.println("InitialActivity opened: " + next.getComponent().getClassName());
        Activity shown = Robolectric.buildActivity(classOf(next), next).setup().get();
        AtomicReference<View> content = new AtomicReference<>();
        BrowseResults.await(content, 10_000, () -> {
            View v = ((ViewGroup) shown.findViewById(android.R.id.content)).getChildAt(0);
            if (v != null) content.set(v);
        });
        System.out.println(shown.getClass().getSimpleName() + " shows:");
        print(content.get(), "  ");
    }

    @SuppressWarnings("unchecked")
    private static Class<? extends Activity> classOf(Intent intent) {
        try {
            return (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void browse(MediaService service, String id) {
        AtomicReference<List<MediaItem>> items = new AtomicReference<>();
        service.onLoadChildren(id, BrowseResults.into(items));
        System.out.println("Browse " + id + ":");
        for (MediaItem item : BrowseResults.await(items, 15_000, null)) {
            System.out.println("  " + item.getDescription().getTitle() + " -> " + item.getMediaId()
                    + (item.isPlayable() ? " (playable)" : ""));
        }
    }

    private static void print(View view, String indent) {
        if (view == null || view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView) {
            TextView text = (TextView) view;
            System.out.println(indent + view.getClass().getSimpleName() + ": "
                    + (text.getText().length() > 0 ? text.getText() : text.getHint()));
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i), indent);
            }
        }
    }
}
