package net.ixvatro.sqmk.android.lib;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

import net.ixvatro.sqmk.android.lib.api.ApiBase;
import net.ixvatro.sqmk.android.lib.manager.ApiBaseManager;
import net.ixvatro.sqmk.android.lib.manager.InfoManager;
import net.ixvatro.sqmk.android.lib.manager.ResourceManager;
import net.ixvatro.sqmk.android.lib.res.strings.IXVATROUrls;
import net.ixvatro.sqmk.android.lib.utils.Misc;

import org.apache.http.HttpVersion;
import org.apache.http.message.BasicHttpResponse;
import org.robolectric.Robolectric;

/** Test support: the library started inside an activity, responses given as NetUtils gives them, local servers. */
public class Lib
{
    /** The first key as the app gives it; the library drops the hyphen and signs with its halves. */
    static final String FIRST_KEY = "0123456789abcdef-fedcba9876543210";

    /** Starts the library inside a new activity; the process-wide InfoManager of an earlier test is dropped first. */
    static Activity init() throws Exception
    {
        Field instance = InfoManager.class.getDeclaredField("sInstance");
        instance.setAccessible(true);
        instance.set(null, null);
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        ApiBase.init(activity, "127.0.0.1", "group1", "app1", "bin1", FIRST_KEY);
        return activity;
    }

    /** Idles the main looper (where responses are delivered) until done holds. */
    static void await(BooleanSupplier done) throws InterruptedException
    {
        for (int i = 0; i < 1000 && !done.getAsBoolean(); i++)
        {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertTrue(done.getAsBoolean());
    }

    /** Gives the API a 200 response with body (null: no body) and the signature header oth, as NetUtils does. */
    static void respond(ApiBase api, String body, String oth) throws Exception
    {
        BasicHttpResponse response = new BasicHttpResponse(HttpVersion.HTTP_1_1, 200, "OK");
        if (oth != null)
        {
            response.addHeader(IXVATROUrls.HTTP_HEADER_RESOTH, oth);
        }
        api.onReceive("", response, body == null ? null : new ByteArrayInputStream(body.getBytes("UTF-8")), null);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The signature that the server puts on body for the API's last request. */
    static String oth(ApiBase api, String body) throws Exception
    {
        Field key = ApiBase.class.getDeclaredField("mLastOneTimeKey");
        key.setAccessible(true);
        return Misc.getSHA256(key.get(api) + "|" + body + "|fedcba9876543210");
    }

    /** An HTTP server on 127.0.0.1; its URL is url(server, path). */
    static HttpServer serve(HttpHandler handler) throws Exception
    {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", handler);
        server.start();
        return server;
    }

    static String url(HttpServer server, String path)
    {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    /** Records what a ResourceManager tells its listener. */
    static class Events implements ResourceManager.OnResourceManagerEventListener
    {
        volatile int received;
        volatile ApiBaseManager.ApiHandle handle;
        volatile byte[] key;
        volatile String loaded;
        volatile Exception error;
        final List<String> progress = Collections.synchronizedList(new ArrayList<>());

        @Override
        public void onReceived(ResourceManager manager, ApiBaseManager.ApiHandle handle, byte[] key, Exception error)
        {
            this.handle = handle;
            this.key = key;
            this.error = error;
            received++;
        }

        @Override
        public void onLoaded(String url, String path, boolean success, Exception error)
        {
            this.error = error;
            loaded = success + " " + url + " " + path;
        }

        @Override
        public void onProgress(String prefix, long current, long max, int percent)
        {
            progress.add(prefix + " " + current + "/" + max + " " + percent + "%");
        }
    }
}
