package com.ixlerel.dev21822.app842656;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;

@RunWith(RobolectricTestRunner.class)
public class ReferencePodcastTest {
    private HttpServer server;

    @Before
    public void setUp() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/feed.xml", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                byte[] body = PlaylistManagerTest.FEED.getBytes("UTF-8");
                exchange.sendResponseHeaders(200, body.length);
                OutputStream out = exchange.getResponseBody();
                out.write(body);
                out.close();
            }
        });
        server.start();
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
    }

    @After
    public void tearDown() {
        server.stop(0);
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
    }

    /**
     * The binder the screen gets when it binds with the START action.
     */
    private static void bindable(Application app, Class<? extends Service> serviceClass, String startAction) {
        Intent start = new Intent(startAction, null, app, serviceClass);
        Service service = Robolectric.buildService(serviceClass, start).create().get();
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(start, new ComponentName(app, serviceClass), service.onBind(start));
    }

    /**
     * First start: no saved playlist, so the LOAD comes back NOT_LOADED, the screen sends EXPAND,
     * its manager reads the feed, and the EXPANDED broadcast fills the list.
     */
    @Test
    public void firstStartExpandsTheFeedIntoTheList() {
        Application app = RuntimeEnvironment.getApplication();
        bindable(app, AudioService.class, "com.ixlerel.dev21822.app842656.audio.action.START");
        bindable(app, AudioCacheService.class, "com.ixlerel.dev21822.app842656.AudioCache.action.START");
        Podcast_1595327781_6c509dd05e_PlaylistManager manager =
                Robolectric.buildService(Podcast_1595327781_6c509dd05e_PlaylistManager.class).create().get();

        Podcast_1595327781_6c509dd05e activity = Robolectric.buildActivity(Podcast_1595327781_6c509dd05e.class).setup().get();
        for (int round = 0; round < 4; round++) {
            shadowOf(Looper.getMainLooper()).idle();
            Intent started;
            while ((started = shadowOf(app).getNextStartedService()) != null) {
                if (Podcast_1595327781_6c509dd05e_PlaylistManager.class.getName().equals(started.getComponent().getClassName())) {
                    manager.onHandleIntent(started);
                }
            }
        }

        RecyclerView recycler = (RecyclerView) activity.findViewById(R.id.recycler);
        recycler.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        recycler.layout(0, 0, 480, 800);
        assertEquals(3, recycler.getAdapter().getItemCount());
        assertEquals("One", ((TextView) recycler.getChildAt(0).findViewById(R.id.row_title)).getText().toString());
        assertEquals("Three", ((TextView) recycler.getChildAt(2).findViewById(R.id.row_title)).getText().toString());
    }
}
